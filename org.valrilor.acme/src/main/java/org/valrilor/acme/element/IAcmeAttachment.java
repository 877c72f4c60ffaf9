package org.valrilor.acme.element;

import org.valrilor.acme.core.IAcmeObject;

/**
 * An attachment of a port to a role in a system.
 */
public interface IAcmeAttachment extends IAcmeObject {

    /**
     * Returns the attached port, or null if its name does not resolve.
     */
    IAcmePort getPort();

    /**
     * Returns the port name as written, e.g. "client.request".
     */
    String getReferencedPortName();

    /**
     * Returns the role name as written, e.g. "rpc.caller".
     */
    String getReferencedRoleName();
}
