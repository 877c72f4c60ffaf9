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
 * Draws an element as a four-cornered polygon built by createRectangle, so a DRAWING_ROTATION
 * value, taken as radians, turns the shape about its centre.
 */
public class RectangleVisualizationStrategy extends DecorationStrategy implements IASVisualizationStrategy
{

    @Override
    public boolean appliesTo(AcmeCategory modelElement)
    {
        // Applies only to components, connectors, ports and roles; every other category gets
        // false.
        if ( modelElement != AcmeCategory.ACME_COMPONENT && modelElement != AcmeCategory.ACME_CONNECTOR && modelElement != AcmeCategory.ACME_PORT
                && modelElement != AcmeCategory.ACME_ROLE)
        {
            return false;
        }
        return true;
    }

    @Override
    public void fillShape(Graphics graphics, ElementVisualization visualization, AcmeCategory elementCategory,
            IAttributeBearer attributes)
    {
        // parse attributes
        Point center = null;
        Dimension size = null;
        double rotation = 0.0;

        // obtain the center of the figure; if it is not present, use a default
        if (attributes.hasPoint("DRAWING_CENTER"))
        {
            center = attributes.getPoint("DRAWING_CENTER");
        }
        else
        {
            center = new Point(100, 100);
        }

        // obtain the size of the figure; if it is not present, use a default
        if (attributes.hasDimension("DRAWING_SIZE"))
        {
            size = attributes.getDimension("DRAWING_SIZE");
        }
        else
        {
            size = new Dimension(20, 20);
        }

        // obtain the rotation of the figure; if it is not present, use a default (do nothing)
        if (attributes.hasDouble("DRAWING_ROTATION"))
        {
            rotation = attributes.getDouble("DRAWING_ROTATION");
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
        // Shifts the top-left corner back by half the size so the stored point becomes the centre;
        // centre (100,100) with the default 20x20 gives r at (90,90).
        r.translate(-(r.getSize().width / 2), -(r.getSize().height / 2));

        // create the polygon point list from this rectangle
        PointList list = new PointList();
        // The return value is not needed because createRectangle clears and fills list in place.
        this.createRectangle(list, r, size, rotation);

        // draw
        graphics.pushState();
        // The colour is set between pushState and popState so it does not carry over to later
        // drawing on the same Graphics.
        graphics.setBackgroundColor(visualization.getFillColor());
        graphics.fillPolygon(list);
        graphics.popState();
    }

    /**
     * Fills points with four corners lying on a circle of half the diagonal around r's centre. A
     * null size falls back to r's size and a null list is replaced by a new one, which is the list
     * returned.
     */
    public PointList createRectangle(PointList points, Rectangle r, Dimension size, double rotation)
    {
        if (size == null)
        {
            size = r.getSize();
        }
        if (points == null)
        {
            points = new PointList();
        }

        // half of the diagonal; shrunk when the rectangle is rotated
        double radius = Math.sqrt(size.width * size.width + size.height * size.height) / 2;
        // Any rotation shrinks the radius to 80%, so a rotated shape is smaller than r: a 20x20
        // rectangle's radius goes from about 14.14 to 11.31.
        if (rotation != 0.0)
        {
            radius *= .80;
        }

        // get center
        Point center = r.getCenter();

        // get angles
        double beta = Math.atan2(size.height, size.width); // at center
        // Corners sit at beta, PI - beta, PI + beta and 2*PI - beta, all shifted by rotation. With
        // rotation 0, size 20x20 and centre (100,100), beta is PI/4 and the points come out as
        // (110,110), (90,110), (90,90), (110,90), exactly r's corners.
        double alpha1 = beta + rotation; // upper right
        double alpha2 = Math.PI - beta + rotation; // upper left
        double alpha3 = Math.PI + beta + rotation; // lower left
        double alpha4 = 2 * Math.PI - beta + rotation; // lower right

        // get points
        Point p1 = null, p2 = null, p3 = null, p4 = null;
        p1 = new Point(Math.round(center.x + radius * Math.cos(alpha1)), Math.round(center.y + radius * Math.sin(alpha1)));
        p2 = new Point(Math.round(center.x + radius * Math.cos(alpha2)), Math.round(center.y + radius * Math.sin(alpha2)));
        p3 = new Point(Math.round(center.x + radius * Math.cos(alpha3)), Math.round(center.y + radius * Math.sin(alpha3)));
        p4 = new Point(Math.round(center.x + radius * Math.cos(alpha4)), Math.round(center.y + radius * Math.sin(alpha4)));

        // Whatever the caller's list held before is discarded.
        points.removeAllPoints();
        points.addPoint(p1);
        points.addPoint(p2);
        points.addPoint(p3);
        points.addPoint(p4);

        return points;
    }

    @Override
    public void outlineShape(Graphics graphics, ElementVisualization visualization, AcmeCategory elementCategory,
            IAttributeBearer attributes)
    {
        // parse attributes
        Point center = null;
        Dimension size = null;
        double rotation = 0.0;

        // obtain the center of the figure; if it is not present, use a default
        if (attributes.hasPoint("DRAWING_CENTER"))
        {
            center = attributes.getPoint("DRAWING_CENTER");
        }
        else
        {
            center = new Point(100, 100);
        }

        // obtain the size of the figure; if it is not present, use a default
        if (attributes.hasDimension("DRAWING_SIZE"))
        {
            size = attributes.getDimension("DRAWING_SIZE");
        }
        else
        {
            size = new Dimension(20, 20);
        }

        // obtain the rotation of the figure; if it is not present, use a default (do nothing)
        if (attributes.hasDouble("DRAWING_ROTATION"))
        {
            rotation = attributes.getDouble("DRAWING_ROTATION");
        }

        // check that the visualization object is an ElementVisualization instance
        if (!(visualization instanceof ElementVisualization))
        {
            throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
        }

        // outline style 0 means no outline is drawn
        if ( visualization.getOutlineStyle() == 0 )
        {
            // Returns before any geometry is built; fillShape has no such check and still paints
            // the fill.
            return;
        }

        // create a rectangle centered at the correct location given the desired "center" location
        Rectangle r = new Rectangle(center, size);
        r.translate(-(r.getSize().width / 2), -(r.getSize().height / 2));

        // create the polygon point list from this rectangle
        PointList list = new PointList();
        this.createRectangle(list, r, r.getSize(), rotation);

        // draw
        graphics.pushState();
        // Line style and width are taken from the visualization only here, and popState undoes all
        // three settings.
        graphics.setForegroundColor(visualization.getOutlineColor());
        graphics.setLineStyle(visualization.getOutlineStyle());
        graphics.setLineWidth(visualization.getOutlineWidth());
        graphics.drawPolygon(list);
        graphics.popState();
    }

}
