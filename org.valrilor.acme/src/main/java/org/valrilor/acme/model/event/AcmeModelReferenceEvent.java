package org.valrilor.acme.model.event;

import org.valrilor.acme.model.IAcmeModelRef;

/**
 * A reference to an imported model was added or removed.
 */
public class AcmeModelReferenceEvent extends AcmeEvent {

    private final IAcmeModelRef m_reference;

    /**
     * The type tells an addition from a removal; the reference is held as given.
     */
    public AcmeModelReferenceEvent(AcmeModelEventType type, IAcmeModelRef reference) {
        super(type);
        m_reference = reference;
    }

    /**
     * Returns the reference.
     */
    public IAcmeModelRef getReference() {
        return m_reference;
    }
}
