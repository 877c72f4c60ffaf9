package org.valrilor.acme.element;

/**
 * A type of roles.
 */
public interface IAcmeRoleType extends IAcmeElementType<IAcmeRole, IAcmeRoleType> {
}
