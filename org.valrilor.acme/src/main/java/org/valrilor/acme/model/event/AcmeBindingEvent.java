/*
 * Holds one binding change as a fixed pair of the binding and its representation, together with
 * the change kind kept by AcmeEvent; listeners get it through bindingCreated and bindingDeleted.
 */
package org.valrilor.acme.model.event;

import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;

/**
 * A representation binding was added or removed.
 */
public class AcmeBindingEvent extends AcmeEvent {

    private final IAcmeRepresentationBinding m_binding;
    private final IAcmeRepresentation m_representation;

    /**
     * The kind is not checked against the binding callbacks, and neither object is checked for
     * null, so the getters return exactly what the caller passed.
     */
    public AcmeBindingEvent(AcmeModelEventType type, IAcmeRepresentationBinding binding,
            IAcmeRepresentation representation) {
        super(type);
        m_binding = binding;
        m_representation = representation;
    }

    /**
     * Returns the binding.
     */
    public IAcmeRepresentationBinding getBinding() {
        return m_binding;
    }

    /**
     * Returns the representation of the binding.
     */
    public IAcmeRepresentation getRepresentation() {
        return m_representation;
    }
}
