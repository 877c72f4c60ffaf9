package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;

/**
 * The Acme primitive property type boolean.
 */
public interface IAcmeBooleanType extends IAcmeType {
}
