/*
 * Deletes an annotation. When the host's parent edit part is a SystemEditPart and its model is an
 * AnnotationElement, deletion becomes an AnnotationDeleteCommand on that parent; otherwise the
 * ComponentEditPolicy default is used.
 */
package org.valrilor.ui.editor.diagram.annotation.policy;

import org.valrilor.ui.editor.diagram.annotation.model.AnnotationElement;
import org.valrilor.ui.editor.diagram.annotation.model.command.AnnotationDeleteCommand;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;
import org.eclipse.gef.requests.GroupRequest;

public class ShapeComponentEditPolicy extends ComponentEditPolicy
{
    @Override
    protected Command createDeleteCommand(GroupRequest deleteRequest)
    {
    	Object parent = getHost().getParent();
    	Object child = getHost().getModel();
        // Both checks must hold; an annotation under any other parent falls back to the default.
        if (parent instanceof SystemEditPart && child instanceof AnnotationElement) {
            return new AnnotationDeleteCommand((SystemEditPart) parent,
                                               (AnnotationElement) child);
        }
        return super.createDeleteCommand(deleteRequest);
    }
}
