package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.command.MoveBendpointCommand;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.draw2d.AbsoluteBendpoint;
import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.Bendpoint;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.BendpointEditPolicy;
import org.eclipse.gef.requests.BendpointRequest;

/**
 * Edit part for a role: a child of the system's edit part whose figure runs from the centre of
 * the role's connector through its bend points to the role's end (its stored centre). It is a
 * GEF connection part so that its end can be dragged (RoleMidHandle, RoleEndpointTracker) onto a
 * port; its attachment and the bindings leading out from it end at its end point. A role without
 * a stored end ends at the port it is attached to; a connector without a place goes between the
 * ports its roles are attached to.
 */
public class RoleEditPart extends ElementEditPart implements ConnectionEditPart {

    /**
     * GEF sets these through setSource and setTarget; this class only stores and returns them.
     */
    private EditPart m_source;

    private EditPart m_target;

    /**
     * A connector without a stored centre is put half way between the ports its roles are
     * attached to (the roles' parts are made before the connector's, which keeps a centre it
     * finds).
     */
    @Override
    public void setModel(Object model) {
        super.setModel(model);
        // The model must be an IAcmeRole whose parent is an IAcmeConnector, or these casts fail.
        IAcmeConnector connector = (IAcmeConnector) ((IAcmeRole) model).getParent();
        VisualInformation visinfo = VisInfoManager.getVisualInformation(connector);
        if (!visinfo.hasPoint("DRAWING_CENTER")) {
            int x = 0;
            int y = 0;
            int count = 0;
            // The result is the integer average of the attached port centres. For example, centres
            // (10,20) and (31,40) give (20,30).
            for (IAcmeRole role : connector.getRoles()) {
                IAcmeAttachment attachment = ModelHelper.findAttachment(role);
                if (attachment != null && attachment.getPort() != null) {
                    Point port = PortEditPart.center(attachment.getPort());
                    x += port.x;
                    y += port.y;
                    count++;
                }
            }
            // With no attached role, count stays 0, the division is skipped and the connector
            // keeps no stored centre.
            if (count > 0) {
                // Set without notifying: no part may refresh before it has its figure provider.
                visinfo.setLocation(new Point(x / count, y / count));
            }
        }
    }

