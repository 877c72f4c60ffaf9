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
 * Draws a cylinder: a body rectangle capped by two half-ellipses whose height is a third of the
 * width.
 */
public class RepositoryVisualizationStrategy extends DecorationStrategy implements IASVisualizationStrategy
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

        // create a rectangle centered at the correct location given the desired "center" location
        Rectangle r = new Rectangle(center, size);
        r.translate(-(r.getSize().width / 2), -(r.getSize().height / 2));

        // The cap height comes from the width, not the height: a 30x60 element gives h = 10, so
        // each cap is half of a 30x10 ellipse.
        int h = r.width / 3;
        int w = r.width;

        // Arc angles start at three o'clock and run counterclockwise, so 0 to 180 fills the upper
        // half of the top cap and 180 to 360 the lower half of the bottom cap.
        graphics.pushState();
        // The body overlaps the middle of both caps so no gap shows; for 30x60 at (0,0) it spans y
        // 5 to 57. Fills are one pixel wider and taller than the outline's ovals so they reach the
        // outline.
        graphics.setBackgroundColor(visualization.getFillColor());

        // draw middle rectangle
        graphics.fillRectangle(r.x, r.y + h / 2, r.width + 1, r.height - h + 2);

        // draw top arc
        graphics.fillArc(new Rectangle(r.x, r.y, w + 1, h + 1), 0, 180);

        // draw bottom arc
        graphics.fillArc(new Rectangle(r.x, r.y + r.height - h, w + 1, h + 1), 180, 180);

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

        // outline style 0 means no outline is drawn
        if ( visualization.getOutlineStyle() == 0 )
        {
            return;
        }

        // create a rectangle centered at the correct location given the desired "center" location
        Rectangle r = new Rectangle(center, size);
        r.translate(-(r.getSize().width / 2), -(r.getSize().height / 2));
        
        // The top cap is drawn as a full oval so its front rim shows; the sides run between the
        // two caps' centre lines, h / 2 in from each end.
        int h = r.width / 3;
        int w = r.width;

        graphics.pushState();
        graphics.setForegroundColor(visualization.getOutlineColor());
        graphics.setLineStyle(visualization.getOutlineStyle());
        graphics.setLineWidth(visualization.getOutlineWidth());

        // draw border of top arc
        graphics.drawOval(new Rectangle(r.x, r.y, w, h));

        // draw sides of middle rectangle
        graphics.drawLine(r.x, r.y + h / 2, r.x, r.y + r.height - h / 2);
        graphics.drawLine(r.x + r.width, r.y + h / 2, r.x + r.width, r.y + r.height - h / 2);

        // draw bottom arc
        graphics.pushState();
        // Clipped to the lower half of the bottom cap's box so only its front rim is drawn;
        // popState removes the clip before anything else is painted.
        graphics.clipRect(new Rectangle(r.x, r.y + r.height - h / 2, w, h / 2));
        graphics.drawOval(r.x, r.y + r.height - h, w, h);
        graphics.popState();
        graphics.popState();
    }
}
