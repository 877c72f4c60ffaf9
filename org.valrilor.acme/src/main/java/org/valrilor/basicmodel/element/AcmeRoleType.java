/*
 * Defines the role type, which reports ACME_ROLE_TYPE as its category and holds a single AcmeRole
 * prototype named PROTOTYPE.
 */
package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A role type.
 */
public class AcmeRoleType extends AcmeElementType<IAcmeRole, IAcmeRoleType> implements IAcmeRoleType {

    private final AcmeRole m_prototype;

    public AcmeRoleType(AcmeModel model, String name) {
        super(model, name);
        // Each type builds its prototype once, after the superclass constructor; the value
        // adoptPrototype returns is what getPrototype hands out.
        m_prototype = adoptPrototype(new AcmeRole(model, PROTOTYPE));
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_ROLE_TYPE;
    }

    @Override
    public AcmeRole getPrototype() {
        return m_prototype;
    }
}
