/*
 * Controls the diagram figure of one Acme connector. refreshVisuals reads the connector's stored
 * center and size and turns them into a top-left layout rectangle. It then moves every role
 * figure's start to the connector center and refreshes the ports those roles are attached to. Role
 * and port edit parts are not children of this part; they are found through the viewer's edit part
 * registry, keyed by model element. The _location and _size cached by refreshVisuals are read
 * later by refreshRole and recenterConnectorIfRequired, so refreshVisuals must run first.
 */
package org.valrilor.ui.editor.diagram.part;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.action.DrillDownAction;
import org.valrilor.ui.editor.diagram.connection.palette.policy.ItemOutlineEditPolicy;
import org.valrilor.ui.editor.diagram.figure.ConnectorFigure;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.figure.IAcmeElementFigure;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.valrilor.ui.editor.diagram.figure.SystemFigure;
import org.valrilor.ui.editor.diagram.style.ConnectorVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;

public class ConnectorEditPart extends ElementEditPart {
    /**
     * Connector model used by refreshRoles and refreshAttachments; it is filled from getModel when
     * first needed.
     */
    private IAcmeConnector _acmeConnector = null;
    private Dimension _size = null;
    /**
     * After refreshVisuals this holds the top-left corner of the layout rectangle, not the stored
     * center; refreshRole adds half of _size back to recover the center.
     */
    private Point _location = null;
    /**
     * Parent system figure of the role most recently handled by refreshRole.
     */
    private SystemFigure _sv = null;

    /**
     * Adds role additions, role removals and user data changes to the event types this part's
     * listener handles.
     */
    public ConnectorEditPart() {
        m_listener.addListenedType(AcmeModelEventType.ADD_ROLE);
        m_listener.addListenedType(AcmeModelEventType.REMOVE_ROLE);
        m_listener.addListenedType(AcmeModelEventType.SET_USER_DATA);
    }

