/*
 * Abstract base for annotation edit parts that joins a GEF graphical edit part with bean
 * property-change listening and node connection anchors. Subclasses must supply the figure, the
 * edit policies, the reaction to model changes and all four anchor lookups.
 */
package org.valrilor.ui.editor.diagram.annotation.part;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public abstract class AnnotationEditPart extends AbstractGraphicalEditPart
implements IAnnotationEditPart, PropertyChangeListener, NodeEditPart {

    protected abstract IFigure createFigure();

    @Override
    protected abstract void createEditPolicies();
    
    /**
     * Subclasses receive this after registering themselves as listeners on their model during
     * activation.
     */
    public abstract void propertyChange(PropertyChangeEvent evt);

    public abstract ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection);

    public abstract ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection);

    public abstract ConnectionAnchor getSourceConnectionAnchor(Request request);

    public abstract ConnectionAnchor getTargetConnectionAnchor(Request request);
}
