package org.valrilor.ui.editor.diagram;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The default preferences of the diagram editor: the palette by family, the has-representation
 * badge shown, new representations opened, and the zoom, order and alignment tools on the
 * toolbar.
 */
public class DiagramEditorPreferenceInitializer extends AbstractPreferenceInitializer
{
    @Override
    public void initializeDefaultPreferences()
    {
        // setDefault sets only defaults. Values the user stored are kept.
        IPreferenceStore store = AcmeUIPlugin.getDefault().getPreferenceStore();
        // These keys must match the ones read elsewhere exactly. An unmatched key reads the
        // store's built-in default instead, which is false for a boolean.
        store.setDefault("DiagramEditor.paletteOrganization", "ByFamily");
        store.setDefault("DiagramEditor.showPaletteTree", true);
        store.setDefault("DiagramEditor.DisplayRepresentationIcon", true);
        store.setDefault("DiagramEditor.AutoOpenRepresentations", true);
        store.setDefault("DiagramEditor.ZoomTools", true);
        store.setDefault("DiagramEditor.OrderingTools", true);
        store.setDefault("DiagramEditor.AlignmentTools", true);
    }
}