    @Override
    protected void createEditPolicies() {
        super.createEditPolicies();
        this.installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new ItemOutlineEditPolicy());
    }

    @Override
    protected IFigure createFigure() {
        if (getModel() == null) {
            return null;
        }
        IAcmeElementFigure f = m_figure_provider.getFigure((IAcmeElement)getModel(), this);
        return f;
    }

    @Override
    protected void refreshVisuals() {
        if(getModel() == null || getParent() == null) {
            return;
        }
        _location = VisInfoManager.getLocation((IAcmeConnector)getModel(), true);
        _size = VisInfoManager.getSize((IAcmeConnector)getModel());
        ConnectorVisualization connVis =
                (ConnectorVisualization) VisualizationManager.getVisualization((IAcmeElement) getModel());

        /* Without a stored size, fall back to the visualization's size */
        if (_size == null) {
        	_size = connVis.getSize();
        }
        // Looked up before layout so the enclosing system figure can be repainted at the end; it
        // is null when no edit part is registered for the parent.
        SystemEditPart se = (SystemEditPart)getRoot().getViewer().getEditPartRegistry().get(((IAcmeConnector)getModel()).getParent());
        // If neither the stored size nor the visualization gives a size, no layout constraint is
        // set and roles are not refreshed.
        if(_size != null && _location != null) {
            // Converts the center to a top-left corner: center (100,50) with size 20x10 gives
            // (90,45). This changes _location itself, and refreshRole relies on that.
            _location.translate(-_size.width / 2, -_size.height / 2);
            Rectangle r = new Rectangle(_location, _size);
            _acmeConnector = (IAcmeConnector)getModel();
            // Runs after _acmeConnector is set and _location is translated, because refreshRole
            // recomputes each role's start from them.
            refreshRoles();
            refreshAttachments();
             if(connVis.autoCenterBinaryConnectors()) {
                    // May replace r with a rectangle of the same size centered between the two
                    // roles of a binary connector.
                    r = recenterConnector(connVis, r);
            }
            ((GraphicalEditPart)getParent()).setLayoutConstraint(this, getFigure(), r);
        }

        super.refreshVisuals();
        if(se != null){
	        se.getFigure().repaint();
	    }
    }
    
    /**
     * Reapplies binary centering to the rectangle cached by the last refreshVisuals, so _location
     * and _size must already be set.
     */
    public void recenterConnectorIfRequired() {
    	ConnectorVisualization cv =  (ConnectorVisualization) ((ConnectorFigure)this.getFigure()).getVisualization();
    	if(!cv.autoCenterBinaryConnectors()) {
    		return;
    	}
    	Rectangle orig = new Rectangle(_location,_size);
    	orig = recenterConnector(cv,orig);
        ((GraphicalEditPart) getParent()).setLayoutConstraint(this, getFigure(), orig);
    }
    
    @SuppressWarnings("rawtypes")
    private Rectangle recenterConnector(ConnectorVisualization connVis, Rectangle r) {
        IAcmeConnector conn = (IAcmeConnector) getModel();
        // Only connectors with exactly two roles are moved; any other role count returns r
        // unchanged.
        if (conn.getRoles().size() == 2) {
            Set<? extends IAcmeRole> roles = conn.getRoles();
            Iterator<? extends IAcmeRole> rit = roles.iterator();
            IAcmeRole r1 = rit.next();
            IAcmeRole r2 = rit.next();
            Point r1l = VisInfoManager.getLocation(r1, false);
            Point r2l = VisInfoManager.getLocation(r2, false);
            // Midpoint of the two role locations: roles at (0,0) and (100,40) span a rectangle 101
            // by 41, whose center is (50,20).
            Point center = new Rectangle(r1l, r2l).getCenter();
            // A separate copy is needed because center is handed to VisInfoManager and to each
            // role figure, while connCenter is translated below.
            Point connCenter = center.getCopy();
            // The new center is stored on the connector before any role figure is touched, so it
            // stays stored even if the loop returns early.
            VisInfoManager.setLocation(conn, center);
            
            for (Iterator iter = roles.iterator(); iter.hasNext();) {
				IAcmeRole role = (IAcmeRole) iter.next();
				RoleEditPart rep = (RoleEditPart) this.getRoot().getViewer().getEditPartRegistry().get(role);
				if (rep != null) {
					RoleFigure rv = rep.getFigure();

					SystemFigure sv = (SystemFigure) rv.getParent();
					if (sv == null) {
						// We have no parent system. This is wrong!
						return r;
					}

					// Every role figure with an edit part now starts at the shared midpoint.
					Point roleStart = center;
					rv.getEnd();
					rv.setStart(roleStart);
				}
			}
		
            Rectangle newR = r.getCopy();
	        // Shifts the midpoint to a top-left corner for r's size, so the returned rectangle
	        // keeps r's size and is centered on the midpoint.
	        connCenter.translate(-r.width / 2, -r.height / 2);
	        newR.setLocation(connCenter);
            return newR;
        }
        return r;
    }

    public void refreshRole(IAcmeRole role) {
    	if(role.getParent() != this.getModel()) {
    		//means the role is not in this connector
    		return;
    	}
        // The registry may hold no edit part for the role; the overload below ignores null.
        RoleEditPart roleEditPart = (RoleEditPart)getRoot().getViewer().getEditPartRegistry().get(role);
        refreshRole(roleEditPart);
    }
    
    protected void refreshRoles() {
        // _acmeConnector is still null when this runs before refreshVisuals has assigned it, so it
        // is taken from the model here.
        if(_acmeConnector == null)  {
        	_acmeConnector = (IAcmeConnector) this.getModel();
        }
        Set<? extends IAcmeRole> models = _acmeConnector.getRoles();
        for (IAcmeRole role : models) {
        	refreshRole(role);
        }
    }

    /**
     * For each role with an attachment, refreshes the attached port's edit part so the port
     * follows the moved connector. Roles without an attachment and ports without an edit part are
     * skipped.
     */
    private void refreshAttachments() {
        Set<? extends IAcmeRole> models = _acmeConnector.getRoles();
        for (IAcmeRole role : models) {
            IAcmeAttachment attachment = ModelHelper.findAttachment(role);
            if(attachment != null) {
                PortEditPart portEditPart = (PortEditPart) getRoot().getViewer().getEditPartRegistry().get(attachment.getPort());
                if (portEditPart != null) {
                    portEditPart.refreshVisuals();
                }
            }
        }
    }

    @Override
    protected List getModelChildren() {
        // The connector has no child edit parts; its roles are reached through the registry
        // instead.
        return Collections.EMPTY_LIST;
    }

    @Override
    public void performRequest(Request req) {
        super.performRequest(req);
        Object reqType = req.getType();
        // An open request drills down into this connector in the currently active Acme editor.
        if(RequestConstants.REQ_OPEN.equals(reqType)) {
            ValriLorMultiPageEditor mpe = EclipseHelper.getCurrentAcmeEditor();
            DrillDownAction action = new DrillDownAction(mpe);
            action.setEditPart(this);
            action.run();
        }
    }
    
    /**
     * Moves a role figure's start to the connector center and recomputes its end and bendpoints.
     * It reads _location and _size, so refreshVisuals must have run.
     */
    public void refreshRole(RoleEditPart roleEditPart) {
		if (roleEditPart != null) {
			IAcmeRole role = (IAcmeRole) roleEditPart.getModel();
       
			RoleFigure roleView = roleEditPart.getFigure();
			
			_sv = (SystemFigure) roleView.getParent();
			if(_sv == null) {
			    /* We have no parent system. This is wrong! */
			    return;
			}
			// Vector from start to end, used to carry an unattached role's end along with its
			// start.
			Dimension diff = roleView.getEnd().getDifference(roleView.getStart());
			
			Point roleEndBeforeMoving = roleView.getEnd().getCopy();
			
			Point roleStart = new Point (_location.x + _size.width / 2, _location.y + _size.height / 2);
			Point roleEnd = roleEndBeforeMoving;
			
			// An unattached role keeps its shape: start (10,10) and end (40,30) give diff (30,20),
			// so a new start of (100,50) gives an end of (130,70). An attached role keeps its end
			// where it was.
			if(_sv.getModel().getAttachments(role).size() == 0) {
			    roleEnd = roleStart.getCopy().translate(diff);
			}
			
			roleView.setStart(roleStart);
			// The last argument is how far the end moved, which is zero for an attached role.
			PointList bendPoints = FigureHelper.getBendpoints(role, roleStart, roleEnd, roleEnd.getDifference(roleEndBeforeMoving));
			// While the role or one of its bendpoints is being dragged, the bendpoints are
			// arranged rather than laid out again.
			if(roleView._isBendpointMoving || roleView._isMoving) {
			    bendPoints = FigureHelper.arrangeBendpoints(role, bendPoints, roleStart, roleEnd);
			}
			else {
			    bendPoints = FigureHelper.layoutBendpoints(role, bendPoints, roleStart, roleEnd);
			}
			FigureHelper.cleanBendpoints(bendPoints, roleStart, roleEnd);
			roleView.setBendpoints(bendPoints);
			roleEditPart.refreshBendpoints();
			roleView.setEnd(roleEnd);
   
		}
	}
    
    @Override
    public void setModel(Object model) {
        super.setModel(model);
        IAcmeConnector connector = (IAcmeConnector)model;

        VisualInformation visinfo =
            VisInfoManager.getVisualInformation(connector);
        // A connector whose visual information has no DRAWING_CENTER point gets a default location
        // of (100,50).
        if(!visinfo.hasPoint("DRAWING_CENTER"))
            visinfo.setLocation(new Point(100,50));
    }

    @Override
    protected AcmeCategory getCategory() {
        return AcmeCategory.ACME_CONNECTOR;
    }
}
