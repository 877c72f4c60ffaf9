package org.valrilor.ui.editor.diagram.annotation.part;

import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.tools.CellEditorLocator;
import org.eclipse.gef.tools.DirectEditManager;

/**
 * Edits the text of a label or note annotation in place, starting from the annotation's text.
 */
public class LabelEditManager extends DirectEditManager
{
    public LabelEditManager(GraphicalEditPart source, Class editorType, CellEditorLocator locator)
    {
        super(source, editorType, locator);
    }

    @Override
    protected void initCellEditor()
    {
        // The model must be a LabelAnnotation. A null label starts the editor empty.
        String text = ((LabelAnnotation) getEditPart().getModel()).getLabel();
        getCellEditor().setValue(text == null ? "" : text); //$NON-NLS-1$
        // Uses the figure's font so the text keeps its look while it is edited.
        getCellEditor().getControl().setFont(getEditPart().getFigure().getFont());
    }
}
