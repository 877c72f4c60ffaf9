/*
 * Defines the port type, which reports ACME_PORT_TYPE as its category and holds a single AcmePort
 * prototype named PROTOTYPE.
 */
package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A port type.
 */
public class AcmePortType extends AcmeElementType<IAcmePort, IAcmePortType> implements IAcmePortType {

    private final AcmePort m_prototype;

    public AcmePortType(AcmeModel model, String name) {
        super(model, name);
        // Each type builds its prototype once, after the superclass constructor; the value
        // adoptPrototype returns is what getPrototype hands out.
        m_prototype = adoptPrototype(new AcmePort(model, PROTOTYPE));
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_PORT_TYPE;
    }

    @Override
    public AcmePort getPrototype() {
        return m_prototype;
    }
}
