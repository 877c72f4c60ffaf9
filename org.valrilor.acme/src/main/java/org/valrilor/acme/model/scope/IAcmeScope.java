package org.valrilor.acme.model.scope;

/**
 * Something in which names resolve: elements and the property editors that work within one.
 */
public interface IAcmeScope {

    /**
     * Looks up a name in this scope only; same as {@code lookupName(name, false)}.
     * @param name a simple or dotted name, e.g. "client.request"
     * @return the named object, or null if there is none
     */
    Object lookupName(String name);

    /**
     * Looks up a name.
     * @param name a simple or dotted name
     * @param transitive if true, names visible in this scope are found too (types of the families
     *            and types it declares, and names of enclosing scopes); if false only this scope's
     *            own children are searched
     * @return the named object, or null if there is none
     */
    Object lookupName(String name, boolean transitive);
}
