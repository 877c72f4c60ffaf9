package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeSystem;

/**
 * A component was added, removed or renamed, or its types changed.
 */
public class AcmeComponentEvent extends AcmeEvent {

    private final IAcmeComponent m_component;
    private final IAcmeSystem m_system;

    /**
     * One class serves created and deleted events and declared or instantiated type added or
     * removed events; only the type tells them apart.
     */
    public AcmeComponentEvent(AcmeModelEventType type, IAcmeComponent component,
            IAcmeSystem system) {
        super(type);
        m_component = component;
        m_system = system;
    }

    /**
     * Returns the component.
     */
    public IAcmeComponent getComponent() {
        return m_component;
    }

    /**
     * Returns the system of the component, or null if not known.
     */
    public IAcmeSystem getSystem() {
        return m_system;
    }
}
