package org.valrilor.acme.core.extension;

/**
 * Data that tools attach to a model element under a string key (user data), for example visual
 * information, legends and annotations.
 */
public interface IAcmeElementExtension {

    /**
     * Whether the data is written with the model.
     */
    boolean isPersistent();

    /**
     * Whether a copy of the element in a derived view gets its own copy of the data rather than
     * sharing this one.
     */
    boolean isDistinctInDerivedViews();

    /**
     * Returns a copy of the data for a copied element.
     */
    Object clone() throws CloneNotSupportedException;
}
