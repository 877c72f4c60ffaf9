package org.valrilor.ui.legend.part;

import org.valrilor.ui.legend.figure.LegendItemLabel;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;

/**
 * Edits a legend item description in place: the editor starts with the description's text, in
 * the description's font.
 */
public class LegendLabelEditManager extends DirectEditManager
{
    public LegendLabelEditManager(GraphicalEditPart source, Class editorType, CellEditorLocator locator)
    {
        super(source, editorType, locator);
    }

    @Override
    protected void initCellEditor()
    {
        // The edited part's figure must be a LegendItemLabel, or this cast fails.
        LegendItemLabel label = (LegendItemLabel) getEditPart().getFigure();
        getCellEditor().setValue(label.getText());
        // The control uses the label's font so the text keeps its size while it is edited.
        getCellEditor().getControl().setFont(label.getFont());
    }
}
