/*
 * Gives a selected column separator one custom handle in place of the usual selection handles. The
 * handle paints a vertical line with two opposed triangles and shows an east directional cursor.
 * It drags its owner through a tracker that zeroes the vertical part of every move, so the
 * change-bounds request only ever shifts the separator sideways. In this legend's table layout
 * policy, only the x of the new constraint reaches the separator command.
 */
package org.valrilor.ui.legend.part;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.MoveHandleLocator;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.DragEditPartsTracker;

public class SeparatorSelectionEditPolicy extends NonResizableEditPolicy
{
    private class SeparatorMoveHandle extends AbstractHandle
    {
        public SeparatorMoveHandle( GraphicalEditPart owner )
        {
            super();
            setOwner( owner );
            setLocator( new MoveHandleLocator( owner.getFigure() ) );
            setCursor( Cursors.getDirectionalCursor( PositionConstants.EAST ) );
        }

        @Override
        public void paintFigure( Graphics g )
        {
            Rectangle r = getBounds();
            g.setBackgroundColor( ColorConstants.white );
            g.setForegroundColor( ColorConstants.lightBlue );

            // line
            g.drawLine( r.x + r.width/2, r.y, r.x + r.width/2, r.y + r.height );

            // left-pointing triangle
            PointList leftTriangle = new PointList();
            // With bounds (0,0,10,40) this gives (9,10),(9,20),(0,15): a left-pointing triangle
            // just above the vertical middle, with its tip on the left edge; the width - 1 keeps
            // the points inside the bounds.
            leftTriangle.addPoint( r.x + r.width - 1, r.y + r.height/2 - 10 );
            leftTriangle.addPoint( r.x + r.width - 1, r.y + r.height/2);
            leftTriangle.addPoint( r.x, r.y + r.height/2 - 5 );

            PointList rightTriangle = new PointList();
            // Mirrors the left triangle below the middle: the same bounds give
            // (0,20),(0,30),(9,25), with the tip on the right edge.
            rightTriangle.addPoint( r.x, r.y + r.height/2 );
            rightTriangle.addPoint( r.x, r.y + r.height/2 + 10);
            rightTriangle.addPoint( r.x + r.width - 1, r.y + r.height/2 + 5 );
            // Filling before outlining keeps the light blue border drawn on top of the white fill.
            g.fillPolygon( leftTriangle );
            g.fillPolygon( rightTriangle );

            g.drawPolygon( leftTriangle );
            g.drawPolygon( rightTriangle );
        }

        @Override
        protected DragTracker createDragTracker()
        {
            return new DragEditPartsTracker(getOwner())
            {
                /**
                 * The only reason to override this method is to set the y component of the moveDelta to be 0.
                 * This way, the part will only move horizontally.
                 * 
                 * @see org.eclipse.gef.tools.TargetingTool#updateTargetRequest()
                 */
                @Override
                protected void updateTargetRequest()
                {
                    super.updateTargetRequest();
                    ChangeBoundsRequest request = (ChangeBoundsRequest) getTargetRequest();
                    // This must run after super, which rebuilds the request from the pointer; a
                    // drag of (12,7) becomes a move delta of (12,0).
                    request.setMoveDelta( new Point(request.getMoveDelta().x, 0) );
                }
            };
        }
        
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.gef.editpolicies.NonResizableEditPolicy#createSelectionHandles()
     */
    @SuppressWarnings( "unchecked" )
    @Override
    protected List createSelectionHandles()
    {
        // Only this one handle is returned, so the separator shows no other selection handles.
        List<SeparatorMoveHandle> ret = new ArrayList<SeparatorMoveHandle>();
        SeparatorMoveHandle handle;

        handle = new SeparatorMoveHandle((GraphicalEditPart)getHost());
        handle.setDragTracker( handle.createDragTracker() );

        ret.add( handle );
        return ret;
    }

}
