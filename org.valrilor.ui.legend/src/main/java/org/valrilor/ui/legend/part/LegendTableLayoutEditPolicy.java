package org.valrilor.ui.legend.part;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.legend.action.ItemCommandFactory;
import org.valrilor.ui.legend.command.ReorderLegendItemCommand;
import org.valrilor.ui.legend.command.SetSeparatorConstraintCommand;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.AcmeLegendItemIcon;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.DropRequest;

/**
 * Layout edit policy for a legend that uses a table-based (row/column) layout.
 * 
 */
public class LegendTableLayoutEditPolicy extends XYLayoutEditPolicy
{
    /** feedback for drag operations that display the icon target location */
    private Polyline m_insertionLine;

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getCreateCommand(org.eclipse.gef.requests.CreateRequest)
     */
    @Override
    protected Command getCreateCommand( CreateRequest request )
    {
        // No location is passed here, unlike the XY policy, which passes the top-left of the
        // constraint.
        return ItemCommandFactory.getCreateCommand( request, getHost(), null );
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getDeleteDependantCommand(org.eclipse.gef.Request)
     */
    @Override
    protected Command getDeleteDependantCommand( Request request )
    {
        // Deleting a child produces no command from this policy.
        return null;
    }

    /**
     * Implementation of the get command method.
     * 
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#getCommand(org.eclipse.gef.Request)
     */
    @Override
    public Command getCommand( Request request )
    {
        return super.getCommand( request );
    }

    /**
     * Implementation of create change command.
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#createChangeConstraintCommand(org.eclipse.gef.requests.ChangeBoundsRequest,
     *      org.eclipse.gef.EditPart, java.lang.Object)
     */
    @Override
    protected Command createChangeConstraintCommand( ChangeBoundsRequest request, EditPart child, Object constraint )
    {
        // Only icon and description parts are reordered. Every other child falls through to the
        // superclass handling.
        if (child instanceof LegendItemDescriptionEditPart || child instanceof LegendItemIconEditPart)
        {
            
            // Extract data from getExtendedData properties.
            // We rely on the information that showLayoutTargetFeedback put in these variables
            // to get the intended insertion info.
            Object insertionIndex = request.getExtendedData().get( "insertionIndex" );
            if (insertionIndex == null || ((Integer) insertionIndex).intValue() == -1)
            {
                    return null;
            }
            int i = (Integer) insertionIndex;
            // This is the model of the icon at "insertionIndex". showLayoutTargetFeedback stores
            // it, so feedback must have run for this request before the command is built.
            AcmeLegendItemIcon relativeTo = (AcmeLegendItemIcon) request.getExtendedData().get( "item" );
            boolean before = (Boolean) request.getExtendedData().get( "before" );

            // A drop below the target, where the target part is the dragged part itself, would
            // leave the order unchanged, so no command is returned.
            if (before == false && child.getParent().getChildren().get( i ) == child)
            {
                    return null;
            }

            ReorderLegendItemCommand reorder = new ReorderLegendItemCommand( 
                                                    (AcmeLegend) getHost().getModel(),
                                                    relativeTo ); 
            reorder.setBefore( before );

            // A reorder carries either a description or an icon, matching the kind of the dragged
            // part.
            if(child instanceof LegendItemDescriptionEditPart)
            {
                LegendItemDescriptionEditPart item = (LegendItemDescriptionEditPart) child;
                AcmeLegendItemDescription desc = (AcmeLegendItemDescription) item.getModel();
                reorder.setDescription( desc );
            }
            else if (child instanceof LegendItemIconEditPart)
            {
                LegendItemIconEditPart item = (LegendItemIconEditPart) child;
                AcmeLegendItemIcon icon = (AcmeLegendItemIcon) item.getModel();
                reorder.setIcon( icon );
            }
            
            return reorder;
            
        }
        else
            return super.createChangeConstraintCommand( request, child, constraint );
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#createChangeConstraintCommand(org.eclipse.gef.EditPart, java.lang.Object)
     */
    @Override
    protected Command createChangeConstraintCommand( EditPart child, Object constraint )
    {
        // child is a ColumnSeparatorEditPart
        if (child instanceof ColumnSeparatorEditPart)
        {
            // Only the x of the constraint is used. The separator handle zeroes the vertical move
            // delta, so y carries nothing.
            ColumnSeparatorEditPart sepPart = (ColumnSeparatorEditPart) child;
            SetSeparatorConstraintCommand locationCommand = new SetSeparatorConstraintCommand(
                    sepPart,
                    (LegendEditPart) getHost(),
                    ((Rectangle)constraint).getLocation().x );
            return locationCommand;
        }

        // Children other than separators get no command on a plain constraint change.
        return null;
    }

    /* (non-Javadoc)
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#getCurrentConstraintFor(org.eclipse.gef.GraphicalEditPart)
     */
    @Override
    protected Rectangle getCurrentConstraintFor( GraphicalEditPart child )
    {
        // The fallback covers children with no registered constraint, such as under a non-XY
        // layout. A new Rectangle is built so the figure's own bounds are never handed out.
        Rectangle rect = super.getCurrentConstraintFor( child );

        if (rect != null)
            return rect;
        else
            return new Rectangle( child.getFigure().getBounds() );
    }

    /**
     * 
     * @see org.eclipse.gef.editpolicies.XYLayoutEditPolicy#getLayoutOrigin()
     */
    @Override
    protected Point getLayoutOrigin()
    {
        // Without an XYLayout, the origin is the location of the content pane's client area.
        if( getLayoutContainer().getLayoutManager() instanceof XYLayout ) {
            return super.getLayoutOrigin();
        } else {
            // The cast requires the host to be a LegendEditPart.
            return ((LegendEditPart) getHost()).getContentPane().getClientArea().getLocation();
        }
    }

    // for showing accurate feedback for drop
    /**
     * Implementation of show layout target feedback.
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#showLayoutTargetFeedback(org.eclipse.gef.Request)
     */
    @Override
    protected void showLayoutTargetFeedback( Request request )
    {

        // Draw feedback for move and create child requests.
        // Draw only if item is a legend entry (icon or description).
        if( ("move".equals( request.getType() ) || "create child".equals( request.getType() )) && getItemPartKind(request) != null )
        {
            // With no children there is nothing to point at, and the previous feedback line stays
            // where it was.
            if (getHost().getChildren().size() == 0)
                return;

            Polyline fb = getLineFeedback();
            int index = getFeedbackIndexFor( request );

            Rectangle r = null;
            boolean before = true;

            // The index is stored before the -1 check, so the extended data always holds the
            // latest lookup, including -1.
            request.getExtendedData().put( "insertionIndex", new Integer( index ) );

            // No target item was found.
            if( index == -1 )
                return;


            // The index is an icon index. The row box is the icon united with the description that
            // follows it.
            r = getCombinedLegendItemBounds( index );
            Point p = ((DropRequest) request).getLocation();

            // Record whether the drop is before or after the target item.
            // The flag is strictly vertical.
            // createChangeConstraintCommand makes the final interpretation.
            if( p.y <= r.y + r.height / 2 )
            {
                before = true;
                request.getExtendedData().put( "before", Boolean.TRUE );
            }
            else
            {
                before = false;
                request.getExtendedData().put( "before", Boolean.FALSE );
            }

            GraphicalEditPart gep = (GraphicalEditPart) getHost().getChildren().get( index );
            // The child at an icon index is expected to have an AcmeLegendItemIcon model, because
            // getFeedbackIndexFor returns icon indices.
            AcmeLegendItemIcon iconItem = (AcmeLegendItemIcon) gep.getModel();

            request.getExtendedData().put( "item", iconItem );

            // Integer.MIN_VALUE is a sentinel meaning no line height has been chosen yet.
            int y = Integer.MIN_VALUE;

            if( before )
            {
                // If this is a row lower than the first, we can point below the previous
                // row pretty cleanly.
                if( index > 0 )
                {
                    Rectangle boundsOfBefore = getCombinedLegendItemBounds( index - 2 );

                    // If boundsOfBefore.bottom > r.bottom, the previous item is not
                    // above this one, so use a location just above this row instead
                    int topOfBefore = boundsOfBefore.bottom();
                    if( topOfBefore > r.bottom() )
                    {
                        // With the +4 shift applied later, the line lands 4 px above the row top.
                        // For example, r.y = 50 gives y = 42, and the line is drawn at 46.
                        topOfBefore = r.y - 8;
                    }

                    y = topOfBefore;
                }

                // If we don't have anything to base a good location off of, we are at
                // the top row.  The location of our line point then is r.y - 5, but
                // limited to above the top of the legend rectangle.  We can calculate
                // the top point of the legend rectangle by getAbsoluteBoundsOf( (GraphicalEditPart) getHost() )
                if( y == Integer.MIN_VALUE )
                {
                    Rectangle parentBox = getAbsoluteBoundsOf( (GraphicalEditPart) getHost() );
                    // Example: parent.y = 100 and r.y = 103 give y = 98, which is above the
                    // legend. y then becomes 100 + (103 - 100) / 2 = 101, and the line is drawn at
                    // 105.
                    y = r.y - 5;

                    if( y < parentBox.y )
                        y = parentBox.y + (r.y - parentBox.y) / 2;
                }
            }
            else // Below
            {
                // Unless this is the first item, the line goes at the bottom of
                // this row.
                if( index > 0 )
                    y = r.bottom();

                // If we don't have anything to base a good location off of, we are at
                // the top row.  The location of our line point then is r.y - 5, but
                // limited to above the top of the legend rectangle.  We can calculate
                // the top point of the legend rectangle by getAbsoluteBoundsOf( (GraphicalEditPart) getHost() )
                if( y == Integer.MIN_VALUE )
                {
                    Rectangle parentBox = getAbsoluteBoundsOf( (GraphicalEditPart) getHost() );
                    y = r.y - 5;

                    if( y < parentBox.y )
                        y = parentBox.y + (r.y - parentBox.y) / 2;
                }
            }
            
            // The line spans the width of 'r' at height 'y'.

            Point p1 = new Point( r.x, y + 4 );
            // The points are computed in absolute coordinates. They must be converted into the
            // polyline's own coordinate space, or the line drifts under zoom or scrolling.
            fb.translateToRelative( p1 );

            Point p2 = new Point( r.x + r.width, y + 4);
            fb.translateToRelative( p2 );

            // setPoint replaces existing entries 0 and 1. getLineFeedback seeds exactly two points
            // so these indices exist.
            fb.setPoint( p1, 0 );
            fb.setPoint( p2, 1 );
            
        }
    }

    /**
     * index must be an icon index whose description sits at index + 1; children are expected to
     * alternate icon, description. The rectangle returned is a copy, so the union does not alter
     * any figure.
     */
    private Rectangle getCombinedLegendItemBounds( int index )
    {
        GraphicalEditPart ep = (GraphicalEditPart) getHost().getChildren().get( index );

        Rectangle r = getAbsoluteBoundsOf(ep);
        r.union( getAbsoluteBoundsOf( (GraphicalEditPart) getHost().getChildren().get( index + 1 ) ) );

        return r;
    }
    
    /**
     * Erase any target feedback drawn. In this case, the
     * line indicating the correct feedback location.
     * 
     * @see org.eclipse.gef.editpolicies.LayoutEditPolicy#eraseLayoutTargetFeedback(org.eclipse.gef.Request)
     */
    @Override
    protected void eraseLayoutTargetFeedback( Request request )
    {
        if( m_insertionLine != null )
        {
            // The field is cleared so the next drag creates a fresh line and adds it to the
            // feedback layer again.
            removeFeedback( m_insertionLine );
            m_insertionLine = null;
        }
    }

    
    /**
     * Get the index for the feedback that will show drag point.
     * 
     * @param request A request of type CreateRequest, ChangeBoundsRequest or DropRequest
     * @return index of the item the pointer is over/near, or -1 if not over something.
     */
    protected int getFeedbackIndexFor( Request request )
    {
        // The caller must have checked that getItemPartKind is non-null. It is dereferenced below
        // without a check.
        List children = getHost().getChildren();
        if( children.isEmpty() )
            return -1;

        DropRequest dr = (DropRequest) request;
        Point p = dr.getLocation();

        // Bottom of the rows examined so far.
        int rowBottom = Integer.MIN_VALUE;
        int candidate = -1;
        
        // Descriptions follow their icon, so their icon index is one lower.
        boolean isIcon = true;
        if( getItemPartKind( request ).equals(LegendItemDescriptionEditPart.class) )
            isIcon = false;

        // Get children of the same kind as part of this change bounds
        // request.
        List<AbstractLegendEditPart> childrenByCategory = getChildrenOfSameKind( request, children );

        for( AbstractLegendEditPart child : childrenByCategory )
        {
            // Description indices are shifted down by one, so the result is always the icon index
            // of an icon/description pair.
            int iconIdx = children.indexOf( child );
            if( !isIcon )
                iconIdx--;

            // Get both bounds of LegendItemIconEditPart and
            // LegendItemDescriptionEditPart.
            Rectangle iRect = getAbsoluteBoundsOf( child );
            Rectangle dRect = getAbsoluteBoundsOf( (GraphicalEditPart) children.get( iconIdx + 1 ) );

            iRect.union( dRect );

            // A new row starts here. If the pointer was within the previous row,
            // the candidate from that row (or this item) is the result.
            if( iRect.y > rowBottom )
            {
                if( p.y <= rowBottom )
                {
                    // If the pointer was right of every item in the previous row, the first item
                    // of this row is returned. Example: row 1 spans y 0..20, the pointer is at
                    // (500, 10), and the next item's top is at 30, so that item is the result.
                    if( candidate == -1 )
                        candidate = iconIdx;

                    return candidate;
                }
                else
                    candidate = -1;
            }
            rowBottom = Math.max( rowBottom, iRect.bottom() );

            // Now find if the mouse pointer is left of the x midpoint of
            // this item.
            if( candidate == -1 )
            {
                // The candidate is the first item in the row whose horizontal midpoint is at or
                // right of the pointer.
                if( p.x <= ((iRect.x + iRect.width / 2)) )
                {
                    candidate = iconIdx;
                }
            }

            if( candidate != -1 )
            {
                if( p.y <= rowBottom )
                {
                    return candidate;
                }
            }
        }

        // When the pointer is below all rows, this is the last row's candidate, possibly -1.
        return candidate;
    }
    
    /**
     * Gets The absolute bounds of a GraphicalEditPart.
     * 
     * @param gep
     *            The GraphicalEditPart
     * 
     * @return The absolute bounds of a GraphicalEditPart
     */
    private Rectangle getAbsoluteBoundsOf( GraphicalEditPart gep )
    {
        // The copy is required because translateToAbsolute changes its argument in place. Without
        // it the figure's own bounds would be rewritten.
        Rectangle iRect = gep.getFigure().getBounds().getCopy();
        gep.getFigure().translateToAbsolute( iRect );
        return iRect;
    }
    
    
    /**
     * Retrieve the children of the same type as req.
     * 
     * @param req
     *            The Request
     * @param editparts
     *            List of EditParts from which to extract the ones that are of the same type a the Request.
     * 
     * @return List of children of the same type as req
     */
    private List<AbstractLegendEditPart> getChildrenOfSameKind( Request req , List editparts )
    {
        // From the request, we acquire the class of the moved/created part.
        Class c = getItemPartKind( req );
        // We use this type to glean the children of that same category out
        List<AbstractLegendEditPart> parts = new ArrayList<AbstractLegendEditPart>();
        // Lets add the children of the same category to our pool.
        for( Object p : editparts )
        {
            // Ensure that the parts are only icons or description but never icons and descriptions together.
            if( p.getClass().equals(c))
            {
            parts.add( (AbstractLegendEditPart) p );
            }
        }

        return parts;
    }
    
    /**
     * Determine what kind of items are being manipulated.
     * 
     * @param request
     *      The request.
     *      
     * @return LegendItemIconEditPart if request contains all icons, LegendItemDescriptionEditPart if request contains all descriptions, null otherwise.
     */
    private Class getItemPartKind( Request request )
    {
        Class c = null;

        // Only a ChangeBoundsRequest can yield a non-null kind. Any other request type, including
        // a create request, yields null.
        if( request instanceof ChangeBoundsRequest )
        {
            ChangeBoundsRequest cbr = (ChangeBoundsRequest) request;
            List editParts = cbr.getEditParts();

            c = editParts.get( 0 ).getClass();

            // All parts must share one exact class, either icon or description. A mixed selection
            // or any other class gives null.
            if ( c.equals(LegendItemIconEditPart.class) || c.equals( LegendItemDescriptionEditPart.class )  )
            {
                for( int i = 1; i < editParts.size(); i++ )
                {
                    if( !((editParts.get( i )).getClass()).equals( c ) )
                    {
                        c = null;
                        break;
                    }
                }
            }
            else
            {
                c = null;
            }
        }
        return c;
    }

    protected Polyline getLineFeedback()
    {
        if( m_insertionLine == null )
        {
            m_insertionLine = new Polyline();
            m_insertionLine.setLineWidth( 2 );

            // These are two placeholder points, replaced by setPoint in showLayoutTargetFeedback.
            m_insertionLine.addPoint( new Point( 0, 0 ) );
            m_insertionLine.addPoint( new Point( 0, 10 ) );
            addFeedback( m_insertionLine );
        }

        return m_insertionLine;
    }

    /**
     * Create a child edit policy for children of this EditPart.
     * 
     * @param child
     *            The child EditPart.
     * @return The child EditPolicy, or null.
     */
    @Override
    protected EditPolicy createChildEditPolicy( EditPart child )
    {
        if (child instanceof LegendItemDescriptionEditPart ||
            child instanceof LegendItemIconEditPart)
        {
            return new LegendItemSelectionPolicy();
        }
        else if( child instanceof ColumnSeparatorEditPart )
        {
            return new SeparatorSelectionEditPolicy();
        }
        else
        {
            return null;
        }
    }

}
