/*
 * Writes the defaults from ConversionPreferencePage.setDefaults into the default-scope preference
 * node "org.valrilor.ui.conversion.convert2to3".
 */
package org.valrilor.ui.conversion.convert2to3;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

  @Override
  public void initializeDefaultPreferences() {
      ConversionPreferencePage.setDefaults( new DefaultScope().getNode( "org.valrilor.ui.conversion.convert2to3" ) );
  }

}
