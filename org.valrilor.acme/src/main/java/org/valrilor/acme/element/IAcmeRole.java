package org.valrilor.acme.element;

/**
 * A role of a connector.
 */
public interface IAcmeRole extends IAcmeElementInstance<IAcmeFamily, IAcmeRoleType> {
}
