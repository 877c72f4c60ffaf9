package org.valrilor.acme.element;

/**
 * A type of components.
 */
public interface IAcmeComponentType extends IAcmeElementType<IAcmeComponent, IAcmeComponentType> {
}
