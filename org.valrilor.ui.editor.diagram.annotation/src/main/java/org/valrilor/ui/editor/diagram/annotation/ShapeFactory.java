/*
 * Maps annotation models stored on an Acme system to the GEF edit parts and selection policies
 * that show and edit them in the diagram. getModels reads the annotation list from the system's
 * user data. getEditPart picks an edit part class for each kind of annotation. getSelectionPolicy
 * then picks a policy by the kind of edit part that was created. getDeleteCommand returns no
 * command for any model.
 */
package org.valrilor.ui.editor.diagram.annotation;

import java.util.Collections;
import java.util.List;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.annotation.model.AcmeAnnotations;
import org.valrilor.ui.editor.diagram.annotation.model.EllipseAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.NoteAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RoundedRectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.part.LabelEditPart;
import org.valrilor.ui.editor.diagram.annotation.part.LineEditPart;
import org.valrilor.ui.editor.diagram.annotation.part.NoteEditPart;
import org.valrilor.ui.editor.diagram.annotation.part.ShapeEditPart;
import org.valrilor.ui.editor.diagram.annotation.policy.LineResizePolicy;
import org.valrilor.ui.editor.diagram.annotation.policy.ShapeSelectionEditPolicy;
import org.valrilor.ui.editor.diagram.extension.IDiagramElementFactory;
import org.valrilor.ui.editor.diagram.extension.IDiagramModelExtension;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

/**
 * Creates classes for accessing and displaying the different kinds of annotations.
 */
public class ShapeFactory implements IDiagramElementFactory
{
    @Override
    @SuppressWarnings ( "unchecked" )
    public List<? extends IDiagramModelExtension> getModels ( IAcmeSystem parent )
    {
        // The annotations are stored in the system's user data under the "vis-annotations" key. If
        // some other type is stored there, this cast throws a ClassCastException.
        AcmeAnnotations annotations = (AcmeAnnotations)parent.getUserData ( "vis-annotations" );
        if ( annotations == null )
        {
            // With no stored annotations the caller gets an empty list rather than null, so it can
            // iterate without checking.
            return Collections.EMPTY_LIST;
        }
        return annotations;
    }

    @Override
    public EditPart getEditPart ( Object child )
    {
        // Ellipses, rectangles and rounded rectangles all get a ShapeEditPart, while notes, labels
        // and lines each get their own part class.
        if ( child instanceof EllipseAnnotation )
        {
            return new ShapeEditPart ();
        }
        else if ( child instanceof RectangleAnnotation )
        {
            return new ShapeEditPart ();
        }
        else if ( child instanceof RoundedRectangleAnnotation )
        {
            return new ShapeEditPart ();
        }
        else if ( child instanceof NoteAnnotation )
        {
            return new NoteEditPart ();
        }
        else if ( child instanceof LabelAnnotation )
        {
            return new LabelEditPart ();
        }
        else if ( child instanceof LineAnnotation )
        {
            return new LineEditPart ();
        }
        // Any other object, including null, matches none of the checks above and yields no edit
        // part, so callers must handle null.
        return null;
    }

    @Override
    public SelectionEditPolicy getSelectionPolicy ( Object target )
    {
        // Lines get their own resize policy, while shapes and labels use the shape selection
        // policy, which moves and resizes them. Any other part gets no selection policy.
        if ( target instanceof LineEditPart )
        {
            return new LineResizePolicy ();
        }
        if ( target instanceof ShapeEditPart )
        {
            return new ShapeSelectionEditPolicy ();
        }
        if ( target instanceof LabelEditPart )
        {
            return new ShapeSelectionEditPolicy ();
        }

        return null;
    }

    @Override
    public Command getDeleteCommand ( Object model )
    {
        // No delete command is supplied for any model, so deletion isn't provided through this
        // factory.
        return null;
    }
}
