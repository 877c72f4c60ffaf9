package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeSystem;

/**
 * A connector was added, removed or renamed, or its types changed.
 */
public class AcmeConnectorEvent extends AcmeEvent {

    private final IAcmeConnector m_connector;
    private final IAcmeSystem m_system;

    /**
     * One class serves created and deleted events and declared or instantiated type added or
     * removed events; only the type tells them apart.
     */
    public AcmeConnectorEvent(AcmeModelEventType type, IAcmeConnector connector,
            IAcmeSystem system) {
        super(type);
        m_connector = connector;
        m_system = system;
    }

    /**
     * Returns the connector.
     */
    public IAcmeConnector getConnector() {
        return m_connector;
    }

    /**
     * Returns the system of the connector, or null if not known.
     */
    public IAcmeSystem getSystem() {
        return m_system;
    }
}
