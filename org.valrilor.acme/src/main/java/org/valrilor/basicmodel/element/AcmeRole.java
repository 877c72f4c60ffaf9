/*
 * Defines a connector's role, an element instance typed by role types, which reports ACME_ROLE as
 * its category; its constructor only passes the model and name to the superclass.
 */
package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A role of a connector.
 */
public class AcmeRole extends AcmeElementInstance<IAcmeFamily, IAcmeRoleType> implements IAcmeRole {

    public AcmeRole(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_ROLE;
    }
}
