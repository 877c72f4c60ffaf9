package org.valrilor.acme.element;

import java.util.Set;

/**
 * An Acme connector.
 */
public interface IAcmeConnector extends IAcmeElementInstance<IAcmeFamily, IAcmeConnectorType> {

    /**
     * Returns the roles.
     */
    Set<? extends IAcmeRole> getRoles();
}
