package org.valrilor.acme.element;

/**
 * A reference by name to a model object, e.g. an end of a representation binding.
 */
public interface IAcmeReference {

    /**
     * Returns the name as written.
     */
    String getReferencedName();

    /**
     * Whether the name resolves.
     */
    boolean isSatisfied();

    /**
     * Returns the object the name resolves to, or null.
     */
    Object getTarget();
}
