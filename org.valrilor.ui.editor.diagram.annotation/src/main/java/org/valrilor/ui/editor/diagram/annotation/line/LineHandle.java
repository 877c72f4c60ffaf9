/*
 * A resize handle for one end of a line annotation. It keeps a copy of that end's point and passes
 * it to a LineResizeTracker when a drag starts. While attached, it listens to the LineAnnotation
 * model. A "Line.Start" or "Line.End" event for its own end replaces the stored point and, once a
 * tracker exists, updates the tracker too, so the next request carries the new start location. The
 * locator must be a LineLocator.
 */
package org.valrilor.ui.editor.diagram.annotation.line;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.swt.graphics.Cursor;

public class LineHandle extends ResizeHandle implements PropertyChangeListener
{
    public LineHandle ( GraphicalEditPart owner, Locator loc, Cursor c, int end )
    {
        super ( owner, loc, c );
        m_end = end;
        // The point is copied, so later changes to the line's points don't alter the stored value.
        Polyline line = ( (LineLocator)getLocator () ).getLine ();
        // An end value other than START (0) or END (-1) leaves point null.
        if ( end == LineConstants.START )
        {
            point = line.getStart ().getCopy ();
        }
        else if ( end == LineConstants.END )
        {
            point = line.getEnd ().getCopy ();
        }
    }

    protected DragTracker createDragTracker ()
    {
        // The tracker is kept so that later model events can move its start point.
        tracker = new LineResizeTracker ( getOwner (), point, m_end );
        return tracker;
    }

    /**
     * @see org.eclipse.gef.handles.AbstractHandle#addNotify()
     */
    @Override
    public void addNotify ()
    {
        // Listening starts only after attachment, and the owner's model must be a LineAnnotation.
        super.addNotify ();
        ( (LineAnnotation)getOwner ().getModel () ).addPropertyChangeListener ( this );
    }

    /**
     * @see org.eclipse.draw2d.Figure#removeNotify()
     */
    @Override
    public void removeNotify ()
    {
        ( (LineAnnotation)getOwner ().getModel () ).removePropertyChangeListener ( this );
        // The listener is removed before the superclass teardown, mirroring addNotify.
        super.removeNotify ();
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange ( PropertyChangeEvent event )
    {
        // Only the event for this handle's own end changes the stored point.
        if ( "Line.Start".equals ( event.getPropertyName () ) && m_end == LineConstants.START )
        {
            Point thePoint = ( (LineAnnotation)getOwner ().getModel () ).getStart ().getCopy ();
            point = thePoint;
            if ( tracker != null )
            {
                tracker.setPoint ( thePoint );
            }
        }
        if ( "Line.End".equals ( event.getPropertyName () ) && m_end == LineConstants.END )
        {
            Point thePoint = ( (LineAnnotation)getOwner ().getModel () ).getEnd ().getCopy ();
            point = thePoint;
            if ( tracker != null )
            {
                tracker.setPoint ( thePoint );
            }
        }
        // Every model event revalidates the handle, including events for the other end.
        revalidate ();
    }

    private Point point;

    /**
     * The most recently created tracker, or null until the first drag.
     */
    LineResizeTracker tracker;

    private final int m_end;
}
