package org.valrilor.ui.editor.diagram.annotation.model.command;

import org.valrilor.ui.editor.diagram.annotation.model.LineBendpoint;
import org.eclipse.draw2d.Bendpoint;

/**
 * Moves the bend point at the index of a line to the location; undo puts the old one back.
 */
public class MoveLineBendpointCommand extends BendpointCommand
{
    private Bendpoint oldBendpoint;

    @Override
    public void execute()
    {
        // A new bendpoint replaces the old one instead of moving it, so the old object stays
        // unchanged for undo.
        LineBendpoint bendpoint = new LineBendpoint();
        bendpoint.setLocation(getLocation());
        oldBendpoint = getLine().getBendpoints().get(getIndex());
        getLine().setBendpoint(getIndex(), bendpoint);
    }

    @Override
    public void undo()
    {
        getLine().setBendpoint(getIndex(), oldBendpoint);
    }
}
