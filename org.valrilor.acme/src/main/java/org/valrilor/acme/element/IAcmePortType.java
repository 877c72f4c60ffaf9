package org.valrilor.acme.element;

/**
 * A type of ports.
 */
public interface IAcmePortType extends IAcmeElementType<IAcmePort, IAcmePortType> {
}
