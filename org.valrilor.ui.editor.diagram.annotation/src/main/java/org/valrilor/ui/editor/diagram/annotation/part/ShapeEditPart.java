/*
 * Edit part for ellipse, rectangle and rounded-rectangle annotations that picks the matching
 * draw2d shape. It copies the model's bounds, colours, fill, line style and width into the shape
 * whenever any model property changes, and serves chopbox anchors. The part listens to its model
 * only while active, and LineEditPart reuses this wiring with its own figure.
 */
package org.valrilor.ui.editor.diagram.annotation.part;

import java.beans.PropertyChangeEvent;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.valrilor.ui.editor.diagram.annotation.model.Annotation;
import org.valrilor.ui.editor.diagram.annotation.model.AnnotationElement;
import org.valrilor.ui.editor.diagram.annotation.model.EllipseAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RoundedRectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.policy.ShapeComponentEditPolicy;
import org.valrilor.ui.editor.diagram.annotation.policy.ShapeSelectionEditPolicy;
import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.Ellipse;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;

public class ShapeEditPart extends AnnotationEditPart {

    protected IFigure createFigure() {
        Shape f = createFigureForModel();
        f.setOpaque(true);
        return f;
    }

    private Shape createFigureForModel() {
        // The model types are checked in this order, and null is returned for any other type;
        // LineEditPart supplies its own figure instead.
        if (getModel() instanceof EllipseAnnotation) {
            return new Ellipse();
        }
        else if (getModel() instanceof RectangleAnnotation) {
            return new RectangleFigure();
        }
        else if (getModel() instanceof RoundedRectangleAnnotation) {
            return new RoundedRectangle();
        }
        return null;
    }

    protected void createEditPolicies() {
        // The component policy uses a plain string key. The selection policy takes the primary
        // drag role, which LineEditPart later clears.
        installEditPolicy("ComponentEditPolicy", new ShapeComponentEditPolicy());
        installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, new ShapeSelectionEditPolicy());
    }

    @Override
    public void installEditPolicy(Object role, EditPolicy editPolicy) {
        super.installEditPolicy(role, editPolicy);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        refreshVisuals();
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(Request request) {
        return new ChopboxAnchor(getFigure());
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(Request request) {
        return new ChopboxAnchor(getFigure());
    }

    @Override public void deactivate() {
        // The guards keep registration matched to activation, so the model never holds this part
        // twice or after deactivation.
        if (isActive()) {
            super.deactivate();
            ((AnnotationElement) getModel()).removePropertyChangeListener(this);
        }
    }
    
    @Override public void activate() {
        if (!isActive()) {
            super.activate();
            ((AnnotationElement)getModel()).addPropertyChangeListener(this);
        }
    }
    
    protected void refreshVisuals() {
        Annotation anno = (Annotation) getModel();

        // The model's location and size become both the figure's bounds and the parent's layout
        // constraint, keeping the two in step. The fill, line style and width steps need the
        // figure to be a draw2d Shape.
        Rectangle bounds = new Rectangle(anno.getLocation(), anno.getSize());
        figure.setBounds(bounds);
        ((GraphicalEditPart)getParent()).setLayoutConstraint(this, figure, bounds);
        
        figure.setForegroundColor(AnnotationConstants.getColor(anno.getForegroundColor()));
        figure.setBackgroundColor(AnnotationConstants.getColor(anno.getBackgroundColor()));
        ((Shape)figure).setFill(anno.getUseFill());
        ((Shape)figure).setLineStyle(anno.getLineStyle());
        ((Shape)figure).setLineWidth(anno.getLineWidth());
    }
}
