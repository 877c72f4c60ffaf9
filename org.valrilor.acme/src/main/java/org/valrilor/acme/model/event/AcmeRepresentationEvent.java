/*
 * Holds one representation change as a fixed pair of the owning element instance and the
 * representation, together with the change kind kept by AcmeEvent; listeners get it through
 * representationCreated, representationDeleted and representationRenamed.
 */
package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.representation.IAcmeRepresentation;

/**
 * A representation was added, removed or renamed.
 */
public class AcmeRepresentationEvent extends AcmeEvent {

    private final IAcmeElementInstance<?, ?> m_element;
    private final IAcmeRepresentation m_representation;

    /**
     * The owner is typed with wildcards, so a listener must check its concrete kind before using
     * it; neither argument is checked for null, and the kind is stored as passed.
     */
    public AcmeRepresentationEvent(AcmeModelEventType type, IAcmeElementInstance<?, ?> element,
            IAcmeRepresentation representation) {
        super(type);
        m_element = element;
        m_representation = representation;
    }

    /**
     * Returns the element the representation belongs to.
     */
    public IAcmeElementInstance<?, ?> getElement() {
        return m_element;
    }

    /**
     * Returns the representation.
     */
    public IAcmeRepresentation getRepresentation() {
        return m_representation;
    }
}
