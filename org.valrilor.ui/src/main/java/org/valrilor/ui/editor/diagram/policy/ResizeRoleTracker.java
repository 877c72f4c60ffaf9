package org.valrilor.ui.editor.diagram.policy;

import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Resizes the decoration of a role, measured along the decoration's axes, which turn with the
 * role's line. A role always keeps its centre: the request carries the growth of one side, which
 * the layout policy applies to both.
 */
public class ResizeRoleTracker extends ResizePortTracker
{
    public ResizeRoleTracker(RoleEditPart owner, int direction)
    {
        super(owner, direction);
    }

    @Override
    protected double getRotation()
    {
        // Uses the decoration's own rotation, which follows the role's line, not a stored rotation
        // of the element.
        return ((RoleFigure) getOwner().getFigure()).getDecoration().getRotation();
    }

    @Override
    protected void setSymmetric(ChangeBoundsRequest request, Dimension grow)
    {
        // The growth of one side is passed on as is, with no move. The layout policy doubles it
        // for roles.
        request.setSizeDelta(grow);
        request.setMoveDelta(new Point(0, 0));
    }
}
