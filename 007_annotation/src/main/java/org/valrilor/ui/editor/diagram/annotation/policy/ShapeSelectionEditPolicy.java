package org.valrilor.ui.editor.diagram.annotation.policy;

import org.valrilor.ui.editor.diagram.annotation.figure.ShapeFeedbackFigure;
import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;

/**
 * Resizable policy whose drag feedback outlines the annotation's own shape rather than a plain
 * rectangle.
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
}
