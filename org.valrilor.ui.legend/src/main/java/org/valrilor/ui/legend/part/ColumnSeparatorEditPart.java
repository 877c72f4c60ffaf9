package org.valrilor.ui.legend.part;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The vertical line closing a legend column. The legend places it; its parent's layout policy
 * lets the user drag it sideways to set the column's width.
 */
public class ColumnSeparatorEditPart extends AbstractGraphicalEditPart
{
    @Override
    protected IFigure createFigure()
    {
        return new Figure() {
            @Override
            protected void paintFigure(Graphics graphics)
            {
                Rectangle bounds = getBounds();
                graphics.setForegroundColor(ColorConstants.lightGray);
                // The line runs down the middle of the figure. For example, x 100 and width 4 put
                // it at x 102, using integer halving.
                graphics.drawLine(bounds.x + bounds.width / 2, bounds.y, bounds.x + bounds.width / 2, bounds.bottom());
            }
        };
    }

    /**
     * No policies of its own; dragging comes through the parent's layout policy.
     */
    @Override
    protected void createEditPolicies()
    {
        // the selection policy comes from the legend's layout policy
    }
}
