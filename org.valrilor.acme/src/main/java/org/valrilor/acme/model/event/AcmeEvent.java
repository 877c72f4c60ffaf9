package org.valrilor.acme.model.event;

/**
 * A change of an Acme model, as announced to {@link IAcmeEventListener}s. The subclasses carry
 * the objects concerned.
 */
public abstract class AcmeEvent {

    private final AcmeModelEventType m_type;

    protected AcmeEvent(AcmeModelEventType type) {
        // Stored as given; a null type is not rejected and getType then returns null.
        m_type = type;
    }

    /**
     * Returns what kind of change this was.
     */
    public AcmeModelEventType getType() {
        return m_type;
    }
}
