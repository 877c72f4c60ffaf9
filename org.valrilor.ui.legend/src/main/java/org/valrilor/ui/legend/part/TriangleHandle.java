package org.valrilor.ui.legend.part;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.RelativeHandleLocator;
import org.eclipse.gef.tools.ResizeTracker;
import org.eclipse.swt.graphics.Color;

/**
 * A triangular figure used to show resize handles around objects.
 * Usually, one of these will be on each side of a figure's bounds.
 * @see org.eclipse.gef.handles.AbstractHandle
 * 
 */
public class TriangleHandle extends AbstractHandle
{
    /** the default handle size */
    protected static final int DEFAULT_HANDLE_SIZE = 10;
    /** the direction of this handle's cursor */
    private int m_cursorDirection = 0;
    /** the points at which the triangle should be drawn */
    private PointList m_points;

    /**
     * Creates a new Handle with a resize cursor and default dimensions. 
     */
    public TriangleHandle()
    {
        // No direction is set, so m_cursorDirection stays 0 and getTrianglePoints adds no points.
        init();
    }

    /**
     * Creates a new Handle with the given locator and a default resize cursor.
     * @param owner the owner for which this is a resize handle
     * @param loc the locator used for this handle
     */
    public TriangleHandle(GraphicalEditPart owner, Locator loc) {
        super(owner, loc);
        init();
    }

    /**
     * Creates a new Handle with the indicated owner and direction. 
     * 
     * @param owner
     *      owner for which this is a resize handle
     * @param direction
     *      the direction of the cursor on this handle, in relation to its
     *      owner, specified using {@link org.eclipse.draw2d.PositionConstants}
     */
    public TriangleHandle( GraphicalEditPart owner, int direction )
    {
        // init must run before the locator and cursor are set, and m_cursorDirection must be set
        // before the first paint, because the triangle shape is read from it then.
        init();
        setOwner( owner );

        setLocator( new RelativeHandleLocator( owner.getFigure(), direction ) );

        // The same direction picks both the cursor and the triangle orientation, and later the
        // resize direction.
        setCursor( Cursors.getDirectionalCursor( direction ) );
        m_cursorDirection = direction;
    }
    /**
     * Returns the color used to paint this handle's border.  This varies
     * depending on whether or not the handle is primary.
     * @return   the border color
     */
    protected Color getBorderColor() {
        return isPrimary() ? ColorConstants.lightBlue
                : ColorConstants.blue;
    }
    /**
     * Returns the color used to paint this handle's fill.  This varies
     * depending on whether or not the handle is primary.
     * @return   the fill color
     */
    protected Color getFillColor() {
        return isPrimary() ? ColorConstants.white
                : ColorConstants.lightBlue;
    }
    /**
     * Initializes this Handle.
     */
    protected void init() {
        setPreferredSize(new Dimension(DEFAULT_HANDLE_SIZE,
                DEFAULT_HANDLE_SIZE));
    }
    /**
     * Returns <code>true</code> if this is the primary selection in a group.
     * @return     <code>true</code> if this is the primary selection in a group
     */
    protected boolean isPrimary() {
        // Only the primary selection counts. Any other selected state gives the secondary colours.
        if (getOwner().getSelected() == EditPart.SELECTED_PRIMARY)
            return true;
        return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.draw2d.Figure#paintFigure(org.eclipse.draw2d.Graphics)
     */
    @Override
    public void paintFigure(Graphics g) {
        Rectangle r = getBounds();
        // r is the live bounds object, not a copy. The finally block restores it, and the first
        // getTrianglePoints call sees the shrunk bounds. Example: a 10x10 handle at (0,0) is
        // treated as (1,1,8,8), so a NORTH triangle gets points (1,9), (9,9) and (5,1).
        r.shrink(1, 1);
        try {
            m_points = null;
            g.setBackgroundColor(getFillColor());
            g.fillPolygon( getTrianglePoints() );
            g.setForegroundColor(getBorderColor());
            g.drawPolygon( getTrianglePoints() );
        } finally {
            r.expand(1, 1);
        }
    }

    /**
     * Creates the triangle points and stores them.
     */
    private PointList getTrianglePoints()
    {
        // The points are computed from the bounds at each paint, and reused for the fill and the
        // border of that paint.
        if( m_points == null )
        {
            m_points = new PointList();
            Rectangle r = getBounds().getCopy();

            switch( m_cursorDirection )
            {
                case PositionConstants.NORTH :
                    m_points.addPoint( r.x, r.y + r.height );
                    m_points.addPoint( r.x + r.width, r.y + r.height );
                    m_points.addPoint( r.x + r.width/2, r.y );
                    break;
                case PositionConstants.SOUTH :
                    m_points.addPoint( r.x, r.y );
                    m_points.addPoint( r.x + r.width, r.y );
                    m_points.addPoint( r.x + r.width/2, r.y + r.height );
                    break;
                case PositionConstants.WEST :
                    m_points.addPoint( r.x, r.y );
                    m_points.addPoint( r.x, r.y + r.height );
                    m_points.addPoint( r.x + r.width, r.y + r.height/2 );
                    break;
                case PositionConstants.EAST :
                    m_points.addPoint( r.x + r.width, r.y );
                    m_points.addPoint( r.x + r.width, r.y + r.height );
                    m_points.addPoint( r.x, r.y + r.height/2 );
                    break;
                // Directions other than the four compass points leave the list empty, so nothing
                // is drawn.
                default :
                    break;
            }
        }
        return m_points;
    }

    /**
     * Creates a {@link ResizeTracker} to do handle-based resizing.
     */
    @Override
    protected DragTracker createDragTracker()
    {
        // The resize direction is the one given at construction. It is 0 for the constructors
        // without a direction.
        return new ResizeTracker( getOwner(), m_cursorDirection );
    }
}
