package org.valrilor.ui.editor.diagram;

import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ZoomComboContributionItem;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The zoom combo of the diagram toolbar. It follows the zoom of the diagram editor it is bound
 * to, and of the diagram of any editor that becomes active.
 */
public class DynamicZoomContributionItem extends ZoomComboContributionItem implements IPartListener
{
    private DiagramEditor m_editor;

    public DynamicZoomContributionItem(IWorkbenchPage page, DiagramEditor editor)
    {
        super(page);
        setEditor(editor);
    }

    /**
     * Binds the combo to the zoom of the given diagram editor.
     */
    public void setEditor(DiagramEditor editor)
    {
        m_editor = editor;
        // Only an editor that has a graphical viewer supplies the zoom manager; otherwise the
        // combo keeps the one it has.
        if (editor != null && editor.getGraphicalViewer() != null) {
            setZoomManager(editor.getZoomManager());
        }
    }

    @Override
    public void partActivated(IWorkbenchPart part)
    {
        // Any part that adapts to a zoom manager drives the combo; for other parts the combo
        // returns to the bound editor's zoom.
        ZoomManager zoom = part.getAdapter(ZoomManager.class);
        if (zoom != null) {
            setZoomManager(zoom);
        } else if (m_editor != null && m_editor.getGraphicalViewer() != null) {
            setZoomManager(m_editor.getZoomManager());
        }
    }

    @Override
    public void partBroughtToTop(IWorkbenchPart part)
    {
    }

    @Override
    public void partClosed(IWorkbenchPart part)
    {
        // Only the binding is dropped; the combo keeps the zoom manager it had.
        if (m_editor != null && part.getAdapter(DiagramEditor.class) == m_editor) {
            m_editor = null;
        }
    }

    @Override
    public void partDeactivated(IWorkbenchPart part)
    {
    }

    @Override
    public void partOpened(IWorkbenchPart part)
    {
    }
}
