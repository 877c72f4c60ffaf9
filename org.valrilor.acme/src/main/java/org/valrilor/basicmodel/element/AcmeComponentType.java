/*
 * A component type whose prototype is an AcmeComponent made once, in the constructor, and named
 * PROTOTYPE.
 */
package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A component type.
 */
public class AcmeComponentType extends AcmeElementType<IAcmeComponent, IAcmeComponentType> implements IAcmeComponentType {

    private final AcmeComponent m_prototype;

    public AcmeComponentType(AcmeModel model, String name) {
        super(model, name);
        // The prototype kept is the one adoptPrototype returns, and getPrototype hands back that
        // same object on every call.
        m_prototype = adoptPrototype(new AcmeComponent(model, PROTOTYPE));
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_COMPONENT_TYPE;
    }

    @Override
    public AcmeComponent getPrototype() {
        return m_prototype;
    }
}
