package org.valrilor.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the ValriLor UI plug-in.
 */
public class AcmeUIPlugin extends AbstractUIPlugin {

    public static final String PLUGIN_ID = "org.valrilor.ui";

    /**
     * The nature that marks a project as a ValriLor project; declared in plugin.xml.
     */
    public static final String VALRILOR_NATURE = PLUGIN_ID + ".ValriLorNature";

    /**
     * SWT reports "cocoa" on macOS and "gtk" on GTK systems. Both flags are computed once, when
     * the class loads.
     */
    public static final boolean MAC_PLATFORM = "cocoa".equals(SWT.getPlatform());

    public static final boolean GTK_PLATFORM = "gtk".equals(SWT.getPlatform());

    private static AcmeUIPlugin plugin;

    /**
     * Loaded when the class initializes. If the bundle is missing, getBundle throws, and the class
     * fails to load.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle("org.valrilor.ui.ValriLorResources");

    public AcmeUIPlugin() {
        // The framework creates the activator, and getDefault returns it. It returns null again
        // after stop.
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    public static AcmeUIPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the string for the key from the plug-in's resource bundle, or the key itself when
     * the bundle has none.
     */
    public static String getResourceString(String key) {
        try {
            return RESOURCES.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    public static String getDefaultFontName() {
        return JFaceResources.getDefaultFont().getFontData()[0].getName();
    }

    public static IWorkspaceRoot getRoot() {
        return ResourcesPlugin.getWorkspace().getRoot();
    }

    /**
     * Adds the ValriLor nature to the project, unless it has it already.
     */
    public static void addValriLorNature(IProject project) {
        try {
            // Returning early keeps the nature from being listed twice.
            if (project.hasNature(VALRILOR_NATURE)) {
                return;
            }
            IProjectDescription description = project.getDescription();
            String[] natures = description.getNatureIds();
            // The new nature goes after the existing ones, which keep their order.
            String[] newNatures = new String[natures.length + 1];
            System.arraycopy(natures, 0, newNatures, 0, natures.length);
            newNatures[natures.length] = VALRILOR_NATURE;
            description.setNatureIds(newNatures);
            project.setDescription(description, null);
        } catch (CoreException e) {
            // Failures are only logged, so the caller cannot tell whether the nature was added.
            Debug.errorln(e);
        }
    }
}
