/*
 * Draws the handle from which a connection is dragged: an 11 by 11 figure placed by the locator it
 * is given, tracked by a ConnectionHandleTool bound to this handle, and painted as a light-blue
 * disc with a blue outline and a rightward arrow.
 */
package org.valrilor.ui.editor.diagram.assistants.policy;

import org.valrilor.ui.editor.diagram.assistants.tool.ConnectionHandleTool;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.handles.AbstractHandle;

/**
 * A handle on an element from which a connection is dragged to another element
 * ({@link ConnectionHandleTool}): a small blue circle with an arrow pointing away from the element.
 */
public class ConnectionHandle extends AbstractHandle {

    private static final int SIZE = 11;

    public ConnectionHandle(GraphicalEditPart owner, Locator locator) {
        super(owner, locator);
        setSize(SIZE, SIZE);
        setToolTip(new Label("Connect"));
    }

    @Override
    protected DragTracker createDragTracker() {
        return new ConnectionHandleTool(this);
    }

    /**
     * Narrows the return type so callers get the owner as a GraphicalEditPart without a cast; the
     * constructor only accepts one.
     */
    @Override
    public GraphicalEditPart getOwner() {
        return super.getOwner();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        Rectangle r = getBounds().getCopy().resize(-1, -1);
        graphics.setBackgroundColor(ColorConstants.lightBlue);
        graphics.fillOval(r);
        graphics.setForegroundColor(ColorConstants.blue);
        graphics.drawOval(r);
        // The shaft lies on the vertical middle, r.y + 5 for the 10-pixel r, and two strokes
        // starting 3 pixels back meet at right() - 2 as the arrow head.
        int y = r.y + r.height / 2;
        graphics.drawLine(r.x + 2, y, r.right() - 2, y);
        graphics.drawLine(r.right() - 5, y - 3, r.right() - 2, y);
        graphics.drawLine(r.right() - 5, y + 3, r.right() - 2, y);
    }
}
