package org.valrilor.acme.type;

import org.valrilor.acme.element.IAcmeElement;

/**
 * Told when the type-checking state of the element it observes changes (see
 * {@link SimpleModelTypeChecker#addListener(TypeCheckStateChangeListener, IAcmeElement)}).
 */
public interface TypeCheckStateChangeListener {

    /**
     * The element's state went from oldState to newState.
     */
    void elementTypecheckStateChanged(IAcmeElement element, TypeCheckingState oldState,
            TypeCheckingState newState);
}
