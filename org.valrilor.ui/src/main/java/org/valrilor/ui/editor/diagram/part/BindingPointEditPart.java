package org.valrilor.ui.editor.diagram.part;

import org.valrilor.ui.editor.diagram.figure.BindingPointFigure;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

/**
 * A binding point (BindingPointModel) on a representation border: the figure of the outer port
 * the bindings lead to, placed by the border's layout. Connections end at its centre box; none
 * start from it.
 */
public class BindingPointEditPart extends AbstractGraphicalEditPart implements NodeEditPart {

    @Override
    protected IFigure createFigure() {
        return new BindingPointFigure((BindingPointModel) getModel());
    }

    @Override
    protected void createEditPolicies() {
        // A binding point is moved with the element it stands for, not on its own.
    }

    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        // A new anchor on each call, aimed at the figure's bounds, so the end follows the binding
        // point wherever the border layout puts it.
        return new ChopboxAnchor(getFigure());
    }

    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        // No source anchor: bindings only end at a binding point.
        return null;
    }

    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return null;
    }

    /**
     * With no anchor for requests, a binding point offers none while a connection is being created
     * or reconnected.
     */
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return null;
    }
}
