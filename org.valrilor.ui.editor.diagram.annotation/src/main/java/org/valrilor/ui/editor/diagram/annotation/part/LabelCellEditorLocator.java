package org.valrilor.ui.editor.diagram.annotation.part;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.jface.viewers.CellEditor;

/**
 * Lays the cell editor of a direct edit over the bounds of the edited figure.
 */
public class LabelCellEditorLocator implements CellEditorLocator
{
    private final IFigure figure;

    public LabelCellEditorLocator(IFigure figure)
    {
        this.figure = figure;
    }

    @Override
    public void relocate(CellEditor celleditor)
    {
        // Copied because translateToAbsolute changes the rectangle in place, and the figure's
        // client area must not move.
        Rectangle rect = figure.getClientArea().getCopy();
        figure.translateToAbsolute(rect);
        // The absolute figure coordinates are used directly as the control's bounds.
        celleditor.getControl().setBounds(rect.x, rect.y, rect.width, rect.height);
    }
}
