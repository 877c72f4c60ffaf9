package org.valrilor.ui.editor.diagram.assistants.policy;

import org.valrilor.ui.editor.diagram.assistants.request.EditPolicyRequest;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;

/**
 * Installed under {@link EditPolicyRequest#CONNECTION_HANDLE_ROLE}: while the mouse hovers over
 * the host, and while the host is the primary selection, shows a {@link ConnectionHandle} just
 * right of the host's shape, from which a connection is dragged to another element.
 */
public class ConnectionHandleEditPolicy extends AssistantEditPolicy {

    private ConnectionHandle m_handle;

    @Override
    protected void showAssistant(Point referencePoint) {
        // Only one handle at a time; showing again while it is up changes nothing, not even the
        // hide timer.
        if (m_handle != null)
            return;
        m_handle = new ConnectionHandle((GraphicalEditPart) getHost(), new Locator() {
            public void relocate(IFigure target) {
                // Placed against the Acme shape's bounds, 2 px right of its right edge and
                // centered vertically. Example: right edge 100, center y 50 and handle height 11
                // give (102, 45).
                Rectangle shape = FigureHelper.getAcmeFigureBounds(getHostFigure());
                getHostFigure().translateToAbsolute(shape);
                target.translateToRelative(shape);
                target.setLocation(new Point(shape.right() + 2, shape.getCenter().y - target.getSize().height / 2));
            }
        });
        // The policy listens to the handle as well, so entering and leaving it updates the
        // over-assistant flag.
        m_handle.addMouseMotionListener(this);
        getLayer(LayerConstants.HANDLE_LAYER).add(m_handle);
        // A handle shown for a hover starts the hide countdown; a selected host keeps it until
        // deselection.
        if (!shouldAvoidHidingAssistant())
            hideAssistantAfterDelay(2000);
    }

    @Override
    protected void hideAssistant() {
        if (m_handle != null) {
            getLayer(LayerConstants.HANDLE_LAYER).remove(m_handle);
            m_handle = null;
        }
    }

    @Override
    protected boolean isAssistantShowing() {
        return m_handle != null;
    }

    @Override
    protected boolean isAssistant(Object source) {
        // The null check stops a null source from matching while no handle is shown.
        return source != null && source == m_handle;
    }

    /**
     * None: the handle's tool makes the connection, and the assistant policy assigns types.
     */
    @Override
    public Command getCommand(Request request) {
        return null;
    }
}
