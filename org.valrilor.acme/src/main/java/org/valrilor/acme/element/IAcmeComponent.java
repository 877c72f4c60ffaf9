package org.valrilor.acme.element;

import java.util.Set;

/**
 * An Acme component.
 */
public interface IAcmeComponent extends IAcmeElementInstance<IAcmeFamily, IAcmeComponentType> {

    /**
     * Returns the ports.
     */
    Set<? extends IAcmePort> getPorts();
}
