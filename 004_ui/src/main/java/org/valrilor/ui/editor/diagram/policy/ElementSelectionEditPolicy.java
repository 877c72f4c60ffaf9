package org.valrilor.ui.editor.diagram.policy;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.IAcmeSystem;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;

/**
 * The selection policy of diagram elements: selected elements get the resize handles their
 * visualization allows ({@link ConstrainedResizeHandleKit}). A system, which fills the diagram,
 * gets no handles and cannot be dragged.
 */
public class ElementSelectionEditPolicy extends ResizableEditPolicy
{
    @SuppressWarnings("rawtypes")
    @Override
    protected List createSelectionHandles()
    {
        List handles = new ArrayList();
        if (!isSystem()) {
            ConstrainedResizeHandleKit.addHandles((GraphicalEditPart) getHost(), handles);
        }
        return handles;
    }

    @Override
    public boolean isDragAllowed()
    {
        return !isSystem() && super.isDragAllowed();
    }

    private boolean isSystem()
    {
        return getHost().getModel() instanceof IAcmeSystem;
    }
}
