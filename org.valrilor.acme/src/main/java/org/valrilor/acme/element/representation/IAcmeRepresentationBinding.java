package org.valrilor.acme.element.representation;

import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.element.IAcmeReference;

/**
 * A binding of a port or role of the represented element (outer) to a port or role inside the
 * representation's system (inner).
 */
public interface IAcmeRepresentationBinding extends IAcmeObject {

    /**
     * Returns the reference to the outer port or role.
     */
    IAcmeReference getOuterReference();

    /**
     * Returns the reference to the inner port or role.
     */
    IAcmeReference getInnerReference();
}
