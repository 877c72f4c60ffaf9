package org.valrilor.ui.conversion.convert2to3;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.valrilor.ui.conversion.IResourceConverter;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the bundle that converts ValriLor 2.2.x projects; its preference store holds
 * the conversion preferences.
 */
public class Convert2to3Plugin extends AbstractUIPlugin {

    /**
     * Set by the constructor and cleared in stop, so getDefault returns null before the activator
     * is created or after it stops.
     */
    private static Convert2to3Plugin s_plugin;

    public Convert2to3Plugin() {
        s_plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        s_plugin = null;
        super.stop(context);
    }

    public static Convert2to3Plugin getDefault() {
        return s_plugin;
    }

    /**
     * Returns a new set of the converters of 2.2.x files, in the order they run: styles, layouts,
     * connection patterns.
     */
    public Set<IResourceConverter> getConverters() {
        // The LinkedHashSet keeps this order, which ConversionManager follows when several
        // converters apply to one file, e.g. a .visinfo file.
        return new LinkedHashSet<IResourceConverter>(Arrays.asList(new StyleConverter(), new VisInfoConverter(),
                new ConnectionPatternConverter()));
    }
}
