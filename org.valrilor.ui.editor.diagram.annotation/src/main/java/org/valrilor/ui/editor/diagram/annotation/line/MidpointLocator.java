package org.valrilor.ui.editor.diagram.annotation.line;

import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Places a figure centred on the middle of one segment of a line: segment i runs from point i to
 * point i + 1.
 */
public class MidpointLocator extends LineLocator
{
    /**
     * segment must lie between 0 and the point count minus 2, since point segment + 1 is read as
     * well.
     */
    public MidpointLocator(Polyline line, int segment)
    {
        super(line, segment);
    }

    @Override
    protected Point getReferencePoint()
    {
        PointList points = getLine().getPoints();
        Point p1 = points.getPoint(getIndex());
        Point p2 = points.getPoint(getIndex() + 1);
        // Integer division truncates. For example, (0,0) and (5,3) give (2,1).
        Point p = new Point((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
        getLine().translateToAbsolute(p);
        return p;
    }
}
