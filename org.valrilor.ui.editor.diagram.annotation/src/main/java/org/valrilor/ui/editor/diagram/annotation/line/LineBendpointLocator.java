package org.valrilor.ui.editor.diagram.annotation.line;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;

/**
 * Locates a handle on the bendpoint at a given index of a line.
 */
public class LineBendpointLocator extends LineLocator
{
    public LineBendpointLocator ( Polyline conn, int i )
    {
        super ( conn );
        index = i;
    }

    @Override
    public int getIndex ()
    {
        return index;
    }

    @Override
    protected Point getReferencePoint ()
    {
        // The result is the shared Point.SINGLETON, so callers must use it before the next call.
        // The index must be within the line's points.
        Point p = getLine ().getPoints ().getPoint ( Point.SINGLETON, getIndex () );
        getLine ().translateToAbsolute ( p );

        return p;
    }

    private int index;
}
