package org.valrilor.ui.editor.diagram.assistants.policy;

import org.valrilor.ui.editor.diagram.assistants.tool.ConnectionHandleTool;
import org.eclipse.draw2d.Locator;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;

/**
 * A handle on an element from which a connection is dragged to another element
 * ({@link ConnectionHandleTool}).
 */
public class ConnectionHandle extends AbstractHandle {

    public ConnectionHandle(GraphicalEditPart owner, Locator locator) {
        super(owner, locator);
    }

    @Override
    protected DragTracker createDragTracker() {
        return new ConnectionHandleTool(this);
    }

    @Override
    public GraphicalEditPart getOwner() {
        return super.getOwner();
    }
}
