package org.valrilor.acme.element;

/**
 * A generic element type ("Element Type"), which any element kind can declare.
 */
public interface IAcmeGenericElementType extends IAcmeElementType<IAcmeGenericElementInstance,
        IAcmeGenericElementType> {
}
