package org.valrilor.ui.editor.diagram.annotation.line;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.tools.ResizeTracker;

public class LineResizeTracker extends ResizeTracker
{
    /**
     * @param owner the edit part of the line
     * @param startLocation the current location of the dragged end
     * @param end which end of the line is dragged
     */
    public LineResizeTracker ( GraphicalEditPart owner, Point startLocation, int end )
    {
        // Direction 0 is passed because the dragged end is identified through extended data
        // instead.
        super ( owner, 0 );
        this.startLocation = startLocation;
        this.end = end;
    }

    /**
     * @see org.eclipse.gef.tools.ResizeTracker#updateSourceRequest()
     */
    protected void updateSourceRequest ()
    {
        super.updateSourceRequest ();
        ChangeBoundsRequest request = ( (ChangeBoundsRequest)getSourceRequest () );
        // Extended data is cleared and refilled on each update. It holds only the start location
        // and the end being dragged, either START (0) or END (-1).
        request.getExtendedData ().clear ();
        request.getExtendedData ().put ( "start_location", startLocation ); //$NON-NLS-1$
        request.getExtendedData ().put ( "point_index", end ); //$NON-NLS-1$
    }

    /**
     * LineHandle calls this when the model's point for this end changes.
     */
    public void setPoint ( Point pt )
    {
        startLocation = pt;
    }

    private Point startLocation;
    private final int end;
}
