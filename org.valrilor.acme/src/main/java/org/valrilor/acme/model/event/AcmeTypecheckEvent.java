package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.type.TypeCheckingState;

/**
 * The type-checking state of an element changed.
 */
public class AcmeTypecheckEvent extends AcmeEvent {

    private final IAcmeElement m_element;
    private final TypeCheckingState m_oldState;
    private final TypeCheckingState m_newState;

    public AcmeTypecheckEvent(IAcmeElement element, TypeCheckingState oldState,
            TypeCheckingState newState) {
        // The type is always TYPECHECK_STATE_CHANGED; both states are kept so listeners can react
        // to a transition. Nothing checks that the states differ.
        super(AcmeModelEventType.TYPECHECK_STATE_CHANGED);
        m_element = element;
        m_oldState = oldState;
        m_newState = newState;
    }

    /**
     * Returns the element.
     */
    public IAcmeElement getElement() {
        return m_element;
    }

    /**
     * Returns the state before the change.
     */
    public TypeCheckingState getOldState() {
        return m_oldState;
    }

    /**
     * Returns the state after the change.
     */
    public TypeCheckingState getNewState() {
        return m_newState;
    }
}
