package org.valrilor.acme.element;

import java.util.Set;
import org.valrilor.acme.core.IAcmeType;

/**
 * An element type (family, component, connector, port, role or generic element type). Its
 * prototype holds the structure and properties every instance of the type gets.
 *
 * @param <I> the kind of its instances, e.g. IAcmeComponent
 * @param <T> the kind of the type itself, e.g. IAcmeComponentType
 */
public interface IAcmeElementType<I extends IAcmeElementInstance,
        T extends IAcmeElementType> extends IAcmeElement, IAcmeType {

    /**
     * Returns the prototype instance that carries what the type declares.
     */
    I getPrototype();

    /**
     * Returns the references to the types this type extends.
     */
    Set<? extends IAcmeElementTypeRef<T>> getSuperTypes();
}
