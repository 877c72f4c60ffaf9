package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.action.DrillDownAction;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;

/**
 * Edit part for a component. Its ports are children of the system's edit part, drawn over it;
 * refreshing the component refreshes them, so ports placed by the component's style follow it.
 * A double click drills down into its representation. A component without a place is put on a
 * grid.
 */
public class ComponentEditPart extends ElementEditPart {

    /**
     * Adds port add/remove and user-data events to the types the inherited listener handles.
     */
    public ComponentEditPart() {
        // The types are added to the inherited listener in the constructor, before setModel
        // attaches any listener.
        m_listener.addListenedType(AcmeModelEventType.ADD_PORT);
        m_listener.addListenedType(AcmeModelEventType.REMOVE_PORT);
        m_listener.addListenedType(AcmeModelEventType.SET_USER_DATA);
    }

    @Override
    public void setModel(Object model) {
        // Placed before the model listeners are attached: storing a new component's place fires a
        // model event, and the part has no figure provider yet to refresh with.
        place((IAcmeComponent) model);
        super.setModel(model);
    }

    /**
     * @return the centre of component; one without a stored centre gets one on a grid, by its
     *         place among the components of its system in name order, four to a row (whichever
     *         part asks first, the component's or a port's or role's, places it)
     */
    static Point place(IAcmeComponent component) {
        VisualInformation visinfo = VisInfoManager.getVisualInformation(component);
        // Only a component whose parent is a system is placed; any other component returns its
        // stored location unchanged.
        if (!visinfo.hasPoint("DRAWING_CENTER") && component.getParent() instanceof IAcmeSystem) {
            List<String> names = new ArrayList<String>();
            for (IAcmeComponent c : ((IAcmeSystem) component.getParent()).getComponents()) {
                names.add(c.getName());
            }
            Collections.sort(names);
            // If two components share a name, indexOf finds the first, so both get the same place.
            int index = names.indexOf(component.getName());
            // Set without notifying: the part may have no figure provider yet, so it must not
            // refresh.
            visinfo.setLocation(new Point(100 + index % 4 * 200, 80 + index / 4 * 150));
        }
        return visinfo.getLocation();
    }

    @Override
    protected AcmeCategory getCategory() {
        return AcmeCategory.ACME_COMPONENT;
    }

    @Override
    protected List getModelChildren() {
        return Collections.EMPTY_LIST;
    }

    @Override
    protected void refreshVisuals() {
        super.refreshVisuals();
        // With no viewer there is no edit part registry in which to find the ports' parts.
        if (getViewer() == null) {
            return;
        }
        for (IAcmePort port : ((IAcmeComponent) getModel()).getPorts()) {
            EditPart portPart = (EditPart) getViewer().getEditPartRegistry().get(port);
            // A port with no registered part yet is skipped.
            if (portPart != null) {
                portPart.refresh();
            }
        }
    }

    @Override
    public void performRequest(Request req) {
        super.performRequest(req);
        // A double-click (REQ_OPEN) drills down after the default handling has run.
        if (RequestConstants.REQ_OPEN.equals(req.getType())) {
            ValriLorMultiPageEditor mpe = EclipseHelper.getCurrentAcmeEditor();
            DrillDownAction action = new DrillDownAction(mpe);
            action.setEditPart(this);
            action.run();
        }
    }
}
