package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;

/**
 * A named property type that stands for another type.
 */
public interface IAcmeAliasType extends IAcmeType {

    /**
     * Returns the type this alias stands for (which may itself be an alias or a property type).
     */
    IAcmeType getAliasedTypeDefinition();
}
