package org.valrilor.ui.editor.diagram.visualization.strategy;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

public class VisualizationStrategyHelper
{

    /**
     * Private constructor since instantiating an instance of this class is unwarranted and should not be permitted.
     *  All methods of this class are static.
     */
    private VisualizationStrategyHelper()
    {
    }

    /**
     * Rotates the points in the list about an origin (computed as the center of the rectangle bounds for the point list)
     * by the angle specified
     * @param alpha the angle of rotation to use, in radians
     * @param pointList a point list to rotate
     * @return a new point list with the points rotated
     */
    public static PointList rotate(double alpha, PointList pointList)
    {
        // Converts each point to a radius and angle about the bounds' centre, adds alpha and
        // converts back. With y growing downward, a positive alpha turns points clockwise on
        // screen: (110,100) about (100,100) by PI/2 becomes (100,110).
        PointList result = new PointList();
        Rectangle bounds = pointList.getBounds();
        Point center = bounds.getCenter();
        for (int i = 0; i < pointList.size(); ++i)
        {
            Point p = pointList.getPoint(i);
            int x = p.x - center.x;
            int y = p.y - center.y;
            double r = Math.sqrt(x * x + y * y);
            double theta = Math.atan2(p.y - center.y, p.x - center.x) + alpha;
            Point newP = new Point(center.x + r * Math.cos(theta), center.y + r * Math.sin(theta));
            result.addPoint(newP);
        }
        return result;
    }

}
