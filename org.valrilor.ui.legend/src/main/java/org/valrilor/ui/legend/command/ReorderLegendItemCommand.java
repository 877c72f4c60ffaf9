/*
 * Moves an item's icon and description so they sit before or after another icon of the same
 * column. Before execute, callers choose the item with setIcon or setDescription and the side with
 * setBefore. Execute records the item's old neighbouring icons so that undo can put the pair back
 * beside one of them.
 */
package org.valrilor.ui.legend.command;

import java.util.List;

import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.AcmeLegendItemIcon;
import org.valrilor.ui.legend.model.ILegendModel;
import org.eclipse.gef.commands.Command;

/**
 * Moves a legend item (its icon and description together) before or after another item of its
 * column; undo puts it back between its old neighbours.
 */
public class ReorderLegendItemCommand extends Command
{
    private final AcmeLegend m_legend;

    private final AcmeLegendItemIcon m_relativeTo;

    private boolean m_before;

    private AcmeLegendItemIcon m_icon;

    private AcmeLegendItemIcon m_oldNext;

    private AcmeLegendItemIcon m_oldPrevious;

    public ReorderLegendItemCommand(AcmeLegend legend, AcmeLegendItemIcon relativeTo)
    {
        super("Reorder legend item");
        m_legend = legend;
        m_relativeTo = relativeTo;
    }

    public void setBefore(boolean before)
    {
        m_before = before;
    }

    public void setDescription(AcmeLegendItemDescription description)
    {
        m_icon = description.getItemIcon();
    }

    public void setIcon(AcmeLegendItemIcon icon)
    {
        m_icon = icon;
    }

    @Override
    public boolean canExecute()
    {
        // Refuses a missing item or anchor, a move relative to itself, and any move across
        // columns.
        return m_icon != null && m_relativeTo != null && m_icon != m_relativeTo
                && m_icon.getColumn() == m_relativeTo.getColumn();
    }

    @Override
    public void execute()
    {
        List<ILegendModel> items = m_legend.getItems();
        int index = items.indexOf(m_icon);
        // The old neighbours are the slots two after and two before the icon; neighbour keeps one
        // only if it is an icon in the same column, else null. Example: an icon at index 4 checks
        // indexes 6 and 2.
        m_oldNext = neighbour(items, index + 2);
        m_oldPrevious = neighbour(items, index - 2);
        move(m_relativeTo, m_before);
    }

    @Override
    public void undo()
    {
        // The item goes back before its old next icon, or, when there was none, after its old
        // previous one.
        move(m_oldNext != null ? m_oldNext : m_oldPrevious, m_oldNext != null);
    }

    private AcmeLegendItemIcon neighbour(List<ILegendModel> items, int index)
    {
        if (index < 0 || index >= items.size() || !(items.get(index) instanceof AcmeLegendItemIcon)) {
            return null;
        }
        AcmeLegendItemIcon icon = (AcmeLegendItemIcon) items.get(index);
        return icon.getColumn() == m_icon.getColumn() ? icon : null;
    }

    private void move(AcmeLegendItemIcon insertionPoint, boolean before)
    {
        AcmeLegendItemDescription description = m_icon.getItemDescription();
        // Both halves are removed before inserting, so the pair is not listed twice.
        m_legend.removeItem(m_icon);
        m_legend.removeItem(description);
        m_legend.insertLegendItem(insertionPoint, m_icon, description, before);
    }
}
