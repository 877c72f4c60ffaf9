package org.valrilor.ui.editor.diagram.annotation.line;

import org.eclipse.draw2d.AbstractLocator;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Places a figure centred on one point of a line: index 0 is the first point and
 * {@link LineConstants#END} (-1) the last.
 */
public class LineLocator extends AbstractLocator
{
    private final Polyline line;

    private final int index;

    /**
     * Defaults to the first point of the line.
     */
    public LineLocator(Polyline line)
    {
        this(line, LineConstants.START);
    }

    public LineLocator(Polyline line, int index)
    {
        this.line = line;
        this.index = index;
    }

    public Polyline getLine()
    {
        return line;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Returns the point of the line at the index, in absolute coordinates.
     */
    @Override
    protected Point getReferencePoint()
    {
        PointList points = getLine().getPoints();
        // Maps END (-1) to the last point. For example, a line of 4 points gives index 3.
        Point p = points.getPoint(getIndex() == LineConstants.END ? points.size() - 1 : getIndex());
        // The result is in absolute coordinates, as the locator's placement expects.
        getLine().translateToAbsolute(p);
        return p;
    }
}
