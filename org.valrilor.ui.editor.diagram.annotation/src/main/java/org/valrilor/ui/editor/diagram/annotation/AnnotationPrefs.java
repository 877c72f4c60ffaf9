/*
 * Preference page with one checkbox that stores whether diagram annotations are enabled, kept in
 * AnnotationsPlugin's preference store.
 */
package org.valrilor.ui.editor.diagram.annotation;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * This page adds a simple switch to enable or disable
 * annotations.
 * 
 */
public class AnnotationPrefs extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private BooleanFieldEditor _annotationsEnabled;
	
	/**
	 * Key shared by this page, setDefaults and AnnotationPaletteExtender.isApplicable; renaming it
	 * leaves values saved under the old key unread.
	 */
	public static String ENABLE_ANNOTATIONS_PREF = "EnableAnnotations";
	
	public AnnotationPrefs() {
		super(FieldEditorPreferencePage.FLAT);
		setTitle("Diagram Annotation Preferences");
	}
	
	@Override
	protected void createFieldEditors() {
		_annotationsEnabled = new BooleanFieldEditor(ENABLE_ANNOTATIONS_PREF,
				"Enable annotations in diagrams",
				getFieldEditorParent());
		addField(_annotationsEnabled);

	}

	public void init(IWorkbench workbench) {	}
	
	/**
	 * Points the field editor at the plugin's own store, the same store that isApplicable queries.
	 */
	protected IPreferenceStore doGetPreferenceStore() {
		return AnnotationsPlugin.getDefault().getPreferenceStore();
	}
	
	public static void setDefaults(IPreferenceStore store) {
		store.setDefault(ENABLE_ANNOTATIONS_PREF, true);
	}

}
