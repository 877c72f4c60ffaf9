/*
 * Rectangle annotation that adds only a fixed icon and a hash-based display name to the shared
 * shape model.
 */
package org.valrilor.ui.editor.diagram.annotation.model;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.eclipse.swt.graphics.Image;

public class RectangleAnnotation extends Annotation {

    /**
     * Loaded once at class initialization from a path relative to the AnnotationConstants package,
     * and shared by all instances.
     */
    public static final Image RECTANGLE_ICON = new Image(null, AnnotationConstants.class
	    .getResourceAsStream("icons/rectangle16.gif"));

    @Override
    public Image getIcon() {
	return RECTANGLE_ICON;
    }

    @Override
    public String toString() {
	return new StringBuilder("Rectangle ").append(this.hashCode()).toString();
    }
}
