package org.valrilor.ui.legend.part;

import org.valrilor.ui.legend.figure.LegendItemLabel;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;

/**
 * Places the text editor of a legend item description over the description, at least as wide as
 * the description and as tall as the text needs.
 */
public class LabelCellEditorLocator implements CellEditorLocator
{
    private final LegendItemLabel m_label;

    public LabelCellEditorLocator(LegendItemLabel label)
    {
        m_label = label;
    }

    public void relocate(CellEditor celleditor)
    {
        // The cell editor's control must be a Text.
        Text text = (Text) celleditor.getControl();
        // Copied so that translating to absolute coordinates leaves the label's own client area
        // untouched.
        Rectangle bounds = m_label.getClientArea().getCopy();
        m_label.translateToAbsolute(bounds);
        // The text is wrapped at the label's width, and the editor never gets smaller than the
        // label. For example, a label of 80x16 whose text needs 80x32 gives an editor of 80x32.
        Point pref = text.computeSize(bounds.width, SWT.DEFAULT);
        text.setBounds(bounds.x, bounds.y, Math.max(bounds.width, pref.x), Math.max(bounds.height, pref.y));
    }
}
