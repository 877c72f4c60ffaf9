package org.valrilor.acme.element;

/**
 * A view: a system seen through a projection of another system.
 */
public interface IAcmeView extends IAcmeElement {

    /**
     * Returns the system the view holds.
     */
    IAcmeSystem getSystem();
}
