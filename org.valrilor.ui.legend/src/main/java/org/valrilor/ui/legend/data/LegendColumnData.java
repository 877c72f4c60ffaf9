package org.valrilor.ui.legend.data;

import org.valrilor.ui.legend.model.AcmeLegend;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The area of one column of a legend, relative to the legend: where it starts, how wide its
 * descriptions are (without the icon space) and how tall its rows make it. The legend edit part
 * measures it; a width set by dragging the column's separator is kept until cleared.
 */
public class LegendColumnData
{
    /**
     * A zero rectangle until the column is measured.
     */
    private Rectangle m_bounds = new Rectangle();

    /**
     * @param legend the legend the column belongs to
     * @param column the column index (AcmeLegend.COMPONENT_COLUMN ...)
     */
    public LegendColumnData(AcmeLegend legend, int column)
    {
    }

    /**
     * @return the bounds of the column, which callers change in place
     */
    public Rectangle getBounds()
    {
        return m_bounds;
    }

    /**
     * Forgets the bounds, so that the column is measured again from its items.
     */
    public void clearData()
    {
        m_bounds = new Rectangle();
    }

    /**
     * Drops the bounds when the legend is destroyed.
     */
    public void dispose()
    {
        // After this, getBounds returns null.
        m_bounds = null;
    }
}
