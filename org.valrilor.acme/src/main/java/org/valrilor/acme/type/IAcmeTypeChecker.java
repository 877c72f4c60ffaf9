package org.valrilor.acme.type;

import org.valrilor.acme.element.IAcmeElement;

/**
 * A type checker that follows the elements of the models it checks: it is told when an element
 * appears, disappears or changes, and checks it again.
 */
public interface IAcmeTypeChecker {

    /**
     * The element and the elements inside it are to be checked from now on.
     */
    void elementCreated(IAcmeElement element);

    /**
     * The element and the elements inside it left the model and are no longer checked.
     */
    void elementDestroyed(IAcmeElement element);

    /**
     * The element changed: it, the elements inside it and the design rules around it are
     * checked again.
     */
    void elementStateChanged(IAcmeElement element);
}
