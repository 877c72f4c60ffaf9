/*
 * Defines a component's port, an element instance typed by port types, which reports ACME_PORT as
 * its category; its constructor only passes the model and name to the superclass.
 */
package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A port of a component.
 */
public class AcmePort extends AcmeElementInstance<IAcmeFamily, IAcmePortType> implements IAcmePort {

    public AcmePort(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_PORT;
    }
}
