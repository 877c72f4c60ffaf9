package org.valrilor.ui.editor.diagram.action;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.jface.action.Action;

/**
 * Leaves the representation shown in a diagram: shows the system that holds the component or
 * connector the representation belongs to, with that element selected.
 */
public class NavigateUpAction extends Action implements UpdateAction
{
    public static final String ID = "$NavUpRep$";

    private final DiagramEditor m_editor;

    /**
     * @param editor the diagram to navigate in; null for the diagram of the active editor
     */
    public NavigateUpAction(DiagramEditor editor)
    {
        super("Navigate to parent system");
        setId(ID);
        setToolTipText("Show the system that holds this representation");
        setImageDescriptor(ImageManager.getImageDescriptor("ID_NAV_UP"));
        m_editor = editor;
        // Sets the initial enabled state.
        update();
    }

    private DiagramEditor getEditor()
    {
        // Read anew on each call, so without a fixed editor the action follows whichever diagram
        // editor is current.
        return m_editor != null ? m_editor : EclipseHelper.getCurrentDiagramEditor();
    }

    /**
     * Returns the component or connector whose representation the diagram shows, or null.
     */
    private IAcmeElement getBearer()
    {
        DiagramEditor editor = getEditor();
        IAcmeSystem system = editor == null ? null : editor.getSystem();
        IAcmeRepresentation rep = system == null ? null : system.getParentRepresentation();
        return rep == null ? null : rep.getParent();
    }

    @Override
    public void update()
    {
        // Without a fixed editor the action stays enabled, since the active editor can change; run
        // checks the bearer again.
        setEnabled(m_editor == null || getBearer() != null);
    }

    @Override
    public void run()
    {
        IAcmeElement bearer = getBearer();
        // Nothing happens unless the bearer itself belongs to a system.
        if (bearer == null || !(bearer.getParent() instanceof IAcmeSystem)) {
            return;
        }
        DiagramEditor editor = getEditor();
        // The switch comes first, so the element is revealed in the parent system's diagram.
        editor.getMultiPageEditor().switchToSystem((IAcmeSystem) bearer.getParent());
        editor.revealElement(bearer);
    }
}
