package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeFamily;

/**
 * A connector type was added or removed, or its super types changed.
 */
public class AcmeConnectorTypeEvent extends AcmeEvent {

    private final IAcmeFamily m_family;
    private final IAcmeConnectorType m_connectorType;

    /**
     * The family comes before the type here, unlike element events, where the element comes before
     * its system. Serves created, deleted and super type events.
     */
    public AcmeConnectorTypeEvent(AcmeModelEventType type, IAcmeFamily family,
            IAcmeConnectorType connectorType) {
        super(type);
        m_family = family;
        m_connectorType = connectorType;
    }

    /**
     * Returns the family the type is declared in.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the connector type.
     */
    public IAcmeConnectorType getConnectorType() {
        return m_connectorType;
    }
}
