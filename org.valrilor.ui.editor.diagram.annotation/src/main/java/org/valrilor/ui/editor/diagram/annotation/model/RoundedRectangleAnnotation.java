/*
 * Rounded rectangle annotation that adds only a fixed icon and a hash-based display name to the
 * shared shape model.
 */
package org.valrilor.ui.editor.diagram.annotation.model;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.eclipse.swt.graphics.Image;

public class RoundedRectangleAnnotation extends Annotation {

    /**
     * Loaded once at class initialization from a path relative to the AnnotationConstants package,
     * and shared by every instance of this class.
     */
    public static final Image ROUNDED_RECTANGLE_ICON = new Image(null, AnnotationConstants.class
	    .getResourceAsStream("icons/rounded_rectangle16.gif"));

    @Override
    public Image getIcon() {
	return ROUNDED_RECTANGLE_ICON;
    }

    @Override
    public String toString() {
	return new StringBuilder("RoundedRectangle ").append(this.hashCode()).toString();
    }
}
