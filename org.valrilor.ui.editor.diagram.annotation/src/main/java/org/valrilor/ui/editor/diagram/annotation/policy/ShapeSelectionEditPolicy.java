package org.valrilor.ui.editor.diagram.annotation.policy;

import org.valrilor.ui.editor.diagram.annotation.figure.ShapeFeedbackFigure;
import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.valrilor.ui.editor.diagram.annotation.model.command.SetAnnotationConstraintCommand;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;

/**
 * Resizable policy whose drag feedback outlines the annotation's own shape rather than a plain
 * rectangle; a move or resize gives the annotation the dragged bounds.
 */
public class ShapeSelectionEditPolicy extends ResizableEditPolicy {

	/**
	 * Creates a ghost-shaped, dotted feedback figure matching the host's annotation.
	 */
	protected IFigure createDragSourceFeedbackFigure() {
		ShapeFeedbackFigure f = new ShapeFeedbackFigure((Annotation) getHost().getModel());
		FigureUtilities.makeGhostShape(f);
		f.setLineStyle(Graphics.LINE_DOT);
		f.setForegroundColor(ColorConstants.white);
		// Starts at the host's initial feedback bounds; the inherited policy updates these bounds
		// during the drag.
		f.setBounds(getInitialFeedbackBounds());
		addFeedback(f);
		return f;
	}

	protected Command getMoveCommand(ChangeBoundsRequest request) {
		return getResizeCommand(request);
	}

	/**
	 * The host's bounds moved and resized by the request, back in the diagram's coordinates.
	 */
	protected Command getResizeCommand(ChangeBoundsRequest request) {
		Rectangle bounds = getHostFigure().getBounds().getCopy();
		getHostFigure().translateToAbsolute(bounds);
		bounds = request.getTransformedRectangle(bounds);
		getHostFigure().translateToRelative(bounds);
		SetAnnotationConstraintCommand command = new SetAnnotationConstraintCommand((GraphicalEditPart) getHost());
		command.setElement((Annotation) getHost().getModel());
		command.setLocation(bounds);
		return command;
	}
}
