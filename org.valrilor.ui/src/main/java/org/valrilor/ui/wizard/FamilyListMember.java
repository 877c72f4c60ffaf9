package org.valrilor.ui.wizard;

import org.valrilor.acme.element.IAcmeFamily;

/**
 * Simple class allowing storage of the details of a family within the candidate list.
 * <p>
 * These classes are designed to provide discovered family information to the front end for imports.
 * 
 * @see ResourceHelper.buildFamilyList()
 */
public class FamilyListMember
{
    /** If this is bound to a family, that family's name */
    public String familyName = null;

    /**
     * An opaque string used by the back-end (workspace or project).
     */
    public String pathToResource = null;

    /** A descriptor of where the family is relative to other families in the list */
    public String locationDescription = null;

    /** Handle to the family */
    public IAcmeFamily family = null;
}
