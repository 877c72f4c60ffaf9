/*
 * Lets a line annotation be resized by dragging either of its ends. Two handles, one on each end
 * of the host Polyline, start the drag. While it runs, a dotted Polyline feedback copies the
 * host's points and puts the pointer location in place of the dragged end. On release the request
 * is rewrapped as a resize-children request and turned into a ChangeLineCommand for the end named
 * by "point_index" in the request's extended data.
 */
package org.valrilor.ui.editor.diagram.annotation.policy;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.editor.diagram.annotation.line.LineConstants;
import org.valrilor.ui.editor.diagram.annotation.line.LineHandle;
import org.valrilor.ui.editor.diagram.annotation.line.LineLocator;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.command.ChangeLineCommand;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Locator;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.handles.AbstractHandle;
import org.eclipse.gef.handles.ResizeHandle;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Provides handles at both ends of a line and draws a dotted feedback line while the resize is
 * being performed.
 */
public class LineResizePolicy
        extends ResizableEditPolicy {

    /**
     * One handle at each end of the polyline. The same START and END mark the first and last end in
     * showChangeBoundsFeedback.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected List createSelectionHandles() {
        List<AbstractHandle> list = new ArrayList<AbstractHandle>();
        Polyline pl = (Polyline) getHostFigure();
        // Each locator gets the same START or END constant as its handle, which pairs each handle
        // with its end.
        Locator l1 = new LineLocator(pl, LineConstants.START);
        Locator l2 = new LineLocator(pl, LineConstants.END);
        ResizeHandle h1 = new LineHandle((GraphicalEditPart) getHost(),
                                         l1,
                                         Cursors.CROSS,
                                         LineConstants.START);
        ResizeHandle h2 = new LineHandle((GraphicalEditPart) getHost(),
                                         l2,
                                         Cursors.CROSS,
                                         LineConstants.END);
        list.add(h1);
        list.add(h2);
        return list;
    }

    @Override
    protected IFigure createDragSourceFeedbackFigure() {
        // Starts with no points; showChangeBoundsFeedback fills it, and addFeedback places it on
        // the feedback layer above the diagram.
        Polyline pl = new Polyline();
        pl.setLineStyle(Graphics.LINE_DOT);
        addFeedback(pl);
        return pl;
    }

    @Override
    protected void showChangeBoundsFeedback(ChangeBoundsRequest request) {

        // With several parts selected, a resize returns before the feedback is touched, so no
        // dotted line is drawn for it.
        if (this.getHost().getViewer().getSelectedEditParts().size() > 1 && "resize".equals(request.getType())) { return; }
        Polyline feedback = (Polyline) getDragSourceFeedbackFigure();
        // Cleared on every call because the points are rebuilt from the host each time the pointer
        // moves.
        feedback.removeAllPoints();

        Point current = request.getLocation();
        int theEnd = LineConstants.START;
        Polyline line = (Polyline) getHostFigure();

        // Any other request type, such as a move, leaves the feedback empty after the clear.
        if ("resize".equals(request.getType())) {
            Point ps =
                    (Point) request.getExtendedData().get("start_location");
            // Without "start_location" nothing is drawn.
            if (ps != null)
            {
                // Counts as the first end only on an exact match; any other point is treated as
                // the last end. E.g. with points (10,10),(50,40): (10,10) gives START, while
                // (50,40) or (30,25) gives END.
                if (ps.equals(line.getPoints().getFirstPoint()))
                {
                    theEnd = LineConstants.START;
                }
                else
                {
                    theEnd = LineConstants.END;
                }

                // getPoint(i) returns a new Point, so translating it leaves the host untouched;
                // absolute and then feedback-relative coordinates keep the copy aligned under zoom
                // or scroll.
                for (int i = 0; i < line.getPoints().size(); i++)
                {
                    Point point = line.getPoints().getPoint(i);
                    getHostFigure().translateToAbsolute(point);
                    feedback.getParent().translateToRelative(point);
                    feedback.addPoint(point);
                }


                // Copied so that translating it does not change the request's own location.
                current = current.getCopy();
                feedback.getParent().translateToRelative(current);

                // Only the dragged end is replaced; the interior points keep the host's positions.
                if (theEnd == LineConstants.START)
                {
                    feedback.setPoint(current, 0);
                }
                else if (theEnd == LineConstants.END)
                {
                    feedback.setPoint(current, line.getPoints().size() - 1);

                }
            }
        }


    }

    @Override
    protected Command getResizeCommand(ChangeBoundsRequest request) {
        // Rewrapped as a resize-children request, from which the line's change is built: the end
        // the handle names ("point_index") goes to the location, in the line's coordinates.
        ChangeBoundsRequest req =
                new ChangeBoundsRequest(RequestConstants.REQ_RESIZE_CHILDREN);
        req.setEditParts(getHost());
        req.setMoveDelta(request.getMoveDelta());
        req.setSizeDelta(request.getSizeDelta());

        // The copy leaves the request's location unchanged while being moved into the host
        // figure's relative coordinates.
        Point location = request.getLocation().getCopy();

        Point point = (Point) request.getExtendedData().get("start_location");
        getHostFigure().translateToRelative(location);
        req.setLocation(location);
        // Extended data is passed through, "start_location" and "point_index" with it.
        req.setExtendedData(request.getExtendedData());
        req.setResizeDirection(request.getResizeDirection());

        // The command gets the end index from the passed-through extended data and the translated
        // location, and setRequest gives it the rewrapped request.
        ChangeLineCommand command = new ChangeLineCommand((LineAnnotation) getHost().getModel(),
                (Integer) req.getExtendedData().get("point_index"), location);
        command.setRequest(req);
        return command;
    }
}
