/*
 * Builds a workbench preference page for the legend: a radio group picks its initial position and
 * three integer fields cap the legend width and the icon width and height. Field editors made in
 * createFieldEditors read and write the plugin's preference store, which doGetPreferenceStore
 * returns. setDefaults must be run on that same store so the editors have values to show and
 * restore.
 */
package org.valrilor.ui.legend.pref;

import org.valrilor.ui.legend.ValriLorLegendPlugin;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class LegendPreferences extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String PREFKEY_LAYOUT = "LegendItem.Layout";
	public static final String PREFKEY_ICONS = "LegendItem.UseLargeIcons";

	public static final String PREFKEY_MAXWIDTH = "AcmeLegend.maxWidth";
	public static final String PREFKEY_MAXITEMWIDTH = "AcmeLegend.maxItemWidth";
	public static final String PREFKEY_MAXITEMHEIGHT = "AcmeLegend.maxItemHeight";
	public static final String PREFKEY_LEGENDPOS = "AcmeLegend.legendPosition";

	public static final int LAYOUT_LEGEND = 4;
	public static final int LAYOUT_TABLE = 3;
	public static final int LAYOUT_FREEFORM = 2;
	public static final int LAYOUT_FLOW_HORIZONTAL = 1;
	public static final int LAYOUT_FLOW_VERTICAL = 0;
	public static final int LAYOUT_UNSPECIFIED = -1;

	/**
	 * These strings are the values stored under PREFKEY_LEGENDPOS, not the labels shown to the
	 * user.
	 */
	public static final String ABOVE="ABOVE";
	public static final String RIGHT="RIGHT";
	public static final String BELOW="BELOW";
	public static final String LEFT="LEFT";

	public LegendPreferences() {
		// GRID style lays the field editors out in a grid under the title "Legend".
		super("Legend", FieldEditorPreferencePage.GRID);
	}
	
	@Override
	protected void createFieldEditors() {

		// One column stacks the four radio buttons vertically, and the final true wraps them in a
		// titled group; each pair is a label followed by its stored value.
		RadioGroupFieldEditor legendPositionGroup = new RadioGroupFieldEditor(PREFKEY_LEGENDPOS,"Initial Position:", 1,new String[][] { { "Above diagram", ABOVE },
	            { "To the right of diagram", RIGHT }, { "Below diagram", BELOW }, {"To the left of diagram", LEFT } }, this.getFieldEditorParent(), true);
	    this.addField(legendPositionGroup);

		// IntegerFieldEditor marks the page invalid while the text is not a whole number.
		IntegerFieldEditor maxField = new IntegerFieldEditor(PREFKEY_MAXWIDTH, "Maximum width of the legend", getFieldEditorParent());
		addField(maxField);
		
		IntegerFieldEditor maxItemWidthField = new IntegerFieldEditor(PREFKEY_MAXITEMWIDTH, "Maximum width of icons", getFieldEditorParent());
		addField(maxItemWidthField);
		
		IntegerFieldEditor maxItemHeightField = new IntegerFieldEditor(PREFKEY_MAXITEMHEIGHT, "Maximum height of icons", getFieldEditorParent());
		addField(maxItemHeightField);

	}

	@Override
	public void init(IWorkbench workbench) {
	}
	
	@Override
	protected IPreferenceStore doGetPreferenceStore() {
		return ValriLorLegendPlugin.getDefault().getPreferenceStore();
	}

	/**
	 * setDefault leaves saved user values alone: a saved width of 300 stays 300, while Restore
	 * Defaults returns it to 500.
	 */
	public static void setDefaults(IPreferenceStore store) {
		store.setDefault(PREFKEY_LEGENDPOS, BELOW);
		store.setDefault(PREFKEY_MAXWIDTH, 500);
		store.setDefault(PREFKEY_MAXITEMWIDTH, 200);
		store.setDefault(PREFKEY_MAXITEMHEIGHT, 200);
	}

}
