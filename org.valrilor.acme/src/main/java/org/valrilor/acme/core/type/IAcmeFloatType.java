package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;

/**
 * The Acme primitive property type float.
 */
public interface IAcmeFloatType extends IAcmeType {
}
