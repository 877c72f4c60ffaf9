package org.valrilor.ui.editor.diagram.palette;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.jface.action.Action;

/**
 * {@link AcmePaletteChangeLayoutAction} implements a palette context menu
 * action to modify the palette layout.
 * The options are to display the palette by element type or by element
 * family.
 * 
 * <code>AcmePaletteChangeLayoutAction</code>
 */
public class AcmePaletteChangeLayoutAction extends Action
{

    //.....................................................Constants

    /**
     * Layout identifier for the organize by family change.
     */
    public static final String BY_FAMILIES = "$Family$";

    /**
     * Layout identifier for the organize by element change.
     */
    public static final String BY_ELEMENT  = "$Element$";

    /**
     * Layout identifier for showing connection patterns.
     */
    public static final String SHOW_CONNECTION_PATTERNS = "$Connection$";

    //.....................................................Fields

    /**
     * The palette manager associated with the palette, and for triggering a reset
     * of the palette visuals.
     */
    private final PaletteManager _manager;

    /**
     * What to change the layout to
     */
    private final String         _layout;

    //.................................................Constructor(s)

    /**
     * Construct a palette layout action.
     * 
     * @param manager The palette manager associated with the palette.
     * @param layout The layout identifier this action applies.
     * @param style The style of the action.
     */
    public AcmePaletteChangeLayoutAction( PaletteManager manager, String layout, int style )
    {
        // The text and checked state are set below from the layout identifier. An unknown
        // identifier leaves empty text and no checked state.
        super( "", style );
        _manager = manager;
        _layout = layout;
        
        if ( BY_FAMILIES.equals(layout) )
        {
            setText( "Organize by family" );
            // The checked state is read from the preference when the action is built. The context
            // menu builds fresh actions each time, so it reflects the current preference.
            setChecked( AcmeUIPlugin.getDefault().getPreferenceStore()
                                .getString( "DiagramEditor.paletteOrganization" ).equals( "ByFamily" ) );
        }
        else if ( BY_ELEMENT.equals(layout) )
        {
            setText( "Organize by element type" );
            setChecked( AcmeUIPlugin.getDefault().getPreferenceStore()
                                .getString( "DiagramEditor.paletteOrganization" ).equals( "ByElement" ) );
        }
        else if ( SHOW_CONNECTION_PATTERNS.equals(layout) )
        {
            setText( "Show connection patterns" );
            setChecked( AcmeUIPlugin.getDefault().getPreferenceStore().getBoolean( "DiagramEditor.showPaletteTree" ) );
        }
    }

    //................................................Public Methods

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        if ( BY_FAMILIES.equals(_layout) )
        {
            // Only the radio action that ends up checked writes the organization preference.
            if ( isChecked() )
            {
                AcmeUIPlugin.getDefault().getPreferenceStore().setValue( "DiagramEditor.paletteOrganization",
                                                                          "ByFamily" );
            }
            else
            {
                setChecked( false );
            }
        }
        else if ( BY_ELEMENT.equals(_layout) )
        {
            if ( isChecked() )
            {
                AcmeUIPlugin.getDefault().getPreferenceStore().setValue( "DiagramEditor.paletteOrganization",
                                                                          "ByElement" );
            }
            else
            {
                setChecked( false );
            }
        }
        else if ( SHOW_CONNECTION_PATTERNS.equals(_layout) )
        {
            // The toggle flips the stored preference rather than reading isChecked, then mirrors
            // the new value in the checked state.
            boolean show = AcmeUIPlugin.getDefault().getPreferenceStore()
                    .getBoolean( "DiagramEditor.showPaletteTree" );
            AcmeUIPlugin.getDefault().getPreferenceStore().setValue( "DiagramEditor.showPaletteTree", !show );
            setChecked( !show );
        }
        
        // The palette is reset after every run, even when nothing was written, so it is rebuilt
        // from the current preferences.
        _manager.reset();
    }

}
