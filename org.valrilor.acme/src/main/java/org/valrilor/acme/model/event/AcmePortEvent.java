package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmePort;

/**
 * A port was added, removed or renamed, or its types changed.
 */
public class AcmePortEvent extends AcmeEvent {

    private final IAcmePort m_port;
    private final IAcmeComponent m_component;

    /**
     * The owning component is held with the port, so a listener of portDeleted still learns which
     * component it left.
     */
    public AcmePortEvent(AcmeModelEventType type, IAcmePort port, IAcmeComponent component) {
        super(type);
        m_port = port;
        m_component = component;
    }

    /**
     * Returns the port.
     */
    public IAcmePort getPort() {
        return m_port;
    }

    /**
     * Returns the component of the port.
     */
    public IAcmeComponent getComponent() {
        return m_component;
    }
}
