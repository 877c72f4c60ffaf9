package org.valrilor.ui.editor.diagram.annotation;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.annotation.model.AcmeAnnotations;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the diagram annotations plug-in: holds its preference store (with the defaults
 * of {@link AnnotationPrefs}) and gives access to the annotations of a system.
 */
public class AnnotationsPlugin extends AbstractUIPlugin
{
    /** The user data key a system's annotations are stored under. */
    private static final String ANNOTATIONS_KEY = "vis-annotations";

    /**
     * Set by the constructor and cleared in stop, so getDefault returns null outside that span.
     */
    private static AnnotationsPlugin plugin;

    public AnnotationsPlugin()
    {
        plugin = this;
    }

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Defaults are registered on every start, before isApplicable reads the preference.
        AnnotationPrefs.setDefaults(getPreferenceStore());
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        plugin = null;
        super.stop(context);
    }

    public static AnnotationsPlugin getDefault()
    {
        return plugin;
    }

    /**
     * Returns the annotations of the system, storing an empty set in its user data first when it
     * has none.
     */
    public static AcmeAnnotations getAnnotations(IAcmeSystem system)
    {
        AcmeAnnotations annotations = (AcmeAnnotations) system.getUserData(ANNOTATIONS_KEY);
        if (annotations == null) {
            annotations = new AcmeAnnotations();
            try {
                // The empty set is stored through the system's command factory, not set directly.
                // AcmeException is wrapped unchecked so callers need no throws clause.
                system.getCommandFactory().setElementUserData(system, ANNOTATIONS_KEY, annotations).execute();
            } catch (AcmeException e) {
                throw new RuntimeException(e);
            }
        }
        return annotations;
    }
}
