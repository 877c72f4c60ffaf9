package org.valrilor.ui.editor.diagram.visualization.strategy;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Draws a triangle inscribed in the element's box, its tip pointing by TRIANGLE_ORIENTATION and
 * turned by DRAWING_ROTATION in radians.
 */
public class TriangleVisualizationStrategy extends DecorationStrategy implements IASVisualizationStrategy
{

    @Override
    public boolean appliesTo(AcmeCategory modelElement)
    {
        // Returns false for every category, so no element kind is matched by this strategy.
        return false;
    }

    @Override
    public void fillShape(Graphics graphics, ElementVisualization visualization, AcmeCategory elementCategory,
            IAttributeBearer attributes)
    {
        // parse attributes
        Point center = null;
        // Unlike the other strategies there is no default: center and size stay null when their
        // attributes are absent, and the Rectangle below is built from them either way.
        Dimension size = null;
        double rotation = 0.0;
        PositionConstant triangleOrientation = null;

        // obtain the center of the figure
        if (attributes.hasPoint("DRAWING_CENTER"))
        {
            center = attributes.getPoint("DRAWING_CENTER");
        }

        // obtain the size of the figure
        if (attributes.hasDimension("DRAWING_SIZE"))
        {
            size = attributes.getDimension("DRAWING_SIZE");
        }

        // obtain the rotation of the figure; if it is not present, use a default (do nothing)
        if (attributes.hasDouble("DRAWING_ROTATION"))
        {
            rotation = attributes.getDouble("DRAWING_ROTATION");
        }

        // obtain the orientation of the figure (triangle specific property)
        if (attributes.hasObject("TRIANGLE_ORIENTATION"))
        {
            // The stored object must be a PositionConstant or this cast throws ClassCastException;
            // when absent it stays null and createTriangle falls back to EAST.
            triangleOrientation = (PositionConstant)attributes.getObject("TRIANGLE_ORIENTATION");
        }

        // check that the visualization object is an ElementVisualization instance
        if (!(visualization instanceof ElementVisualization))
        {
            // The parameter is already typed ElementVisualization, so this only throws when
            // visualization is null.
            throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
        }

        // create a rectangle centered at the correct location given the desired "center" location
        Rectangle r = new Rectangle(center, size);
        r.translate(-(r.getSize().width / 2), -(r.getSize().height / 2));

        // create the polygon point list from this rectangle
        PointList list = new PointList();
        // createTriangle clears list and fills it in place.
        this.createTriangle(list, r, size, rotation, triangleOrientation);

        // draw
        graphics.pushState();
        graphics.setBackgroundColor(visualization.getFillColor());
        graphics.fillPolygon(list);
        graphics.popState();
    }

    @Override
    public void outlineShape(Graphics graphics, ElementVisualization visualization, AcmeCategory elementCategory,
            IAttributeBearer attributes)
    {
        // parse attributes
        Point center = null;
        Dimension size = null;
        double rotation = 0.0;
        PositionConstant triangleOrientation = null;

        // obtain the center of the figure
        if (attributes.hasPoint("DRAWING_CENTER"))
        {
            center = attributes.getPoint("DRAWING_CENTER");
        }

        // obtain the size of the figure
        if (attributes.hasDimension("DRAWING_SIZE"))
        {
            size = attributes.getDimension("DRAWING_SIZE");
        }

        // obtain the rotation of the figure; if it is not present, use a default (do nothing)
        if (attributes.hasDouble("DRAWING_ROTATION"))
        {
            rotation = attributes.getDouble("DRAWING_ROTATION");
        }

        // obtain the orientation of the figure (triangle specific property)
        if (attributes.hasObject("TRIANGLE_ORIENTATION"))
        {
            triangleOrientation = (PositionConstant)attributes.getObject("TRIANGLE_ORIENTATION");
        }

        // check that the visualization object is an ElementVisualization instance
        if (!(visualization instanceof ElementVisualization))
        {
            throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
        }

        // create a rectangle centered at the correct location given the desired "center" location
        Rectangle r = new Rectangle(center, size);
        r.translate(-(r.getSize().width / 2), -(r.getSize().height / 2));

        // create the polygon point list from this rectangle
        PointList list = new PointList();
        this.createTriangle(list, r, size, rotation, triangleOrientation);

        // draw
        graphics.pushState();
        graphics.setForegroundColor(visualization.getOutlineColor());
        graphics.drawPolygon(list);
        graphics.popState();
    }

    /**
     * Fills <code>points</code> with the points of a triangle inscribed in the given rectangle, pointing in the given
     * direction and rotated by the given angle (in radians). The list is cleared before the points are added.
     * 
     * @param points the point list to fill
     * @param r the bounds of the triangle
     * @param size ignored; the size of <code>r</code> is used
     * @param rotation the angle of rotation, in radians
     * @param direction the direction the tip points to; east if null
     */
    public void createTriangle(PointList points, Rectangle r, Dimension size, double rotation,
            PositionConstant direction)
    {
        // get the "size"
        size = r.getSize();
        if (size == null)
            size = r.getSize();

        // get the center of the rectangle
        Point center = r.getCenter();
        Point head = null;
        Point p2 = null;
        Point p3 = null;

        // compute the relevant points given orientation
        if (direction == null)
        {
            direction = PositionConstant.EAST;
        }

        // Each case puts the tip at the middle of one side and the base on the corners of the
        // opposite side. For r at (90,90) sized 20x20, EAST gives head (110,100) with base points
        // (90,90) and (90,110).
        switch (direction)
        {
            // tip of triangle towards north
            case NORTH:
                head = new Point(center.x, center.y - size.height / 2);
                p2 = new Point(center.x - size.width / 2, center.y + size.height / 2);
                p3 = new Point(center.x + size.width / 2, center.y + size.height / 2);
                break;
            // tip of triangle towards south
            case SOUTH:
                head = new Point(center.x, center.y + size.height / 2);
                p2 = new Point(center.x + size.width / 2, center.y - size.height / 2);
                p3 = new Point(center.x - size.width / 2, center.y - size.height / 2);
                break;
            // tip of triangle towards west
            case WEST:
                head = new Point(center.x - size.width / 2, center.y);
                p2 = new Point(center.x + size.width / 2, center.y - size.height / 2);
                p3 = new Point(center.x + size.width / 2, center.y + size.height / 2);
                break;
            // tip of triangle towards east
            case EAST:
                head = new Point(center.x + size.width / 2, center.y);
                p2 = new Point(center.x - size.width / 2, center.y - size.height / 2);
                p3 = new Point(center.x - size.width / 2, center.y + size.height / 2);
                break;
            default:
                break;
        }

        // remove all points in pointList
        points.removeAllPoints();

        // build temporary pointList
        PointList tmpPts = new PointList();
        tmpPts.addPoint(head);
        tmpPts.addPoint(p2);
        tmpPts.addPoint(p3);

        // rotate if rotation exists
        if (rotation != 0.0)
        {
            // rotate returns a new list turned about the centre of the box around the three
            // points, which spans r, so the triangle turns about r's centre rather than about its
            // tip.
            tmpPts = VisualizationStrategyHelper.rotate(rotation, tmpPts);
        }

        // points was cleared above
        points.addAll(tmpPts);
    }

}
