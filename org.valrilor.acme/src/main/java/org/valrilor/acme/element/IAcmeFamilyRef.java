package org.valrilor.acme.element;

/**
 * A reference by name to a family, e.g. a super family.
 */
public interface IAcmeFamilyRef {

    /**
     * Returns the family name as written.
     */
    String getReferencedName();
}
