package org.valrilor.acme.element;

import java.util.Set;

/**
 * A set of Acme declarations: families and systems.
 */
public interface IAcmeDesign {

    /**
     * Returns the families.
     */
    Set<? extends IAcmeFamily> getFamilies();

    /**
     * Returns the top-level systems.
     */
    Set<? extends IAcmeSystem> getSystems();
}
