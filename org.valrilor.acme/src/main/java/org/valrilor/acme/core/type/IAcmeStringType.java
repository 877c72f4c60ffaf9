package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;

/**
 * The Acme primitive property type string.
 */
public interface IAcmeStringType extends IAcmeType {
}
