package org.valrilor.ui.editor.diagram.command;

import org.valrilor.acme.element.IAcmeElement;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Stands in for the deletion of an element that the element inherits from its types: running it
 * tells the user that the element cannot be deleted, and changes nothing.
 */
public class UndeletableFeedbackCommand extends Command
{
    /**
     * The edit part whose model the user tried to delete.
     */
    private final EditPart m_part;

    public UndeletableFeedbackCommand(EditPart part)
    {
        super("Delete");
        m_part = part;
    }

    @Override
    public void execute()
    {
        Object model = m_part.getModel();
        // Elements are named by their name; any other model is named by its string form.
        String name = model instanceof IAcmeElement ? ((IAcmeElement) model).getName() : String.valueOf(model);
        // Only shows a message; execute changes no model and records nothing.
        MessageDialog.openInformation(Display.getDefault().getActiveShell(), "Delete",
                name + " is inherited from a type and cannot be deleted.");
    }

    /**
     * Undoing it changes nothing; it stays undoable so that the refused deletion, on the command
     * stack, does not stop the undoing of earlier edits.
     */
    @Override
    public boolean canUndo()
    {
        return true;
    }
}
