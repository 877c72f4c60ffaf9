package org.valrilor.acme.environment;

import org.valrilor.acme.element.IAcmeElement;

/**
 * The environment that checks the elements of the models open in it.
 */
public interface IAcmeEnvironment {

    /**
     * Returns the kinds of problem found on the element, as bits: 1 if a heuristic (warning) fails,
     * 2 if a type or an invariant (error) fails; 0 if none.
     */
    int errorTypes(IAcmeElement element);
}
