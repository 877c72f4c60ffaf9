package org.valrilor.ui.editor.diagram.palette;

import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;

/**
 * {@link AcmePaletteContextMenuProvider} is the context menu provider for the
 * ValriLor palette.
 * 
 * <code>AcmePaletteContextMenuProvider</code>
 */
public class AcmePaletteContextMenuProvider extends ContextMenuProvider
{

    //.....................................................Fields

    /**
     * The palette manager associated with the palette.
     */
    private final PaletteManager _manager;

    //.................................................Constructor(s)

    /**
     * Construct an {@link AcmePaletteContextMenuProvider} context menu provider for
     * the provided viewer and palette manager.
     * 
     * @param viewer The palette viewer.
     * @param manager The palette manager.
     */
    public AcmePaletteContextMenuProvider( EditPartViewer viewer, PaletteManager manager )
    {
        super( viewer );
        // Every action built in buildContextMenu gets this manager so it can reset the palette
        // after changing a preference. The two organize actions are radio buttons in the view
        // group. Connection patterns is a check box in the rest group.
        _manager = manager;

    }

    //................................................Public Methods

    /**
     * {@inheritDoc}
     */
    public void buildContextMenu( IMenuManager menu )
    {
        // Add standard action groups to the menu
        GEFActionConstants.addStandardActionGroups( menu );

        // Add 'Organize by family' option
        menu.appendToGroup( GEFActionConstants.GROUP_VIEW, new AcmePaletteChangeLayoutAction(_manager, AcmePaletteChangeLayoutAction.BY_FAMILIES,
                                                                     IAction.AS_RADIO_BUTTON ) );

        // Add 'Organize by element' option
        menu.appendToGroup( GEFActionConstants.GROUP_VIEW, new AcmePaletteChangeLayoutAction(_manager, AcmePaletteChangeLayoutAction.BY_ELEMENT,
                                                                     IAction.AS_RADIO_BUTTON ) );
        
        // Add 'Show connection patterns' option
        menu.appendToGroup( GEFActionConstants.GROUP_REST, new AcmePaletteChangeLayoutAction( _manager, AcmePaletteChangeLayoutAction.SHOW_CONNECTION_PATTERNS, IAction.AS_CHECK_BOX ));
    }

}
