package org.valrilor.ui.editor.diagram.annotation.line;

import org.valrilor.ui.editor.diagram.annotation.part.LineEditPart;
import org.eclipse.gef.requests.LocationRequest;

/**
 * Request for creating or moving a bendpoint of a line annotation.
 */
public class LineBendpointRequest extends LocationRequest
{
    public int getIndex ()
    {
        return index;
    }

    /**
     * The line edit part whose bendpoint is created or moved. The tracker sets it when building
     * the request.
     */
    public LineEditPart getSource ()
    {
        return source;
    }

    public void setIndex ( int index )
    {
        this.index = index;
    }

    public void setSource ( LineEditPart source )
    {
        this.source = source;
    }

    /**
     * Index of the bendpoint.
     */
    private int index;

    private LineEditPart source;
}
