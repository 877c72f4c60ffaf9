package org.valrilor.ui.legend.action;

import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.legend.command.GenerateLegendCommand;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Design > Generate Legend: gives the system the diagram shows a legend of the element types it
 * uses, through the diagram's command stack, so that undo takes it back.
 */
public class GenerateLegendAction implements IEditorActionDelegate
{
    private DiagramEditor m_diagram;

    public void setActiveEditor(IAction action, IEditorPart editor)
    {
        // Null when there is no editor or it does not adapt to DiagramEditor. In that case run
        // does nothing.
        m_diagram = editor == null ? null : editor.getAdapter(DiagramEditor.class);
    }

    public void run(IAction action)
    {
        if (m_diagram != null) {
            m_diagram.getGraphicalViewer().getEditDomain().getCommandStack()
                    .execute(new GenerateLegendCommand(m_diagram.getSystem()));
        }
    }

    /**
     * The selection plays no part, because the legend covers the whole system.
     */
    public void selectionChanged(IAction action, ISelection selection)
    {
    }
}
