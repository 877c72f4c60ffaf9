package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.util.AttributeMap;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * The border of a representation in the diagram of its system: the shape of the component or
 * connector the representation belongs to, drawn large behind the inner elements. Its shape
 * bounds hold that shape; its bounds also hold the binding points on it.
 */
public class RepresentationBorderFigure extends Figure {

    /**
     * Must be set before the first paint, because paintFigure reads the model's parent.
     */
    private IAcmeRepresentation m_model;

    private Rectangle m_shapeBounds = new Rectangle();

    public void setModel(IAcmeRepresentation model) {
        m_model = model;
    }

    public Rectangle getShapeBounds() {
        // A copy, so callers cannot change the stored box.
        return m_shapeBounds.getCopy();
    }

    public void setShapeBounds(Rectangle bounds) {
        m_shapeBounds = bounds.getCopy();
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        // The style is that of the representation's parent (its component or connector), not of
        // the representation itself.
        IAcmeElement outer = m_model.getParent();
        ElementVisualization vis = VisualizationManager.getVisualization(outer);
        AttributeMap atts = new AttributeMap();
        atts.put("DRAWING_CENTER", m_shapeBounds.getCenter());
        // two pixels smaller, so that the outline on its edges stays inside the bounds
        atts.put("DRAWING_SIZE", m_shapeBounds.getSize().getExpanded(-2, -2));
        // 100 is the opacity in percent, so the border is drawn fully, as RoleFigure does at its
        // default.
        AcmeVisElement.paintShape(graphics, vis, atts, outer, 100);
    }
}
