package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;

/**
 * A sequence property type, e.g. sequence&lt;int&gt;.
 */
public interface IAcmeSequenceType extends IAcmeType {

    /**
     * Returns the type of the members, or null for a sequence of any values.
     */
    IAcmeType getSequenceType();
}
