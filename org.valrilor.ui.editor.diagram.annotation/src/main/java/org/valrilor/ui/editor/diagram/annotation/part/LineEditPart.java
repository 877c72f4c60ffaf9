/*
 * Edit part for line annotations that draws a polyline from the start point through each bendpoint
 * to the end point. It adds a bendpoint policy on top of the inherited shape policies and reports
 * no connections.
 */
package org.valrilor.ui.editor.diagram.annotation.part;

import java.beans.PropertyChangeEvent;
import java.util.Collections;
import java.util.List;

import org.valrilor.ui.editor.diagram.annotation.AnnotationConstants;
import org.valrilor.ui.editor.diagram.annotation.figure.LineFigure;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.policy.LineBendpointEditPolicy;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.EditPolicy;

public class LineEditPart extends ShapeEditPart {

    @Override
    protected IFigure createFigure() {
        return new LineFigure();
    }

    @Override
    protected void createEditPolicies() {
        // Installs the inherited component and selection policies, so the primary drag role
        // cleared below is the one that held ShapeSelectionEditPolicy.
        super.createEditPolicies();
        installEditPolicy("Connection Bendpoint Policy", new LineBendpointEditPolicy());

        // we do not recognize selection of the line
        installEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE, null);
    }

    /**
     * Line geometry changes refresh here, and the superclass call refreshes on every event, so all
     * changes reach refreshVisuals.
     */
    public void propertyChange(PropertyChangeEvent event) {
        String name = event.getPropertyName();
        if ("Line.Start".equals(name) ||
                "Line.End".equals(name) ||
                "Line.Bendpoints".equals(name)) {
            refreshVisuals();
        }
        super.propertyChange(event);
    }

    @Override
    protected void refreshVisuals() {
        LineAnnotation lineAnnotation = (LineAnnotation)getModel();
        
        Point pb = lineAnnotation.getStart(); 
        Point pe = lineAnnotation.getEnd();
        // Points follow model order: start, the bendpoints in list order, then end. With no
        // bendpoints the line is one straight segment.
        PointList newPoints = new  PointList();
        newPoints.addPoint(pb);
        List<Bendpoint> bendpoints = lineAnnotation.getBendpoints();
        for (Bendpoint bendpoint : bendpoints) {
            newPoints.addPoint(bendpoint.getLocation());
        }
        newPoints.addPoint(pe);
        ((Polyline)getFigure()).setPoints(newPoints);
        ((Polyline)getFigure()).setLineWidth(lineAnnotation.getLineWidth());
        ((Polyline)getFigure()).setLineStyle(lineAnnotation.getLineStyle());
        getFigure().setForegroundColor(AnnotationConstants.getColor(lineAnnotation.getLineColorRGB()));
    }
    
    /**
     * Reports no attached connections to callers, whatever the superclass holds.
     */
    public List getSourceConnections() {
        return Collections.EMPTY_LIST;
    }

    public List getTargetConnections() {
        return Collections.EMPTY_LIST;
    }
}
