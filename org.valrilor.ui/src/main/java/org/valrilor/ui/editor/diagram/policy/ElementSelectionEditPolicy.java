package org.valrilor.ui.editor.diagram.policy;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.valrilor.ui.editor.diagram.part.RoleMidHandle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;

/**
 * The selection policy of diagram elements: selected elements get the resize handles their
 * visualization allows ({@link ConstrainedResizeHandleKit}), a role also the handle of its end.
 * A system, which fills the diagram, gets no handles and cannot be dragged.
 */
public class ElementSelectionEditPolicy extends ResizableEditPolicy
{
    @SuppressWarnings("rawtypes")
    @Override
    protected List createSelectionHandles()
    {
        List handles = new ArrayList();
        // A system gets no resize handles, but a role still gets its end handle below.
        if (!isSystem()) {
            ConstrainedResizeHandleKit.addHandles((GraphicalEditPart) getHost(), handles);
        }
        if (getHost() instanceof RoleEditPart) {
            // The end handle goes last, over the resize handle at the same place.
            RoleEditPart role = (RoleEditPart) getHost();
            // The handle sits half the decoration's width from the end. For example, a decoration
            // 20 wide puts it 10 away.
            int distance = role.getFigure().getDecoration().getShapeBounds().width / 2;
            handles.add(new RoleMidHandle(role, true, distance));
        }
        return handles;
    }

    @Override
    public boolean isDragAllowed()
    {
        // A system cannot be dragged, whatever the superclass allows.
        return !isSystem() && super.isDragAllowed();
    }

    private boolean isSystem()
    {
        return getHost().getModel() instanceof IAcmeSystem;
    }
}
