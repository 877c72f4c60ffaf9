package org.valrilor.acme.model.event;

/**
 * A model object was brought in step with the sources it inherits from; its children may have
 * changed.
 */
public class AcmeStructureEvent extends AcmeEvent {

    /**
     * Typed Object because the changed thing may be an element or the whole model; test its class
     * before casting.
     */
    private final Object m_changedObject;

    public AcmeStructureEvent(Object changedObject) {
        super(AcmeModelEventType.STRUCTURE_CHANGED);
        m_changedObject = changedObject;
    }

    /**
     * Returns the object (an element, or the whole model) whose structure changed.
     */
    public Object getChangedObject() {
        return m_changedObject;
    }
}
