package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeRoleType;

/**
 * A role type was added or removed, or its super types changed.
 */
public class AcmeRoleTypeEvent extends AcmeEvent {

    private final IAcmeFamily m_family;
    private final IAcmeRoleType m_roleType;

    /**
     * The family is held apart from the role type, so listeners get it even for a removal, when
     * the type may no longer lead back to it.
     */
    public AcmeRoleTypeEvent(AcmeModelEventType type, IAcmeFamily family, IAcmeRoleType roleType) {
        super(type);
        m_family = family;
        m_roleType = roleType;
    }

    /**
     * Returns the family the type is declared in.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the role type.
     */
    public IAcmeRoleType getRoleType() {
        return m_roleType;
    }
}
