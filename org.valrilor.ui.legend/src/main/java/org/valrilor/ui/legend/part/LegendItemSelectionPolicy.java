package org.valrilor.ui.legend.part;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.MoveHandleLocator;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;

/**
 * A selection-based edit policy for legend items.
 * This provides a simplified move (ie no resize) handles
 * that constrains an items movement vertically in the legend
 * diagram.
 *
 */
public class LegendItemSelectionPolicy extends NonResizableEditPolicy implements EditPolicy
{
    /**
     * A move handle that constrains an item to move vertically.
     *
     */
    private class LegendItemMoveHandle extends AbstractHandle
    {
        /**
         * Creates an instance of LegendItemMoveHandle.
         *
         * @param owner the owning edit part.
         */
        public LegendItemMoveHandle(GraphicalEditPart owner)
        {
            // Only move handles are given, no resize handles; the cursor shows that movement is
            // vertical only.
            super();

            setOwner(owner);
            setLocator(new MoveHandleLocator(owner.getFigure()));
            setCursor(Cursors.getDirectionalCursor(PositionConstants.NORTH_SOUTH));
            setOpaque(false);
            setBorder(new LineBorder(1));
        }

        /*
         * (non-Javadoc)
         * @see org.eclipse.gef.handles.AbstractHandle#createDragTracker()
         */

        @Override
        protected DragTracker createDragTracker()
        {
            DragEditPartsTracker tracker = new DragEditPartsTracker(getOwner())
            {
                /*
                 * (non-Javadoc)
                 * @see org.eclipse.gef.tools.DragEditPartsTracker#updateTargetRequest()
                 */
                @Override
                protected void updateTargetRequest() {
                    // The x part of the move is cleared after each update, so the request only
                    // moves items up or down. For example, a drag by (30, 12) becomes (0, 12).
                    super.updateTargetRequest();

                    // Erase any move in the x direction
                    ChangeBoundsRequest request = (ChangeBoundsRequest)getTargetRequest();
                    request.setMoveDelta(new Point(0, request.getMoveDelta().y));
                }
            };
            return tracker;
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.SelectionHandlesEditPolicy#createSelectionHandles()
     */

    @Override
    protected List createSelectionHandles()
    {
        List ret = new ArrayList();

        LegendItemMoveHandle handle = new LegendItemMoveHandle((GraphicalEditPart)getHost());
        // The drag tracker is set directly so this handle uses the vertical-only tracker.
        handle.setDragTracker(handle.createDragTracker());
        ret.add(handle);

        return ret;
    }

}
