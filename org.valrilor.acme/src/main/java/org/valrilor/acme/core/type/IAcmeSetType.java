package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;

/**
 * A set property type, e.g. set{int}.
 */
public interface IAcmeSetType extends IAcmeType {

    /**
     * Returns the type of the members, or null for a set of any values.
     */
    IAcmeType getSetType();
}
