/*
 * Draws the outline on the feedback layer from two flags: the selected flag, set by showSelection
 * and hideSelection, and the targeted flag, set by connection start or end requests. Each change
 * to either flag goes through updateOutline. That method creates the rectangle when it is first
 * needed, repositions it on every call and removes it only once both flags are false.
 */
package org.valrilor.ui.editor.diagram.connection.palette.policy;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

/**
 * Outlines its element with a dashed rectangle while the element is selected, and while a
 * connection tool points at it as an end of the connection being made.
 */
public class ItemOutlineEditPolicy extends SelectionEditPolicy
{
    private IFigure m_outline;

    private boolean m_selected;

    private boolean m_targeted;

    @Override
    protected void showSelection()
    {
        m_selected = true;
        updateOutline();
    }

    @Override
    protected void hideSelection()
    {
        m_selected = false;
        updateOutline();
    }

    @Override
    public void showTargetFeedback(Request request)
    {
        // Other request types, such as moves or creations, give no outline. eraseTargetFeedback
        // clears the flag for any request type.
        if (RequestConstants.REQ_CONNECTION_START.equals(request.getType())
                || RequestConstants.REQ_CONNECTION_END.equals(request.getType())) {
            m_targeted = true;
            updateOutline();
        }
    }

    @Override
    public void eraseTargetFeedback(Request request)
    {
        m_targeted = false;
        updateOutline();
    }

    private void updateOutline()
    {
        IFigure layer = getLayer(LayerConstants.FEEDBACK_LAYER);
        if (m_selected || m_targeted) {
            if (m_outline == null) {
                m_outline = new RectangleFigure();
                m_outline.setForegroundColor(ColorConstants.blue);
                ((RectangleFigure) m_outline).setFill(false);
                ((RectangleFigure) m_outline).setLineStyle(Graphics.LINE_DASH);
                layer.add(m_outline);
            }
            // Expanding by 2 on each side adds 4 to the width and height. For example, a 100x50
            // host at (10,10) gets a 104x54 outline at (8,8), so the dashes sit just outside the
            // host.
            Rectangle bounds = getHostFigure().getBounds().getCopy().expand(2, 2);
            // The host's bounds are relative to its parent. Going to absolute coordinates and then
            // into the outline's own coordinates lines the rectangle up on the feedback layer
            // under zoom or scrolling.
            getHostFigure().translateToAbsolute(bounds);
            m_outline.translateToRelative(bounds);
            m_outline.setBounds(bounds);
        } else if (m_outline != null) {
            // Dropping the reference makes the next showing build and add a fresh figure.
            layer.remove(m_outline);
            m_outline = null;
        }
    }
}
