package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeSystem;

/**
 * A system was added, removed or renamed, or its families changed.
 */
public class AcmeSystemEvent extends AcmeEvent {

    private final IAcmeSystem m_system;

    /**
     * Unlike the other events, the system comes before the type in the parameter list.
     */
    public AcmeSystemEvent(IAcmeSystem system, AcmeModelEventType type) {
        super(type);
        m_system = system;
    }

    /**
     * Returns the system.
     */
    public IAcmeSystem getSystem() {
        return m_system;
    }
}
