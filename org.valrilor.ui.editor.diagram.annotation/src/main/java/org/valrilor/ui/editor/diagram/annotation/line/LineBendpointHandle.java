/*
 * Base for handles on a line annotation's bendpoints. It stores the bendpoint index and
 * revalidates whenever the owner's line reports a change to its points. It registers as a "points"
 * listener on the line when added to the figure tree and unregisters when removed. Subclasses
 * supply the drag tracker, because this base returns none.
 */
package org.valrilor.ui.editor.diagram.annotation.line;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Polyline;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.handles.SquareHandle;

/**
 * Base class for handles placed on the bendpoints of a line annotation.
 */
abstract public class LineBendpointHandle extends SquareHandle implements PropertyChangeListener
{
    public LineBendpointHandle ()
    {
        setCursor ( Cursors.CROSS );
    }

    @SuppressWarnings ( "unused" )
    protected DragTracker createDragTracker ()
    {
        return null;
    }

    public int getIndex ()
    {
        return index;
    }

    public void setIndex ( int index )
    {
        this.index = index;
    }

    /**
     * @see org.eclipse.draw2d.Figure#addNotify()
     */
    @Override
    public void addNotify ()
    {
        super.addNotify ();
        // The handle listens only to "points" changes, so it is placed again whenever the line's
        // points move.
        getLine ().addPropertyChangeListener ( "points", this );
    }

    /**
     * @return the Line
     */
    public Polyline getLine ()
    {
        // The owner's figure must be a Polyline, or this cast fails.
        return (Polyline)getOwnerFigure ();
    }

    /**
     * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
     */
    public void propertyChange ( PropertyChangeEvent evt )
    {
        // Every points event triggers revalidation, whatever its values.
        revalidate ();
    }

    /**
     * @see org.eclipse.draw2d.Figure#removeNotify()
     */
    @Override
    public void removeNotify ()
    {
        // Removal mirrors addNotify, so the line keeps no reference to a detached handle.
        getLine ().removePropertyChangeListener ( "points", this );
        super.removeNotify ();
    }

    /**
     * Position of the bendpoint this handle acts on; it is passed to the tracker and from there
     * into the request.
     */
    private int index;
}
