package org.valrilor.ui.legend.command;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.ColumnSeparator;
import org.valrilor.ui.legend.part.ColumnSeparatorEditPart;
import org.valrilor.ui.legend.part.LegendEditPart;
import org.eclipse.gef.commands.Command;

/**
 * Sets the width of a legend column from where its separator was dragged: the descriptions of the
 * column wrap at the new width. Undo gives them back their old widths.
 */
public class SetSeparatorConstraintCommand extends Command
{
    private final LegendEditPart m_legendPart;

    private final int m_column;

    private final int m_x;

    private List<AcmeLegendItemDescription> m_descriptions;

    private final List<Integer> m_oldWidths = new ArrayList<Integer>();

    /**
     * @param separator the dragged separator
     * @param legendPart the legend it belongs to
     * @param x the new left edge of the separator's figure, in the legend
     */
    public SetSeparatorConstraintCommand(ColumnSeparatorEditPart separator, LegendEditPart legendPart, int x)
    {
        super("Resize legend column");
        m_legendPart = legendPart;
        m_column = ((ColumnSeparator) separator.getModel()).getColumn();
        m_x = x;
    }

    @Override
    public void execute()
    {
        AcmeLegend legend = m_legendPart.getLegend();
        // The separator's centre minus the column start and the item space, at least 1. For
        // example, x 200, a separator width of 4, column start 50 and item space 20 give 200 + 2 -
        // 50 - 20 = 132.
        int width = Math.max(1, m_x + LegendEditPart.SEPARATOR_WIDTH / 2 - legend.getColumnStart(m_column)
                - LegendEditPart.ITEM_SPACE);
        m_descriptions = m_legendPart.getColumnDescriptions(m_column);
        // Cleared so that each execute records the widths as they are at that moment, in the order
        // of m_descriptions.
        m_oldWidths.clear();
        for (AcmeLegendItemDescription description : m_descriptions) {
            m_oldWidths.add(description.getWidth());
            description.setWidthAnnounce(width);
        }
    }

    @Override
    public void undo()
    {
        // Old widths are matched to descriptions by their position in the list taken at execute.
        for (int i = 0; i < m_descriptions.size(); i++) {
            m_descriptions.get(i).setWidthAnnounce(m_oldWidths.get(i));
        }
    }
}
