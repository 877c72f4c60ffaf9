package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;

/**
 * The Acme primitive property type int.
 */
public interface IAcmeIntType extends IAcmeType {
}
