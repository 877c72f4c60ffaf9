package org.valrilor.ui.editor.diagram.visualization.strategy;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Draws a rectangle whose corner rounding grows with the element's size.
 */
public class RoundedRectangleVisualizationStrategy extends DecorationStrategy implements IASVisualizationStrategy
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
            attributes.getDouble("DRAWING_ROTATION");
        }

        // check that the visualization object is an ElementVisualization instance
        if (!(visualization instanceof ElementVisualization))
        {
            // The parameter is already typed ElementVisualization, so this only throws when
            // visualization is null.
            throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
        }

        // draw
        graphics.pushState();
        graphics.setBackgroundColor(visualization.getFillColor());

        // create a rectangle centered at the correct location given the desired "center" location
        Rectangle r = new Rectangle(center, size);
        r.translate(-(r.width / 2), -(r.height / 2));
        // The fill grows by one pixel each way because drawRoundRectangle covers w+1 by h+1 pixels
        // while fillRoundRectangle covers w by h, so the fill reaches the outline.
        ++r.width;
        ++r.height;

        // adjust arcWidth/arcHeight based on size and square-ness
        int arcWidth = r.width / 6;
        if ( arcWidth <= 5 )
        {
            arcWidth = 6;
        }
        int arcHeight = r.height / 6;
        if ( arcHeight <= 5 )
        {
            arcHeight = 6;
        }
        int arcSize = Math.max(arcWidth, arcHeight);

        // draw round rectangle
        graphics.fillRoundRectangle(r, arcSize, arcSize);

        graphics.popState();
    }

    @Override
    public void outlineShape(Graphics graphics, ElementVisualization visualization, AcmeCategory elementCategory,
            IAttributeBearer attributes)
    {
        // parse attributes
        Point center = null;
        Dimension size = null;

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
            attributes.getDouble("DRAWING_ROTATION");
        }

        // check that the visualization object is an ElementVisualization instance
        if (!(visualization instanceof ElementVisualization))
        {
            throw new IllegalArgumentException("RectangleVisualizationStrategy may not be called with something that is not an element visualization.");
        }

        // draw
        graphics.pushState();

        // create a rectangle centered at the correct location given the desired "center" location
        Rectangle r = new Rectangle(center, size);
        // Unlike fillShape, r keeps its stored size here, since the outline already spans one
        // extra pixel.
        r.translate(-(r.getSize().width / 2), -(r.getSize().height / 2));

        // adjust arcWidth/arcHeight based on size and square-ness
        int arcWidth = r.width / 6;
        if ( arcWidth <= 5 )
        {
            arcWidth = 6;
        }
        int arcHeight = r.height / 6;
        if ( arcHeight <= 5 )
        {
            arcHeight = 6;
        }
        int arcSize = Math.max(arcWidth, arcHeight);

        // draw round rectangle
        graphics.setForegroundColor(visualization.getOutlineColor());
        // Only the colour is set; line style and width are whatever the Graphics already holds,
        // and popState restores the colour.
        graphics.drawRoundRectangle(r, arcSize, arcSize);
        
        graphics.popState();
    }

}
