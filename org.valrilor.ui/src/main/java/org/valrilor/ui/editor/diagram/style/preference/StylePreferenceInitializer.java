/*
 * Supplies default preference values through AbstractPreferenceInitializer, which Eclipse calls to
 * seed defaults.
 */
package org.valrilor.ui.editor.diagram.style.preference;

import org.valrilor.ui.AcmeUIPlugin;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * This class is the Style Preference Initializer.
 * 
 */
public class StylePreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        // Defaults for every visualization key are written into the UI plugin's store, which
        // VisPreferences.setDefaults fills.
        IPreferenceStore store = AcmeUIPlugin.getDefault().getPreferenceStore();
        VisPreferences.setDefaults(store);
    }

}
