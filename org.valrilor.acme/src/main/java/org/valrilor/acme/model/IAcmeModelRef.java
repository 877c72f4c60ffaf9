package org.valrilor.acme.model;

/**
 * A reference by name to another model that a model imports.
 */
public interface IAcmeModelRef {

    /**
     * Returns the name of the imported model as written.
     */
    String getReferencedName();

    /**
     * Returns the imported model, or null while the reference is not resolved.
     */
    IAcmeModel getReferencedModel();
}
