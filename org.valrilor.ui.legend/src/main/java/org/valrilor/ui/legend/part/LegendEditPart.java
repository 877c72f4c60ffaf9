package org.valrilor.ui.legend.part;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.AcmeLegendItemIcon;
import org.valrilor.ui.legend.model.ColumnSeparator;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * The legend box on a system's diagram. Its children are the column separators and the items
 * (an icon and its description on one row), laid out in the four columns of the legend: components,
 * connectors, ports, roles. The box takes the size and place the legend model computes from its
 * columns.
 */
public class LegendEditPart extends AbstractGraphicalEditPart implements PropertyChangeListener
{
    /** The room a column gives its icons besides its descriptions (AcmeLegend counts 30 + 8). */
    public static final int ITEM_SPACE = 38;

    /** The width of a column separator's figure, centred on the column's right edge. */
    public static final int SEPARATOR_WIDTH = 4;

    /**
     * Icons narrower than this still take this width, so the descriptions in a column line up.
     */
    private static final int ICON_WIDTH = 24;

    private static final int PADDING = 4;

    private static final int ROW_GAP = 6;

    /** AcmeLegend adds 50 to the columns' width and 40 to their height. */
    private static final Insets INSETS = new Insets(20, 25, 20, 25);

    public AcmeLegend getLegend()
    {
        return (AcmeLegend) getModel();
    }

    @Override
    public void activate()
    {
        super.activate();
        getLegend().addPropertyChangeListener(this);
    }

    @Override
    public void deactivate()
    {
        getLegend().removePropertyChangeListener(this);
        super.deactivate();
    }

    /**
     * The legend or one of its items changed: the items are listed and laid out again.
     */
    public void propertyChange(PropertyChangeEvent evt)
    {
        // Events arriving while inactive are ignored, so nothing is refreshed before activation or
        // after deactivation.
        if (isActive()) {
            refresh();
        }
    }

    @Override
    protected IFigure createFigure()
    {
        // Local coordinates without a border: the rows' constraints, the item locations and the
        // figures' bounds are then the same points, whatever the place of the box.
        Figure figure = new Figure() {
            @Override
            protected boolean useLocalCoordinates()
            {
                return true;
            }

            @Override
            protected void paintFigure(Graphics graphics)
            {
                super.paintFigure(graphics);
                // Shrunk by one pixel so that the right and bottom edges of the outline fall
                // inside the bounds and get painted.
                graphics.drawRectangle(getBounds().getResized(-1, -1));
            }
        };
        figure.setOpaque(true);
        figure.setBackgroundColor(ColorConstants.white);
        figure.setForegroundColor(ColorConstants.black);
        figure.setLayoutManager(new XYLayout());
        return figure;
    }

    @Override
    protected void createEditPolicies()
    {
        installEditPolicy(EditPolicy.COMPONENT_ROLE, new LegendElementEditPolicy());
        installEditPolicy(EditPolicy.LAYOUT_ROLE, new LegendTableLayoutEditPolicy());
    }

    @Override
    protected List getModelChildren()
    {
        // A fresh list, so the collection that refreshChildren compares against does not change
        // under it. The items include separators, icons and descriptions.
        return new ArrayList<Object>(getLegend().getItems());
    }

    @Override
    protected void refreshChildren()
    {
        // Children are refreshed first so that figureOf finds the parts of newly added items when
        // the rows are laid out.
        super.refreshChildren();
        refreshVisuals();
    }

