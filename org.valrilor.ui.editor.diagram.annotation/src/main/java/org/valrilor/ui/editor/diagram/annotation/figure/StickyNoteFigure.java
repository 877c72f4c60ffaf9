package org.valrilor.ui.editor.diagram.annotation.figure;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A note annotation: the wrapped text of a label on a sheet filled with the background colour,
 * outlined in the foreground colour, with its top right corner folded down.
 */
public class StickyNoteFigure extends LabelFigure
{
    /** The size of the folded corner. */
    private static final int FOLD = 8;

    public StickyNoteFigure()
    {
        // Starts with empty text.
        super(""); //$NON-NLS-1$
        // The right inset of FOLD + 2 (10 pixels) keeps the wrapped text clear of the folded
        // corner. The other sides get 4.
        setBorder(new MarginBorder(4, 4, 4, FOLD + 2));
    }

    @Override
    protected void paintFigure(Graphics graphics)
    {
        Rectangle r = getBounds().getCopy();
        // One pixel comes off each dimension so the right and bottom edges of the outline stay
        // inside the bounds.
        r.width--;
        r.height--;
        PointList sheet = new PointList();
        sheet.addPoint(r.x, r.y);
        // The sheet is five points with the top right corner cut off diagonally, FOLD pixels along
        // each edge.
        sheet.addPoint(r.right() - FOLD, r.y);
        sheet.addPoint(r.right(), r.y + FOLD);
        sheet.addPoint(r.right(), r.bottom());
        sheet.addPoint(r.x, r.bottom());
        graphics.fillPolygon(sheet);
        graphics.drawPolygon(sheet);
        // Draws the crease of the fold. For bounds at (0,0) sized 101x51, it runs from (92,0) down
        // to (92,8) and then right to (100,8).
        graphics.drawPolyline(new int[] { r.right() - FOLD, r.y, r.right() - FOLD, r.y + FOLD, r.right(), r.y + FOLD });
    }
}
