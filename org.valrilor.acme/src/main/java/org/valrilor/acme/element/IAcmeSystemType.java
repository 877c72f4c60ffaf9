package org.valrilor.acme.element;

/**
 * The type of a system; families are system types.
 */
public interface IAcmeSystemType extends IAcmeElementType<IAcmeSystem, IAcmeSystemType> {
}
