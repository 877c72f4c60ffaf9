package org.valrilor.acme.type;

import org.valrilor.acme.element.IAcmeElement;

/**
 * The last type-checking state known for one element; UNKNOWN until the element is checked.
 */
public class TypeCheckingStateCache {

    private volatile TypeCheckingState m_state = TypeCheckingState.UNKNOWN;

    /**
     * @param element the element whose state this holds
     */
    public TypeCheckingStateCache(IAcmeElement element) {
    }

    public TypeCheckingState getTypeCheckingState() {
        return m_state;
    }

    public void setTypeCheckingState(TypeCheckingState state) {
        m_state = state;
    }
}
