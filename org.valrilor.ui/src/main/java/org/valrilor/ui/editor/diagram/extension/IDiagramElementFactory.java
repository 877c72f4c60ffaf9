package org.valrilor.ui.editor.diagram.extension;

import java.util.List;

import org.valrilor.acme.element.IAcmeSystem;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

/**
 * Contributed through the extension point org.valrilor.ui.DiagramElementFactory: adds model
 * objects of its own to system diagrams and makes their edit parts.
 */
public interface IDiagramElementFactory
{
    /**
     * Returns the objects this factory adds to the diagram of the system; never null.
     */
    List<? extends IDiagramModelExtension> getModels(IAcmeSystem system);

    /**
     * Returns the edit part for one of this factory's objects, or null for objects it does not
     * know.
     */
    EditPart getEditPart(Object model);

    /**
     * Returns the selection policy for an edit part of this factory, or null to use the default.
     */
    SelectionEditPolicy getSelectionPolicy(Object target);

    /**
     * Returns the command that deletes one of this factory's objects, or null when it cannot be
     * deleted.
     */
    Command getDeleteCommand(Object model);
}
