/*
 * Checks that cell editor text parses as a decimal int, and hands out one lazily created shared
 * instance.
 */
package org.valrilor.ui.editor.diagram.annotation.model;

import org.eclipse.jface.viewers.ICellEditorValidator;

public class AnnotationNumberCellEditorValidator implements ICellEditorValidator {

    private static AnnotationNumberCellEditorValidator instance;

    public static AnnotationNumberCellEditorValidator instance() {
	if (instance == null) {
	    instance = new AnnotationNumberCellEditorValidator();
	    return instance;
	}
	return instance;
    }

    @Override
    public String isValid(Object value) {
	try {
	    // A null value also ends in NumberFormatException and is rejected; a non-String value
	    // throws ClassCastException instead.
	    new Integer((String) value);
	} catch (NumberFormatException e) {
	    return "Not a valid number";
	}
	// A null result tells JFace the value is valid.
	return null;
    }
}
