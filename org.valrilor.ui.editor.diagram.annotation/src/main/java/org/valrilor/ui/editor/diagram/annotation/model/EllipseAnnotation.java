/*
 * Ellipse annotation that adds only a fixed icon and a hash-based display name to the shared shape
 * model.
 */
package org.valrilor.ui.editor.diagram.annotation.model;

import org.valrilor.ui.editor.diagram.annotation.AnnotationsPlugin;
import org.eclipse.swt.graphics.Image;

public class EllipseAnnotation extends Annotation {

    /**
     * Loaded once at class initialization from a path relative to the plugin class's package, and
     * shared by all instances.
     */
    public static final Image ELLIPSE_ICON = new Image(null, AnnotationsPlugin.class
	    .getResourceAsStream("icons/ellipse16.gif"));

    @Override
    public Image getIcon() {
	return ELLIPSE_ICON;
    }

    @Override
    public String toString() {
	return new StringBuilder("Ellipse ").append(this.hashCode()).toString();
    }
}
