/*
 * Lets the user drag out a shape annotation while a dotted ghost of the shape, sized from the
 * create request, follows the pointer. The feedback figure is built lazily from the request's new
 * object and kept in a field. It is removed before creation on release, or when the tool is
 * deactivated mid drag.
 */
package org.valrilor.ui.editor.diagram.annotation.palette;

import org.valrilor.ui.editor.diagram.annotation.figure.ShapeFeedbackFigure;
import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;

/**
 * Creates objects specified by the associated {@link CreationFactory}.
 */
public class ShapeCreationTool extends CreationTool {

	private ShapeFeedbackFigure shapeFeedbackFigure;
	
    /**
     * Creates a new ShapeCreationTool.
     */
    public ShapeCreationTool(CreationFactory factory) {
        super(factory);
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
        // The request's location and size are copied into a new rectangle, so converting it to
        // feedback-layer coordinates leaves the request untouched.
        CreateRequest req = (CreateRequest) getTargetRequest();
        Rectangle rect = new Rectangle(req.getLocation(), req.getSize());
        getFeedbackFigure().translateToRelative(rect);
        getFeedbackFigure().setBounds(rect);
    }
    
    private IFigure getFeedbackFigure() {
        if (shapeFeedbackFigure == null) {
        	// The request's new object must be an Annotation, or the cast fails. Ghosting it and
        	// giving it a dotted black outline marks it as a preview rather than a placed
        	// annotation.
        	shapeFeedbackFigure = new ShapeFeedbackFigure((Annotation) ((CreateRequest)getTargetRequest()).getNewObject());
            FigureUtilities.makeGhostShape(shapeFeedbackFigure);
            shapeFeedbackFigure.setLineStyle(Graphics.LINE_DOT);
            shapeFeedbackFigure.setForegroundColor(ColorConstants.black);
            addFeedback(shapeFeedbackFigure);
        }
        return shapeFeedbackFigure;
    }
    
    protected void handleFinished() {
        super.handleFinished();
    }

    public void deactivate() {
        if (isInState(STATE_DRAG_IN_PROGRESS)) {
            eraseCreationFeedback();
            eraseTargetFeedback();
        }
        super.deactivate();
        setState(STATE_TERMINAL);
    }

    private void eraseCreationFeedback() {
        if (shapeFeedbackFigure != null) {
            removeFeedback(shapeFeedbackFigure);
            shapeFeedbackFigure = null;
        }
    }

    protected boolean handleButtonUp(int button) {
        // Creation happens only when the release ends a press that began a drag. The feedback is
        // erased first so it is gone before the new annotation appears, and handleFinished runs in
        // every case.
        if (stateTransition(STATE_DRAG | STATE_DRAG_IN_PROGRESS, STATE_TERMINAL)) {
            eraseTargetFeedback();
            eraseCreationFeedback();
            performCreation(button);
        }
        handleFinished();
        return true;
    }
}
