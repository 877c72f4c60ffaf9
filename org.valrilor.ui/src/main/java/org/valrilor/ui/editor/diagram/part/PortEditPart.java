package org.valrilor.ui.editor.diagram.part;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.style.ComponentVisualization;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.PlacementRule;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;

/**
 * Edit part for a port, a child of the system's edit part drawn over its component. A port the
 * component's style places by a placement rule sits where the rule puts it; another port keeps
 * its stored centre, and one without a centre is put on the component's border, the ports of a
 * component spread evenly round it. Its attachments and the bindings leading out from it are its
 * source connections.
 */
public class PortEditPart extends ElementEditPart {

    /** Ports in their stored order, then by name. */
    private static final Comparator<IAcmePort> PORT_ORDER = Comparator
            .comparingInt((IAcmePort p) -> VisInfoManager.getOrder(p)).thenComparing(IAcmePort::getName);

    @Override
    protected AcmeCategory getCategory() {
        return AcmeCategory.ACME_PORT;
    }

    @Override
    protected void refreshVisuals() {
        IAcmePort port = (IAcmePort) getModel();
        Point place = placement(port);
        VisualInformation visinfo = VisInfoManager.getVisualInformation(port);
        // Only a computed place that differs from the stored location is written. A port with no
        // placement keeps what is stored.
        if (place != null && !place.equals(visinfo.getLocation())) {
            // Set without notifying the observers (this part among them): it is refreshing now.
            visinfo.setLocation(place);
        }
        super.refreshVisuals();
        // The roles attached to the port are drawn to where it is now.
        for (Object connection : getSourceConnections()) {
            // Only connections that end on a role edit part are redrawn. Bindings leaving the port
            // are skipped.
            if (((ConnectionEditPart) connection).getTarget() instanceof RoleEditPart) {
                ((RoleEditPart) ((ConnectionEditPart) connection).getTarget()).refreshVisuals();
            }
        }
    }

    /**
     * @return where port is, or goes when it is placed
     */
    static Point center(IAcmePort port) {
        Point place = placement(port);
        return place != null ? place : VisInfoManager.getLocation(port, true);
    }

    /**
     * Where port goes on its component, or null when it keeps its stored centre.
     */
    static Point placement(IAcmePort port) {
        // A port not owned by a component has no placement and keeps its stored centre.
        if (!(port.getParent() instanceof IAcmeComponent)) {
            return null;
        }
        IAcmeComponent component = (IAcmeComponent) port.getParent();
        Dimension size = VisInfoManager.getSize(component);
        // ComponentEditPart.place gives the component's centre. Moving back by half the size gives
        // the top-left corner. For a centre of (100,80) and a size of 60x40, the box is 60x40 at
        // (70,60).
        Rectangle box = new Rectangle(ComponentEditPart.place(component), size).translate(-size.width / 2,
                -size.height / 2);
        // Sorting a copy leaves the component's own port list in its order.
        List<IAcmePort> ports = new ArrayList<IAcmePort>(component.getPorts());
        ports.sort(PORT_ORDER);

        ElementVisualization vis = VisualizationManager.getVisualization(component);
        // Only a ComponentVisualization can carry port placement rules. Any other style places no
        // port by rule.
        PlacementRule rule = vis instanceof ComponentVisualization ? placementRule((ComponentVisualization) vis, port) : null;
        if (rule != null) {
            // Ports count as sharing a side by the side alone, whatever their alignment. A port's
            // index among them, in PORT_ORDER, picks its slot.
            List<IAcmePort> sameSide = new ArrayList<IAcmePort>();
            for (IAcmePort p : ports) {
                PlacementRule r = placementRule((ComponentVisualization) vis, p);
                if (r != null && r.getSide() == rule.getSide()) {
                    sameSide.add(p);
                }
            }
            Dimension portSize = VisInfoManager.getSize(port);
            // Slots are the port's larger dimension plus 4 apart. An 8x12 port gives a spacing of
            // 16.
            int spacing = Math.max(portSize.width, portSize.height) + 4;
            return FigureHelper.sidePoint(box, rule.getSide(), rule.getAlignment(), sameSide.indexOf(port), sameSide.size(), spacing);
        }
        VisualInformation info = VisInfoManager.getVisualInformation(port);
        // The port is spread on the perimeter only when x or y is unset. A stored centre on both
        // axes wins.
        if (info.getX() != VisualInformation.NO_POS_VALUE && info.getY() != VisualInformation.NO_POS_VALUE) {
            return null;
        }
        // Each port takes the middle of an equal share of the perimeter. With 4 ports, the second
        // sits at (1 + 0.5) / 4 = 0.375 of the way round.
        return FigureHelper.perimeterPoint(box, (ports.indexOf(port) + 0.5) / ports.size());
    }

    /**
     * @return the enabled placement rule of vis, when vis forces placement, for the first type of
     *         port it names; null otherwise
     */
    private static PlacementRule placementRule(ComponentVisualization vis, IAcmePort port) {
        if (!vis.forcePortPlacement() || vis.getPortPlacementRules() == null) {
            return null;
        }
        // Rules are tried in the style's order, and the first enabled rule whose type the port
        // declares wins. A rule with no type never matches.
        for (Object o : vis.getPortPlacementRules()) {
            PlacementRule rule = (PlacementRule) o;
            if (rule.isEnabled() && rule.getType() != null && port.declaresType(rule.getType())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * The attachments of the port and the bindings leading out from it.
     */
    @Override
    protected List getModelSourceConnections() {
        IAcmePort port = (IAcmePort) getModel();
        // Attachments are appended to the list of bindings, so they come after the bindings.
        List<Object> connections = BindingEditPart.bindingsFrom(port);
        if (port.getParent() != null && port.getParent().getParent() instanceof IAcmeSystem) {
            for (IAcmeAttachment attachment : ((IAcmeSystem) port.getParent().getParent()).getAttachments()) {
                // Attachments are matched to the port by identity.
                if (attachment.getPort() == port) {
                    connections.add(attachment);
                }
            }
        }
        return connections;
    }
}
