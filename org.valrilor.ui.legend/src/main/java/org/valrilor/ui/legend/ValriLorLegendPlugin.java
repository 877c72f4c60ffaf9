package org.valrilor.ui.legend;

import org.valrilor.ui.legend.pref.LegendPreferences;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the legend bundle: gives the legend code its preference store, with the
 * defaults of the legend preference page.
 */
public class ValriLorLegendPlugin extends AbstractUIPlugin
{
    private static ValriLorLegendPlugin s_plugin;

    @Override
    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Set before the defaults are written, so getDefault is non-null from then on.
        s_plugin = this;
        LegendPreferences.setDefaults(getPreferenceStore());
    }

    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Cleared before super.stop, so getDefault returns null as soon as stopping begins.
        s_plugin = null;
        super.stop(context);
    }

    /**
     * @return the running legend plug-in
     */
    public static ValriLorLegendPlugin getDefault()
    {
        // Null before start and after stop.
        return s_plugin;
    }
}
