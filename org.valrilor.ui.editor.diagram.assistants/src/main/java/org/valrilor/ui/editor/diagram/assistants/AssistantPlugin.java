/*
 * Activates the diagram assistants bundle: the constructor records the instance that getDefault
 * returns until stop clears it, and start writes the assistant defaults into the default
 * preference scope under PLUGIN_ID.
 */
package org.valrilor.ui.editor.diagram.assistants;

import org.valrilor.ui.editor.diagram.assistants.prefs.DiagramAssistantPreferences;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the diagram assistants plug-in. Its preferences hold the assistant settings,
 * with the defaults of {@link DiagramAssistantPreferences}.
 */
public class AssistantPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.valrilor.ui.editor.diagram.assistants";

    private static AssistantPlugin plugin;

    public AssistantPlugin() {
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Runs after super.start; the defaults go into the default scope, so values a user stores
        // in the instance scope still take precedence over them.
        DiagramAssistantPreferences.setDefaults(DefaultScope.INSTANCE.getNode(PLUGIN_ID));
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static AssistantPlugin getDefault() {
        return plugin;
    }
}
