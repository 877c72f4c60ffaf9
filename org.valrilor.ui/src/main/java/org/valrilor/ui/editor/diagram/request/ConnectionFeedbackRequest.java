package org.valrilor.ui.editor.diagram.request;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.ui.editor.diagram.figure.VisualizationFeedbackFigure;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.util.IAttributeBearer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.Request;

/**
 * Asks a system's diagram to show figures that preview a connection about to be made (the
 * connector and the lines of its roles) on its feedback layer.
 */
public class ConnectionFeedbackRequest extends Request
{
    /** The type of these requests, equal to the role of the policy that shows them. */
    public static final String REQ_CONNECTION_FEEDBACK = "ConnectionFeedback";

    /**
     * The figures, in the order they were added.
     */
    private final List<IFigure> m_figures = new ArrayList<IFigure>();

    public ConnectionFeedbackRequest()
    {
        // The request type must equal the role the showing policy is installed under.
        super(REQ_CONNECTION_FEEDBACK);
    }

    /**
     * Adds a figure to show.
     */
    public void addFeedbackFigure(IFigure figure)
    {
        m_figures.add(figure);
    }

    public Iterable<IFigure> getFeedbackFigures()
    {
        // Returns the live list, not a copy.
        return m_figures;
    }

    /**
     * A see-through preview of an element, painted through its visualization.
     */
    public static class TransparentVisualizationFeedbackFigure extends VisualizationFeedbackFigure
    {
        /** The opacity of the preview, out of 255. */
        private static final int ALPHA = 96;

        public TransparentVisualizationFeedbackFigure(ElementVisualization vis, AcmeCategory category,
                IAttributeBearer attributes, double zoom)
        {
            super(vis, category, attributes, zoom);
        }

        @Override
        public void paintFigure(Graphics graphics)
        {
            // Set before the visualization paints, so all of it is drawn at 96 of 255, about 38%
            // opacity.
            graphics.setAlpha(ALPHA);
            super.paintFigure(graphics);
        }
    }
}
