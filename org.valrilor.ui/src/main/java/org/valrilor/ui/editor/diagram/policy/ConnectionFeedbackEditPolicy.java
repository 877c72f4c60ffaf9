/*
 * Shows the figures carried by a ConnectionFeedbackRequest on the GEF feedback layer, and erasing
 * the request takes those same figures off again. Before adding new figures, the show step clears
 * every Polyline and transparent visualization feedback figure already on the layer, so figures
 * from an earlier show without a matching erase do not pile up. Requests of any other type skip
 * this handling, and both methods always pass the request on to the superclass.
 */
package org.valrilor.ui.editor.diagram.policy;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.editor.diagram.request.ConnectionFeedbackRequest;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;

/**
 * The <code>ConnectionFeedbackEditPolicy</code> shows the feedback figures carried by a
 * {@link ConnectionFeedbackRequest} on the feedback layer.
 */
public class ConnectionFeedbackEditPolicy extends GraphicalEditPolicy {

    @SuppressWarnings("unchecked")
    @Override
    public void showSourceFeedback (final Request request) {
        if (request instanceof ConnectionFeedbackRequest) {
            ConnectionFeedbackRequest req = (ConnectionFeedbackRequest) request;
            IFigure layer = getLayer (LayerConstants.FEEDBACK_LAYER);

            // Remove feedback figures left over from earlier requests before adding the new ones.
            List children = layer.getChildren ();
            if (!children.isEmpty ()) {
                // The children are copied before the loop, because removing figures while
                // iterating the layer's live child list would change that list under the loop.
                List cc = new ArrayList (children);
                for (Object obj : cc) {
                    // This clears any Polyline on the feedback layer, not only the ones this
                    // policy added.
                    if (obj instanceof Polyline
                            || obj instanceof ConnectionFeedbackRequest.TransparentVisualizationFeedbackFigure) {
                        layer.remove ((IFigure) obj);
                    }
                }
            }

            for (IFigure fig : req.getFeedbackFigures ()) {
                layer.add (fig);
            }
        }
        super.showSourceFeedback (request);
    }

    @Override
    public void eraseSourceFeedback (final Request request) {
        if (request instanceof ConnectionFeedbackRequest) {
            ConnectionFeedbackRequest req = (ConnectionFeedbackRequest) request;
            IFigure layer = getLayer (LayerConstants.FEEDBACK_LAYER);
            // Erase removes only the figures this request returns now, so it relies on the request
            // handing back the same figures that show added.
            for (IFigure fig : req.getFeedbackFigures ()) {
                layer.remove (fig);
            }
        }
        super.eraseSourceFeedback (request);
    }

}
