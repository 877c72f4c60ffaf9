package org.valrilor.ui.editor.diagram.policy;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.ResizeTracker;

/**
 * Resizes a port about its centre, so that it stays where it sits on its component's border. The
 * drag is measured along the port's own axes, which turn with the port's rotation.
 */
public class ResizePortTracker extends ResizeTracker
{
    private final GraphicalEditPart m_owner;

    public ResizePortTracker(GraphicalEditPart owner, int direction)
    {
        super(owner, direction);
        m_owner = owner;
    }

    /**
     * Returns the edit part being resized.
     */
    protected GraphicalEditPart getOwner()
    {
        return m_owner;
    }

    /**
     * Returns the rotation of the element, in radians.
     */
    protected double getRotation()
    {
        return VisInfoManager.getRotation((IAcmeElement) getOwner().getModel());
    }

    @Override
    protected void updateSourceRequest()
    {
        // The superclass fills in the request first, and its size and move deltas are then
        // replaced.
        super.updateSourceRequest();
        ChangeBoundsRequest request = (ChangeBoundsRequest) getSourceRequest();
        Dimension drag = getDragMoveDelta();
        double rotation = getRotation();
        // Turns the drag by the negative rotation into the element's own axes. For example, at a
        // rotation of pi/2 a drag of (10, 0) becomes dx 0, dy -10.
        double dx = drag.width * Math.cos(rotation) + drag.height * Math.sin(rotation);
        double dy = -drag.width * Math.sin(rotation) + drag.height * Math.cos(rotation);
        int direction = getResizeDirection();
        Dimension grow = new Dimension(0, 0);
        if ((direction & PositionConstants.EAST) != 0) {
            // Dragging an east or south handle outward grows by the delta. A west or north handle
            // grows by its negation.
            grow.width = (int) Math.round(dx);
        } else if ((direction & PositionConstants.WEST) != 0) {
            grow.width = (int) Math.round(-dx);
        }
        if ((direction & PositionConstants.SOUTH) != 0) {
            grow.height = (int) Math.round(dy);
        } else if ((direction & PositionConstants.NORTH) != 0) {
            grow.height = (int) Math.round(-dy);
        }
        // grow holds the growth of one side.
        setSymmetric(request, grow);
    }

    /**
     * Sets the request so that the element grows by the given amount on each side of its centre.
     */
    protected void setSymmetric(ChangeBoundsRequest request, Dimension grow)
    {
        // Both sides grow and the corner moves back by one side, so the centre stays. For example,
        // grow (5, 3) gives a size delta of (10, 6) and a move of (-5, -3).
        request.setSizeDelta(new Dimension(grow.width * 2, grow.height * 2));
        request.setMoveDelta(new Point(-grow.width, -grow.height));
    }
}
