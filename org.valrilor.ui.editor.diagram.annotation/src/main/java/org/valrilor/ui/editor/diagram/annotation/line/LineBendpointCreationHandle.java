/*
 * A 5x5 square handle marks where a new bendpoint can be inserted on a line annotation, and
 * dragging it starts creation of that bendpoint. The constructors differ only in how the handle is
 * positioned: by a MidpointLocator at the handle's own index, by a MidpointLocator at a separate
 * locator index, or by a locator passed in. A drag gives a tracker of type "create bendpoint" the
 * owning LineEditPart and the handle's index.
 */
package org.valrilor.ui.editor.diagram.annotation.line;

import org.valrilor.ui.editor.diagram.annotation.part.LineEditPart;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.SharedCursors;

/**
 * Handle for creating a new bendpoint on a line annotation.
 */
public class LineBendpointCreationHandle extends LineBendpointHandle
{
    public LineBendpointCreationHandle ()
    {
        setCursor ( SharedCursors.SIZEALL );
        this.setPreferredSize ( new Dimension ( 5, 5 ) );
    }

    /**
     * Here one index serves both as the bendpoint index and as the midpoint locator's index.
     */
    public LineBendpointCreationHandle ( LineEditPart owner, int index )
    {
        setCursor ( SharedCursors.SIZEALL );
        this.setPreferredSize ( new Dimension ( 5, 5 ) );
        // The owner must be set before the locator is built, because getLine reads the owner's
        // figure.
        this.setOwner ( owner );
        this.setIndex ( index );
        this.setLocator ( new MidpointLocator ( this.getLine (), index ) );
    }

    /**
     * Lets the index carried in requests differ from the index the handle is drawn at.
     */
    public LineBendpointCreationHandle ( LineEditPart owner, int index, int locatorIndex )
    {
        setCursor ( SharedCursors.SIZEALL );
        this.setPreferredSize ( new Dimension ( 5, 5 ) );
        this.setOwner ( owner );
        this.setIndex ( index );
        this.setLocator ( new MidpointLocator ( this.getLine (), locatorIndex ) );
    }

    public LineBendpointCreationHandle ( LineEditPart owner, int index, Locator locator )
    {
        setCursor ( SharedCursors.SIZEALL );
        this.setPreferredSize ( new Dimension ( 5, 5 ) );
        this.setOwner ( owner );
        this.setIndex ( index );
        this.setLocator ( locator );
    }

    protected DragTracker createDragTracker ()
    {
        // A new tracker is made for each drag, and its type string also becomes the command name.
        LineBendpointTracker tracker = new LineBendpointTracker ( (LineEditPart)getOwner (), getIndex () );
        tracker.setType ( "create bendpoint" ); //$NON-NLS-1$
        tracker.setDefaultCursor ( getCursor () );
        return tracker;
    }

}
