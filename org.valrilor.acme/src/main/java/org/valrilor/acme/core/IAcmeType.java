package org.valrilor.acme.core;

/**
 * A type of the Acme language: a family, an element type, a property type or an anonymous
 * property type structure (int, set, record, ...).
 */
public interface IAcmeType extends IAcmeObject {

    /**
     * Returns the name of the type; anonymous type structures return their Acme notation.
     */
    String getName();
}
