package org.valrilor.acme.element.representation;

import java.util.Set;

/**
 * An element that can have representations (refinements as systems).
 */
public interface IAcmeRepresentationBearer {

    /**
     * Returns how many representations the element has.
     */
    int getNumberOfReps();

    /**
     * Returns the representations.
     */
    Set<? extends IAcmeRepresentation> getRepresentations();

    /**
     * Returns the representation of the given name, or null.
     */
    IAcmeRepresentation getRepresentation(String name);
}
