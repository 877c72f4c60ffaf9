/*
 * Defines a workbench preference page with a checkbox that turns diagram assistance on or off and
 * a radio group that chooses how far the types offered by the assistant are limited. The field
 * editors are registered with addField inside createPageContents and load and store their values
 * under the key constants through the store returned by doGetPreferenceStore. setDefaults is
 * separate: it writes the initial values into a preferences node handed in by the caller. init
 * does nothing.
 */
package org.valrilor.ui.editor.diagram.assistants.prefs;

import com.swtdesigner.FieldLayoutPreferencePage;

import org.valrilor.ui.editor.diagram.assistants.AssistantPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This class defines the diagram assistant preference page.
 */
public class DiagramAssistantPreferences extends FieldLayoutPreferencePage implements
        IWorkbenchPreferencePage {
    
    public static final String ENABLE_ASSISTANCE = "EnableAssistance";
    
    /**
     * The value stored under this key is one of the four limit constants below, the value of
     * whichever radio button is selected.
     */
    public static final String ASSISTANCE_LIMIT  = "AssistanceLimit";

    public static final String NO_ASSISTANCE_LIMIT = "Assistance.NoLimit";
    
    public static final String EXISTING_TYPES_LIMIT = "Assistance.Existing";

    public static final String FAMILY_LIMIT = "Assistance.TypeFromSameFamily";
    
    public static final String VIS_LIMIT = "Assistance.FromVisualization";
    
    public void init ( IWorkbench workbench ) {
    }

    /**
     * Saved to and read from the assistants plug-in's store, so the assistant policy reading these
     * keys sees what this page writes.
     */
    protected IPreferenceStore doGetPreferenceStore ( ) {
        return AssistantPlugin.getDefault().getPreferenceStore();
    }
    
    public Control createPageContents ( Composite parent ) {
        Composite container = new Composite(parent, SWT.NULL);
        container.setLayout(new GridLayout());
        
        // Each field editor gets its own composite as parent, so the checkbox and the radio group
        // sit as separate rows in the container's one-column grid.
        Composite booleanComposite = new Composite(container, SWT.NULL);
        addField( new BooleanFieldEditor(ENABLE_ASSISTANCE,
                "Enable diagram assistance", booleanComposite ) );

        Composite limitComposite = new Composite( container, SWT.NULL );
        // With one column the radio buttons stack vertically, and each row pairs a label with the
        // value it stores; for example, picking the second row stores "Assistance.Existing" under
        // ASSISTANCE_LIMIT.
        addField( new RadioGroupFieldEditor( ASSISTANCE_LIMIT,
                        "Assistance size limit", 1, 
                        new String[][] {
                        { "Use all available appropriate types", NO_ASSISTANCE_LIMIT },
                        { "Limit to existing types in element", EXISTING_TYPES_LIMIT },
                        { "Limit to existing types in family", FAMILY_LIMIT },
                        { "Limit to types mentioned in visualization", VIS_LIMIT },
                        }, 
                        limitComposite ) );
        
        return container;
    }
    
    /**
     * Only these two keys get defaults: assistance is on and the limit is the no-limit value.
     */
    public static void setDefaults ( IEclipsePreferences store ) {
        store.putBoolean( ENABLE_ASSISTANCE, true );
        store.put( ASSISTANCE_LIMIT, NO_ASSISTANCE_LIMIT );
    }
}
