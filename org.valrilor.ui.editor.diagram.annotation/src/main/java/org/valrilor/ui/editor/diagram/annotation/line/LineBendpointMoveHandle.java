/*
 * A handle sits on an existing bendpoint of a line annotation and starts a drag of type "move
 * bendpoint" for it. A LineBendpointLocator places it at the locator index, while the separate
 * index goes to the tracker.
 */
package org.valrilor.ui.editor.diagram.annotation.line;

import org.valrilor.ui.editor.diagram.annotation.part.LineEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.SharedCursors;

/**
 * Handle for moving an existing bendpoint of a line annotation.
 */
public class LineBendpointMoveHandle extends LineBendpointHandle
{

    public LineBendpointMoveHandle ()
    {
        setCursor ( SharedCursors.SIZEALL );
    }

    public LineBendpointMoveHandle ( LineEditPart owner, int index, int locatorIndex )
    {
        setCursor ( SharedCursors.SIZEALL );
        // The owner is set first because getLine, used when building the locator, reads the
        // owner's figure.
        this.setOwner ( owner );
        this.setIndex ( index );
        this.setLocator ( new LineBendpointLocator ( this.getLine (), locatorIndex ) );
    }

    protected DragTracker createDragTracker ()
    {
        LineBendpointTracker tracker = new LineBendpointTracker ( (LineEditPart)getOwner (), getIndex () );
        tracker.setType ( "move bendpoint" ); //$NON-NLS-1$
        tracker.setDefaultCursor ( getCursor () );
        return tracker;
    }

}
