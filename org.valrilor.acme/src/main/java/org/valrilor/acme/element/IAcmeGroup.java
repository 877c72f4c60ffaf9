package org.valrilor.acme.element;

/**
 * A named group of elements.
 */
public interface IAcmeGroup extends IAcmeElement {
}
