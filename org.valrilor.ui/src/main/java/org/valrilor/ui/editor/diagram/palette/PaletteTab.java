package org.valrilor.ui.editor.diagram.palette;

import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteEntry;

/**
 * A palette container that keeps track of an active entry.
 *
 */
public class PaletteTab extends PaletteContainer
{

    /**
     * The active entry
     */
    protected PaletteEntry _activeEntry;
    

    /**
     * A default property name.
     */
    public static final String PALETTE_TAB = "$PaletteTab";

    /**
     * Property name of the active tab.
     */
    public static final String PROPERTY_ACTIVE_TAB = "$ActiveTab";

    private static final String PALETTE_TAB_TYPE = "PaletteTab";

    /**
     * Default constructor.
     * 
     */
    public PaletteTab()
    {
        // A tab labelled "Tab" with no description or icon, carrying its own type string.
        super( "Tab", null, null, PALETTE_TAB_TYPE );

        setUserModificationPermission( PERMISSION_LIMITED_MODIFICATION );
    }

    /**
     * Returns the active entry.
     * 
     * @return the active entry.
     */
    public PaletteEntry getActiveEntry()
    {
        return _activeEntry;
    }

    /**
     * Sets the active entry, if it is a child of this tab, and notifies listeners of the change.
     * 
     * @param activeEntry
     *            the entry you wish to activate.
     */
    public void setActiveEntry( PaletteEntry activeEntry )
    {
        PaletteEntry oldEntry = _activeEntry;

        // An entry that is not yet a child is ignored without notification, so it must be added
        // before it is activated.
        if ( !getChildren().contains( activeEntry ) )
            return;

        // Re-activating an equal entry changes nothing and fires no event.
        if ( _activeEntry != null && _activeEntry.equals( activeEntry ) )
            return;

        _activeEntry = activeEntry;

        // The old value is null on the first activation.
        listeners.firePropertyChange( PROPERTY_ACTIVE_TAB, oldEntry, _activeEntry );
    }

}
