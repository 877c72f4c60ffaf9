package org.valrilor.ui.editor.diagram.action;

import java.util.Comparator;

import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBearer;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.Action;

/**
 * Shows, in the editor, the system of the representation of a component or connector (the
 * first representation by name when it has several). Elements without representation are left
 * as they are.
 */
public class DrillDownAction extends Action
{
    private final ValriLorMultiPageEditor m_editor;

    /**
     * Null until setEditPart is called; run then does nothing.
     */
    private EditPart m_part;

    public DrillDownAction(ValriLorMultiPageEditor editor)
    {
        super("Open Representation");
        m_editor = editor;
    }

    /**
     * Sets the edit part of the element to drill into.
     */
    public void setEditPart(EditPart part)
    {
        m_part = part;
    }

    @Override
    public void run()
    {
        if (m_editor == null || m_part == null || !(m_part.getModel() instanceof IAcmeRepresentationBearer)) {
            return;
        }
        IAcmeRepresentationBearer bearer = (IAcmeRepresentationBearer) m_part.getModel();
        // Names compare with String.compareTo, so case counts ("B" sorts before "a"), and a null
        // name throws NullPointerException. An empty list does nothing.
        bearer.getRepresentations().stream().min(Comparator.comparing(IAcmeRepresentation::getName))
                .ifPresent(rep -> m_editor.switchToSystem(rep.getSystem()));
    }
}
