package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.ui.editor.diagram.part.BindingPointModel;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;

/**
 * A binding point on a representation border: the outer port or role a binding leads to, drawn
 * in its own style at the place and size the border's layout gives it (its visual information).
 */
public class BindingPointFigure extends Figure {

    private final BindingPointModel m_model;

    private VisualInformation m_visinfo;

    public BindingPointFigure(BindingPointModel model) {
        m_model = model;
    }

    public BindingPointModel getModel() {
        return m_model;
    }

    /**
     * @param visinfo the place (DRAWING_CENTER), size and rotation to draw the outer element at
     */
    public void setVisualInformation(VisualInformation visinfo) {
        m_visinfo = visinfo;
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        // Nothing is drawn until visual information is set.
        if (m_visinfo != null) {
            IAcmeElement outer = m_model.getOuter();
            // The visual information serves as the attribute bearer, and the outer element is
            // always drawn fully opaque.
            AcmeVisElement.paintShape(graphics, VisualizationManager.getVisualization(outer), m_visinfo, outer, 100);
        }
    }
}
