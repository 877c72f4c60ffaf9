package org.valrilor.ui.legend.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The line at the right edge of a legend column; dragging it sets the column's width. The legend
 * tells it the item descriptions added to and removed from its column.
 */
public class ColumnSeparator extends AbstractLegendModel
{
    private final AcmeLegend m_legend;

    private final int m_column;

    /**
     * A plain list: adding the same description twice keeps two entries, and removing takes out
     * one.
     */
    private final List<AcmeLegendItemDescription> m_members = new ArrayList<AcmeLegendItemDescription>();

    public ColumnSeparator(AcmeLegend legend, int column)
    {
        m_legend = legend;
        // This index is the column whose bounds LegendEditPart reads to place and show this
        // separator.
        m_column = column;
    }

    public AcmeLegend getLegend()
    {
        return m_legend;
    }

    /**
     * @return the index of the column this separator closes
     */
    public int getColumn()
    {
        return m_column;
    }

    public void addMember(AcmeLegendItemDescription item)
    {
        m_members.add(item);
    }

    public void removeMember(AcmeLegendItemDescription item)
    {
        m_members.remove(item);
    }
}
