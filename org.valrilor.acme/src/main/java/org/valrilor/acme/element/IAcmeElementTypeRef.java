package org.valrilor.acme.element;

/**
 * A reference by name to an element type, as written after ":" or "new" or "extends".
 *
 * @param <T> the kind of type referred to
 */
public interface IAcmeElementTypeRef<T extends IAcmeElementType> {

    /**
     * Returns the name as written, e.g. "ClientT" or "Fam.ClientT".
     */
    String getReferencedName();

    /**
     * Whether the name resolves to a type.
     */
    boolean isSatisfied();

    /**
     * Returns the type the name resolves to, or null if it is not satisfied.
     */
    IAcmeElementType<?, ?> getElementType();

    /**
     * Returns the type the name resolves to, typed as the kind of type referred to, or null.
     */
    T getSpecificType();

    /**
     * Returns the object the name resolves to, or null.
     */
    Object getTargetAsObject();
}
