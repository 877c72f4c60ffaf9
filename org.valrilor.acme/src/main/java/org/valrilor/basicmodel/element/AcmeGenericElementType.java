/*
 * Defines the generic element type, which reports ACME_ELEMENT_TYPE as its category and owns one
 * AcmeGenericElementInstance prototype named PROTOTYPE, built in the constructor and passed
 * through adoptPrototype.
 */
package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeGenericElementInstance;
import org.valrilor.acme.element.IAcmeGenericElementType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A generic element type ("Element Type").
 */
public class AcmeGenericElementType extends AcmeElementType<IAcmeGenericElementInstance, IAcmeGenericElementType> implements IAcmeGenericElementType {

    private final AcmeGenericElementInstance m_prototype;

    public AcmeGenericElementType(AcmeModel model, String name) {
        super(model, name);
        // The prototype is made after super(...) has set up the model and name, and the value
        // adoptPrototype returns is the one getPrototype hands out.
        m_prototype = adoptPrototype(new AcmeGenericElementInstance(model, PROTOTYPE));
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_ELEMENT_TYPE;
    }

    @Override
    public AcmeGenericElementInstance getPrototype() {
        return m_prototype;
    }
}
