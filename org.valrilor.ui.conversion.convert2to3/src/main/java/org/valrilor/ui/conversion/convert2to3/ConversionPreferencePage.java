/*
 * Preference page with two checkboxes bound to the "AutoConvert" and "DeleteOld" keys of the
 * plugin's store, the same store ConversionManager reads; setDefaults supplies their defaults.
 */
package org.valrilor.ui.conversion.convert2to3;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ConversionPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
  
  public ConversionPreferencePage() {
    super(FieldEditorPreferencePage.FLAT);
  }

  @Override
  protected void createFieldEditors () {
    addField( new BooleanFieldEditor( "AutoConvert", "Automatically convert ValriLor 2.2.x projects to ValriLor 3.x", getFieldEditorParent() ) );
    addField( new BooleanFieldEditor( "DeleteOld", "Delete old files (.visinfo, .style, .legend.xml, ...)", getFieldEditorParent() ) );
  }

  public void init ( IWorkbench workbench ) { }

  
  /**
   * By default old files are deleted after conversion, and the user is asked before each
   * conversion.
   */
  public static void setDefaults (IEclipsePreferences store ) {
    store.putBoolean( "DeleteOld", true );
    store.putBoolean( "AutoConvert", false );
  }
  
  /**
   * Binding the page to the plugin's store lets checkbox changes reach ConversionManager.
   */
  protected IPreferenceStore doGetPreferenceStore() {
    return Convert2to3Plugin.getDefault().getPreferenceStore();
  }

}
