package org.valrilor.acme.element;

/**
 * A port of a component.
 */
public interface IAcmePort extends IAcmeElementInstance<IAcmeFamily, IAcmePortType> {
}
