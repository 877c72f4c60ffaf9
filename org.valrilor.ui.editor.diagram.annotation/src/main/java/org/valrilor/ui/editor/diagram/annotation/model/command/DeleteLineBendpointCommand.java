package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.eclipse.draw2d.Bendpoint;

/**
 * Removes the bend point at the index of a line; undo inserts it again at the same index.
 */
public class DeleteLineBendpointCommand extends BendpointCommand
{
    private Bendpoint oldBendpoint;

    @Override
    public void execute()
    {
        // Kept before removal so that undo puts the same bendpoint object back at the same index.
        oldBendpoint = getLine().getBendpoints().get(getIndex());
        getLine().removeBendpoint(getIndex());
    }

    @Override
    public void undo()
    {
        getLine().insertBendpoint(getIndex(), oldBendpoint);
    }
}
