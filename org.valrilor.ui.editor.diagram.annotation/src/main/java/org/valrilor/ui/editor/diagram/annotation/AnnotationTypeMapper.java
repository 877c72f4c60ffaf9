package org.valrilor.ui.editor.diagram.annotation;

import org.valrilor.ui.editor.diagram.annotation.part.AnnotationEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.ui.views.properties.tabbed.AbstractTypeMapper;

/**
 * Standard extensible type mapper for the properties
 * view sheets. Maps the edit parts for AnnotationXXXX 
 * shapes to their resource classes so we can use
 * the same property page tabs for all annotation subtypes.
 * 
 *
 */
public class AnnotationTypeMapper extends AbstractTypeMapper {

    /**
     * For annotation parts this returns the model class, e.g. EllipseAnnotation, so property tabs
     * keyed on model types apply. Other objects get the default mapping.
     */
    @Override
    public Class mapType(Object object) {
        if (object instanceof AnnotationEditPart) {
            EditPart part = (EditPart) object;
            return part.getModel().getClass();
        }
        return super.mapType(object);
    }
}
