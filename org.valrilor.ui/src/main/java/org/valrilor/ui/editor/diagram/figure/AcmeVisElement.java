package org.valrilor.ui.editor.diagram.figure;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.util.Constants;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visualization.IASVisualizationStrategy;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;
import org.eclipse.swt.graphics.Color;

/**
 * The figure of a component or a port (and, through ConnectorFigure, of a connector): the shape
 * of the element's style, drawn by its strategy at the centre, size and rotation the edit part's
 * attributes hold, with the strategy's badges (error, warning, has-representation) and the label.
 * An element with type errors is filled with the error background, one with warnings with the
 * warning background.
 */
public class AcmeVisElement extends Figure implements IAcmeElementFigure, HandleBounds {

    private final IAcmeElement m_model;

    private final ElementEditPart m_part;

    /** Opacity in percent: 100 draws the element as it is, less fades it (highlight mode). */
    private int m_opacity = 100;

    /** The style last marked with a signal background, the background, and the marked copy. */
    private ElementVisualization m_signalSource;

    private Color m_signalColor;

    private ElementVisualization m_signalVis;

    public AcmeVisElement(IAcmeElement model, ElementEditPart part) {
        m_model = model;
        m_part = part;
    }

    public IAcmeElement getModel() {
        return m_model;
    }

    public ElementVisualization getVisualization() {
        return VisualizationManager.getVisualization(m_model);
    }

    /**
     * @return the unrotated box of the shape: DRAWING_SIZE about DRAWING_CENTER, or the bounds when
     *         these are not known
     */
    public Rectangle getShapeBounds() {
        return shapeBounds(m_part.getAttributeBearer(), getBounds());
    }

    /**
     * DRAWING_CENTER is the centre, so the box is shifted back by half its size. A centre of
     * (50,40) and a size of 20x10 give a box at (40,35). Halving is integer, so a width of 21
     * shifts by 10.
     */
    static Rectangle shapeBounds(IAttributeBearer atts, Rectangle fallback) {
        if (atts.hasPoint("DRAWING_CENTER") && atts.hasDimension("DRAWING_SIZE")) {
            Rectangle r = new Rectangle(atts.getPoint("DRAWING_CENTER"), atts.getDimension("DRAWING_SIZE"));
            return r.translate(-r.width / 2, -r.height / 2);
        }
        // A copy is returned, so callers may change it without moving the figure.
        return fallback.getCopy();
    }

    /**
     * Grows the bounds the edit part gives (the box of the shape) by the outline width on each
     * side, since the outline is drawn on the box's edges and a figure paints only inside its
     * bounds.
     */
    @Override
    public void setBounds(Rectangle rect) {
        // A shape of 100x60 at (10,10) with an outline width of 2 gives figure bounds of 104x64 at
        // (8,8).
        int margin = getVisualization().getOutlineWidth();
        super.setBounds(rect.getExpanded(margin, margin));
    }

    /**
     * @return the shape's box, round which the selection handles are placed
     */
    public Rectangle getHandleBounds() {
        return getShapeBounds();
    }

    /**
     * @param opacity in percent; 100 shows the element fully
     */
    public void setTransparent(int opacity) {
        m_opacity = opacity;
        repaint();
    }

    @Override
    protected void paintFigure(Graphics graphics) {
        IAttributeBearer atts = m_part.getAttributeBearer();
        // Error takes precedence over warning when both are signalled.
        ElementVisualization vis = signalled(getVisualization(), atts);
        paintShape(graphics, vis, atts, m_model, m_opacity);
        Rectangle shape = getShapeBounds();
        // The label takes a fade rather than an opacity, so an opacity of 100 means no fade.
        vis.drawLabel(graphics, m_model, shape.getLocation(), shape.getSize(), 100 - m_opacity);
    }

    /**
     * Fills, outlines and decorates the shape of element by the strategy of vis, faded to opacity.
     */
    static void paintShape(Graphics graphics, ElementVisualization vis, IAttributeBearer atts, IAcmeElement element,
            int opacity) {
        IASVisualizationStrategy strategy = vis.getVisualizationStrategy();
        // A strategy missing its required attributes draws nothing, and the graphics state is left
        // untouched.
        if (!strategy.containsRequiredAttributes(atts)) {
            return;
        }
        graphics.pushState();
        // Percent maps onto alpha 0 to 255: 40 gives 102, and a negative opacity clamps to 0. At
        // 100 or above the alpha is left as it was.
        if (opacity < 100) {
            graphics.setAlpha(255 * Math.max(0, opacity) / 100);
        }
        strategy.fillShape(graphics, vis, element.getCategory(), atts);
        strategy.outlineShape(graphics, vis, element.getCategory(), atts);
        strategy.decorateShape(graphics, vis, VisInfoManager.getVisualInformation(element), element.getCategory(), atts);
        // popState restores the alpha and colours, so the fade does not carry over to what is
        // painted next.
        graphics.popState();
    }

    /**
     * vis, or a copy of it filled with the error or warning background when atts signal an error
     * or a warning; the copy is kept while the style and the signal stay the same.
     */
    private ElementVisualization signalled(ElementVisualization vis, IAttributeBearer atts) {
        Color color = null;
        if (atts.hasBoolean("SIGNAL_ERROR") && atts.getBoolean("SIGNAL_ERROR")) {
            color = Constants.DEFAULT_ERROR_BACKGROUND;
        }
        else if (atts.hasBoolean("SIGNAL_WARNING") && atts.getBoolean("SIGNAL_WARNING")) {
            color = Constants.DEFAULT_WARNING_BACKGROUND;
        }
        if (color == null) {
            return vis;
        }
        // These are identity comparisons. The copy is remade only when a different style object or
        // colour comes, which keeps repaints from copying the style each time.
        if (vis != m_signalSource || color != m_signalColor) {
            m_signalVis = vis.copy();
            m_signalVis.setFillColor(color);
            m_signalSource = vis;
            m_signalColor = color;
        }
        return m_signalVis;
    }
}
