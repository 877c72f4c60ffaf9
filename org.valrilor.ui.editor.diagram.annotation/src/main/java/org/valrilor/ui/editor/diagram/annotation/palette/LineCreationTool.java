/*
 * Lets the user draw a line annotation by pressing the left button, dragging and releasing, and
 * records both ends in the create request's extended data under the START and END keys. A press
 * locks the target edit part and fetches its SnapToHelper. Each drag step redraws a dotted preview
 * line on the feedback layer. The release stores the end, snaps both points unless Alt is held,
 * erases the feedback and performs the creation. The feedback figure is dropped on release or
 * deactivation, and the snap helper is dropped on deactivation.
 */
package org.valrilor.ui.editor.diagram.annotation.palette;

import org.valrilor.ui.editor.diagram.annotation.model.command.LineAnnotationCreateCommand;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionRectangle;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.SnapToHelper;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;

/**
 * Creates a line annotation by dragging from a start point to an end point.
 */
public class LineCreationTool extends CreationTool {

    private LineFeedbackFigure lineFeedbackFigure;

    /**
     * Null when the locked target part offers no SnapToHelper adapter, which turns snapping off.
     */
    private SnapToHelper helper;

    /**
     * Creates a new LineCreationTool.
     */
    public LineCreationTool(CreationFactory factory) {
        super(factory);
    }

    /**
     * Only button 1 starts a line. The start point is recorded only on the move from the initial
     * state to the drag state, so a further press during a drag leaves START unchanged.
     */
    protected boolean handleButtonDown(int button) {
        if (button != 1) {
            setState(STATE_INVALID);
            handleInvalidInput();
            return true;
        }

        if (stateTransition(STATE_INITIAL, STATE_DRAG)) {
            getCreateRequest().setLocation(getLocation());
            lockTargetEditPart(getTargetEditPart());
            helper = getTargetEditPart().getAdapter(SnapToHelper.class);
            getTargetRequest().getExtendedData().put(LineAnnotationCreateCommand.START, getStartLocation());
        }
        return true;
    }

    /**
     * If dragging, shows creation feedback to the user.
     */
    protected boolean handleDragInProgress() {
        boolean ret = super.handleDragInProgress();
        if (isInState(STATE_DRAG_IN_PROGRESS)) {
            showCreationFeedback();
        }
        return ret;
    }

    private void showCreationFeedback() {
        // Copies are needed because translateToRelative changes its argument in place, while the
        // tool's own locations must stay in absolute coordinates.
        Point start = getStartLocation().getCopy();
        Point end = getLocation().getCopy();

        getFeedbackFigure().translateToRelative(start);
        getFeedbackFigure().translateToRelative(end);

        getFeedbackFigure().setStart(start);
        getFeedbackFigure().setEnd(end);
    }

    private LineFeedbackFigure getFeedbackFigure() {
        if (lineFeedbackFigure == null) {
            lineFeedbackFigure = new LineFeedbackFigure();
            addFeedback(lineFeedbackFigure);
        }
        return lineFeedbackFigure;
    }

    protected void handleFinished() {
        super.handleFinished();
    }

    public void deactivate() {
        // Feedback exists only while a drag is in progress, so only then is it erased.
        if (isInState(STATE_DRAG_IN_PROGRESS)) {
            eraseCreationFeedback();
            eraseTargetFeedback();
        }
        super.deactivate();
        setState(STATE_TERMINAL);
        helper = null;
    }

    private void eraseCreationFeedback() {
        if (lineFeedbackFigure != null) {
            removeFeedback(lineFeedbackFigure);
            lineFeedbackFigure = null;
        }
    }

    /**
     * END is stored first so that snapping sees both points. Snapping runs before the terminal
     * transition because it only acts while a drag is in progress. A release without movement,
     * still in the drag state, creates the line from the unsnapped points.
     */
    protected boolean handleButtonUp(int button) {
        getTargetRequest().getExtendedData().put(LineAnnotationCreateCommand.END, getLocation());
        updateTargetRequest();
        if (stateTransition(STATE_DRAG | STATE_DRAG_IN_PROGRESS, STATE_TERMINAL)) {
            eraseTargetFeedback();
            eraseCreationFeedback();
            performCreation(button);
        }
        handleFinished();
        return true;
    }

    /**
     * Does not call CreationTool's version, so the request location changes here only when
     * snapping applies. Each point is snapped as a zero-size rectangle on all four sides and
     * replaced by the snapped rectangle's top-left corner.
     */
    protected void updateTargetRequest() {
        CreateRequest req = (CreateRequest)getTargetRequest();

        if (isInState(STATE_DRAG_IN_PROGRESS) && !getCurrentInput().isAltKeyDown() && helper != null) {
            Point start = (Point) req.getExtendedData().get(LineAnnotationCreateCommand.START);
            Rectangle bounds = new Rectangle(start, start);
            PrecisionRectangle baseRect = new PrecisionRectangle(bounds);
            PrecisionRectangle result = baseRect.getPreciseCopy();
            helper.snapRectangle(req, PositionConstants.NSEW, baseRect, result);

            req.getExtendedData().put(LineAnnotationCreateCommand.START, result.getLocation());


            // The end point is the pointer location; the snapped value is written to the request
            // location and to END.
            Point end = getLocation();
            bounds = new Rectangle(end, end);
            baseRect = new PrecisionRectangle(bounds);
            result = baseRect.getPreciseCopy();
            helper.snapRectangle(req, PositionConstants.NSEW, baseRect, result);
            req.setLocation(result.getLocation());
            req.getExtendedData().put(LineAnnotationCreateCommand.END, result.getLocation());
        }
    }

    /**
     * Paints the drag preview as a dotted white line in XOR mode between start and end.
     */
    class LineFeedbackFigure extends Figure {

        Point start, end;

        protected void paintFigure(Graphics graphics) {
            Rectangle bounds = getBounds().getCopy();
            bounds.width--;
            bounds.height--;
            graphics.setXORMode(true);
            graphics.setForegroundColor(ColorConstants.white);
            graphics.setBackgroundColor(ColorConstants.black);
            graphics.setLineStyle(Graphics.LINE_DOT);
            CreateRequest request = (CreateRequest) getTargetRequest();
            graphics.drawLine(start, end);
        }

        /**
         * The bounds become the rectangle spanning both ends once both are set. Because the tool
         * sets start first, the first bounds appear on setEnd.
         */
        public void setEnd(Point end) {
            this.end = end;
            if (start != null) {
                setBounds(new Rectangle(start, end));
            }
        }

        public void setStart(Point start) {
            this.start = start;
            if (end != null) {
                setBounds(new Rectangle(start, end));
            }
        }
    }
}
