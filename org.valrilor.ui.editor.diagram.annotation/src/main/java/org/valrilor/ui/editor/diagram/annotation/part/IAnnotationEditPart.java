package org.valrilor.ui.editor.diagram.annotation.part;

/**
 * An {@link EditPart} that represents a component of an annotation in the
 * Acme model.
 * 
 */
public interface IAnnotationEditPart {

}
