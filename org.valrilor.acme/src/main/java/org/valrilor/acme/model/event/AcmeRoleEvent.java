package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeRole;

/**
 * A role was added, removed or renamed, or its types changed.
 */
public class AcmeRoleEvent extends AcmeEvent {

    private final IAcmeRole m_role;
    private final IAcmeConnector m_connector;

    /**
     * The owning connector is held with the role, so a listener of roleDeleted still learns which
     * connector it left.
     */
    public AcmeRoleEvent(AcmeModelEventType type, IAcmeRole role, IAcmeConnector connector) {
        super(type);
        m_role = role;
        m_connector = connector;
    }

    /**
     * Returns the role.
     */
    public IAcmeRole getRole() {
        return m_role;
    }

    /**
     * Returns the connector of the role.
     */
    public IAcmeConnector getConnector() {
        return m_connector;
    }
}