    @Override
    protected AcmeCategory getCategory() {
        return AcmeCategory.ACME_ROLE;
    }

    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();
        installEditPolicy(EditPolicy.CONNECTION_BENDPOINTS_ROLE, new BendpointEditPolicy() {
            @Override
            protected Command getMoveBendpointCommand(BendpointRequest request) {
                // The request location is copied so that translating it to the figure's
                // coordinates leaves the request unchanged.
                Point location = request.getLocation().getCopy();
                getFigure().translateToRelative(location);
                MoveBendpointCommand command = new MoveBendpointCommand();
                command.setEditPart(RoleEditPart.this);
                command.setRole((IAcmeRole) getModel());
                command.setIndex(request.getIndex());
                command.setLocation(location);
                return command;
            }

            @Override
            protected Command getCreateBendpointCommand(BendpointRequest request) {
                // Returning no command means bend points cannot be created here; they can only be
                // moved.
                return null;
            }

            @Override
            protected Command getDeleteBendpointCommand(BendpointRequest request) {
                return null;
            }

            /** The figure draws the bend points of the feedback while one is dragged. */
            @Override
            public void showSourceFeedback(Request request) {
                super.showSourceFeedback(request);
                if (request instanceof BendpointRequest) {
                    PointList points = new PointList();
                    // The routing constraint is the list of Bendpoints that refreshBendpoints
                    // builds and that the superclass feedback updates during a drag.
                    for (Object bendpoint : (List<?>) getFigure().getRoutingConstraint()) {
                        points.addPoint(((Bendpoint) bendpoint).getLocation());
                    }
                    getFigure().setBendpoints(points);
                }
            }

            @Override
            public void eraseSourceFeedback(Request request) {
                super.eraseSourceFeedback(request);
                if (request instanceof BendpointRequest) {
                    // The figure is redrawn from the model, which drops the feedback points.
                    refreshVisuals();
                }
            }
        });
    }

    /**
     * Dragging the role moves its end.
     */
    @Override
    public DragTracker getDragTracker(Request request) {
        RoleEndpointTracker tracker = new RoleEndpointTracker(this);
        tracker.setCommandName(RequestConstants.REQ_RECONNECT_TARGET);
        return tracker;
    }

    @Override
    public RoleFigure getFigure() {
        return (RoleFigure) super.getFigure();
    }

    /**
     * Draws the role from its connector's centre to its stored end (the end the user drags, while
     * a drag runs), its bend points laid out by its route.
     */
    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        IAcmeRole role = (IAcmeRole) getModel();
        RoleFigure figure = getFigure();
        Point start = VisInfoManager.getLocation(role.getParent(), true);
        // While an end drag runs, moveRole keeps the current end in the figure, so that end is
        // drawn instead of the stored one.
        Point end = figure._isMoving ? figure.getEnd() : VisInfoManager.getLocation(role, true);
        if (!figure._isMoving && !VisInfoManager.getVisualInformation(role).hasPoint("DRAWING_CENTER")) {
            end = unstoredEnd(role, start);
        }
        PointList bendpoints = FigureHelper.getBendpoints(role, start, end, null);
        // During an end drag or a bend point drag, the bend points are arranged rather than laid
        // out afresh.
        if (figure._isMoving || figure._isBendpointMoving) {
            bendpoints = FigureHelper.arrangeBendpoints(role, bendpoints, start, end);
        }
        else {
            bendpoints = FigureHelper.layoutBendpoints(role, bendpoints, start, end);
        }
        FigureHelper.cleanBendpoints(bendpoints, start, end);
        figure.setStart(start);
        figure.setBendpoints(bendpoints);
        figure.setEnd(end);
        // This reads the figure's points, so it must run after the figure's start, bend points and
        // end are set.
        refreshBendpoints();
    }

    /**
     * The end of a role without a stored one: the centre of the port it is attached to, else a
     * point 60 pixels from the connector's centre, the unattached roles of a connector spread
     * round it in name order.
     */
    static Point unstoredEnd(IAcmeRole role, Point start) {
        IAcmeAttachment attachment = ModelHelper.findAttachment(role);
        if (attachment != null && attachment.getPort() != null) {
            return PortEditPart.center(attachment.getPort());
        }
        List<String> names = new ArrayList<String>();
        for (IAcmeRole r : ((IAcmeConnector) role.getParent()).getRoles()) {
            names.add(r.getName());
        }
        Collections.sort(names);
        // Names are sorted so that each role's place does not depend on the order of the roles.
        // For example, roles a, b, c and d give c the index 2 and an angle of PI, so its end is
        // (start.x - 60, start.y). Equal names share the first index and so share a point.
        double angle = 2 * Math.PI * names.indexOf(role.getName()) / names.size();
        return new Point(start.x + (int) Math.round(60 * Math.cos(angle)), start.y + (int) Math.round(60 * Math.sin(angle)));
    }

    /**
     * Hands the figure's bend points to it as its routing constraint, where bend point editing
     * finds them.
     */
    public void refreshBendpoints() {
        PointList points = getFigure().getPoints();
        List<AbsoluteBendpoint> constraint = new ArrayList<AbsoluteBendpoint>();
        // The first and last points are the start and the end, so only the inner points become
        // constraints. Fewer than three points give an empty list.
        for (int i = 1; i < points.size() - 1; i++) {
            constraint.add(new AbsoluteBendpoint(points.getPoint(i)));
        }
        getFigure().setRoutingConstraint(constraint);
    }

    /**
     * The bindings leading out from the role.
     */
    @Override
    protected List getModelSourceConnections() {
        return BindingEditPart.bindingsFrom((IAcmeRole) getModel());
    }

    /**
     * The attachment of the role.
     */
    @Override
    protected List getModelTargetConnections() {
        IAcmeRole role = (IAcmeRole) getModel();
        if (role.getParent() != null && role.getParent().getParent() instanceof IAcmeSystem) {
            // Attachments are returned only when the connector sits directly in a system. Both
            // branches return a new list.
            return new ArrayList<Object>(((IAcmeSystem) role.getParent().getParent()).getAttachments(role));
        }
        return new ArrayList<Object>();
    }

    @Override
    public ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection) {
        // Every connection is anchored at the role's end, whatever the connection is. A new anchor
        // is made on each call.
        return new EndAnchor();
    }

    @Override
    public ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection) {
        return new EndAnchor();
    }

    /** Anchors connections at the role's end point. */
    private class EndAnchor extends AbstractConnectionAnchor {
        EndAnchor() {
            super(getFigure());
        }

        public Point getLocation(Point reference) {
            Point end = getFigure().getEnd();
            // The end is in the figure's coordinates, and an anchor's location must be absolute.
            // The reference point is not used.
            getFigure().translateToAbsolute(end);
            return end;
        }
    }

    public EditPart getSource() {
        return m_source;
    }

    public EditPart getTarget() {
        return m_target;
    }

    public void setSource(EditPart source) {
        m_source = source;
    }

    public void setTarget(EditPart target) {
        m_target = target;
    }
}
