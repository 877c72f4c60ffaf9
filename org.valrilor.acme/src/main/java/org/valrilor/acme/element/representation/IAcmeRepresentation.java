package org.valrilor.acme.element.representation;

import java.util.Set;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeSystem;

/**
 * A representation of an element: a system that refines it, with bindings from the element's
 * ports or roles to ports or roles inside the system.
 */
public interface IAcmeRepresentation extends IAcmeElement {

    /**
     * Returns the system that refines the element.
     */
    IAcmeSystem getSystem();

    /**
     * Returns the bindings.
     */
    Set<? extends IAcmeRepresentationBinding> getBindings();
}
