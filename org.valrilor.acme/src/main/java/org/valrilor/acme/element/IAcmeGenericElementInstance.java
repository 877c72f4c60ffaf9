package org.valrilor.acme.element;

/**
 * An instance of a generic element type.
 */
public interface IAcmeGenericElementInstance extends IAcmeElementInstance<IAcmeFamily,
        IAcmeGenericElementType> {
}
