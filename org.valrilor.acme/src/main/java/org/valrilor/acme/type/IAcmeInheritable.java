package org.valrilor.acme.type;

/**
 * A model object that may come from a type or super type rather than be declared where it is.
 */
public interface IAcmeInheritable {

    /**
     * Whether the object is inherited.
     */
    boolean isInherited();
}