    /**
     * Lays the rows out column by column, then gives the box the legend's size and place.
     */
    @Override
    protected void refreshVisuals()
    {
        AcmeLegend legend = getLegend();
        // The insets and cleared columns go to the legend before measuring. calculateSize at the
        // end works from the column bounds set below.
        legend.setInsets(INSETS);
        legend.resetLegendColumns();
        int x = INSETS.left;
        int height = 0;
        for (int col = 0; col < AcmeLegend.NUM_COLUMNS; col++) {
            int y = INSETS.top;
            int width = 0;
            for (AcmeLegendItemDescription desc : getColumnDescriptions(col)) {
                IFigure icon = figureOf(desc.getItemIcon());
                IFigure text = figureOf(desc);
                // A description whose icon or text has no part under this legend yet is skipped
                // and takes no room in its column.
                if (icon == null || text == null) {
                    continue;
                }
                Dimension iconSize = icon.getPreferredSize();
                // The width hint is the description's wrap width; the default of -1 means no
                // wrapping.
                Dimension textSize = text.getPreferredSize(desc.getWidth(), -1);
                int iconSpace = Math.max(ICON_WIDTH, iconSize.width);
                place(icon, new Point(x + PADDING, y), iconSize);
                place(text, new Point(x + PADDING + iconSpace + ROW_GAP, y), textSize);
                desc.getItemIcon().setLocation(new Point(x + PADDING, y));
                desc.setLocation(new Point(x + PADDING + iconSpace + ROW_GAP, y));
                // The column width counts the icon's excess over ICON_WIDTH plus the text; the
                // fixed room for the icon is in ITEM_SPACE. For example, an icon 30 wide and a
                // text 100 wide give 30 - 24 + 100 = 106.
                width = Math.max(width, iconSpace - ICON_WIDTH + textSize.width);
                // The row height is the taller of the icon and the text, plus ROW_GAP. For
                // example, an icon 20 high and a text 16 high move y down by 26.
                y += Math.max(iconSize.height, textSize.height) + ROW_GAP;
            }
            // The height includes the gap after the last row. An empty column gets a width and
            // height of 0 at x.
            legend.getLegendColumn(col).getBounds().setBounds(new Rectangle(x, INSETS.top, width, y - INSETS.top));
            height = Math.max(height, y - INSETS.top);
            // Even an empty column moves the next one right by ITEM_SPACE.
            x += width + ITEM_SPACE;
        }
        for (Object child : getChildren()) {
            if (child instanceof ColumnSeparatorEditPart) {
                ColumnSeparatorEditPart separator = (ColumnSeparatorEditPart) child;
                Rectangle column = legend.getLegendColumn(((ColumnSeparator) separator.getModel()).getColumn()).getBounds();
                // The separator of an empty column is hidden but still placed.
                separator.getFigure().setVisible(column.height > 0);
                // Centred on column.right() + ITEM_SPACE, where the next column starts, and as
                // tall as the tallest column. For example, with a width of 4 the figure starts 2
                // pixels left of that point.
                place(separator.getFigure(), new Point(column.right() + ITEM_SPACE - SEPARATOR_WIDTH / 2, INSETS.top),
                        new Dimension(SEPARATOR_WIDTH, height));
            }
        }
        // The box takes the legend's stored location with the computed size.
        Dimension size = legend.calculateSize();
        ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), new Rectangle(legend.getLocation(), size));
    }

    /**
     * @return the descriptions of the given column, in the legend's order
     */
    public List<AcmeLegendItemDescription> getColumnDescriptions(int column)
    {
        List<AcmeLegendItemDescription> descriptions = new ArrayList<AcmeLegendItemDescription>();
        for (Object item : getLegend().getItems()) {
            // Other items are skipped. Every description must have its icon set, since its column
            // is read through the icon.
            if (item instanceof AcmeLegendItemDescription
                    && ((AcmeLegendItemDescription) item).getItemIcon().getColumn() == column) {
                descriptions.add((AcmeLegendItemDescription) item);
            }
        }
        return descriptions;
    }

    private IFigure figureOf(Object model)
    {
        // Parts are found by their model in the viewer's registry. A part under another parent
        // counts as absent, so only this legend's children are laid out.
        GraphicalEditPart part = (GraphicalEditPart) getViewer().getEditPartRegistry().get(model);
        return part == null || part.getParent() != this ? null : part.getFigure();
    }

    private void place(IFigure figure, Point location, Dimension size)
    {
        // The constraints are relative to the box, because the box uses local coordinates.
        getFigure().setConstraint(figure, new Rectangle(location, size));
    }
}
