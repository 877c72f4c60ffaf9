package org.valrilor.ui.editor.diagram.annotation.figure;

import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.valrilor.ui.editor.diagram.annotation.model.EllipseAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RoundedRectangleAnnotation;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Feedback figure drawn in the outline of a shape annotation.
 */
public class ShapeFeedbackFigure extends Shape
{
    public ShapeFeedbackFigure ( Annotation shape )
    {
        _shape = shape;
    }

    /**
     * Fill and outline shrink the bounds by one pixel in each dimension so the shape stays inside
     * them. For example, bounds of 100x50 are drawn as 99x49. Labels and notes are drawn as
     * rectangles.
     */
    protected void fillShape ( Graphics g )
    {
        Rectangle r = getBounds ().getCopy ();
        --r.width;
        --r.height;
        if ( _shape instanceof RectangleAnnotation || _shape instanceof LabelAnnotation )
        {
            g.fillRectangle ( r );
        }
        else if ( _shape instanceof RoundedRectangleAnnotation )
        {
            // The 6x6 corner arc matches the one used in outlineShape.
            g.fillRoundRectangle ( r, 6, 6 );
        }
        else if ( _shape instanceof EllipseAnnotation )
        {
            g.fillOval ( r );
        }
    }

    protected void outlineShape ( Graphics g )
    {
        Rectangle r = getBounds ().getCopy ();
        --r.height;
        --r.width;
        // XOR with dotted white lines keeps the outline visible on both light and dark
        // backgrounds.
        g.setXORMode ( true );
        g.setForegroundColor ( ColorConstants.white );
        g.setBackgroundColor ( ColorConstants.black );
        g.setLineStyle ( Graphics.LINE_DOT );
        g.setBackgroundColor ( ColorConstants.black );
        if ( _shape instanceof RectangleAnnotation || _shape instanceof LabelAnnotation )
        {
            g.drawRectangle ( r );
        }
        else if ( _shape instanceof RoundedRectangleAnnotation )
        {
            g.drawRoundRectangle ( r, 6, 6 );
        }
        else if ( _shape instanceof EllipseAnnotation )
        {
            g.drawOval ( r );
        }
    }

    private final Annotation _shape;
}
