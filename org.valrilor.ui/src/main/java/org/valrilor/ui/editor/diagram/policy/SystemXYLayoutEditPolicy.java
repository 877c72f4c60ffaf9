/*
 * Turns GEF move, resize and align requests on a system's children into one undoable command that
 * rewrites stored centres and sizes. Each affected element gets an ElementBounds record: its old
 * centre and size, and the new values computed from the request. SetBoundsCommand then writes all
 * the records on execute and restores them on undo. Ports of a component and role ends on a port
 * are added as extra records so they travel with it. Creation wraps the model's create command and
 * moves the new element to the release point once it runs.
 */
package org.valrilor.ui.editor.diagram.policy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.editor.diagram.action.ConvertVisInfoAction;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.extension.IDiagramElementFactory;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.valrilor.ui.editor.diagram.request.RequestExtendedDataType;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.gef.editpolicies.XYLayoutEditPolicy;
import org.eclipse.gef.requests.AlignmentRequest;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.requests.CreateRequest;

/**
 * The layout policy of a system's diagram: moves and resizes its elements (by changing their
 * stored centre and size) and creates components and connectors of the type a palette tool
 * carries, where the tool is released.
 */
public class SystemXYLayoutEditPolicy extends XYLayoutEditPolicy
{
    /**
     * A child without an ACME model takes the first non-null selection policy an extension factory
     * offers. Every other child, and any child that no factory covers, gets
     * ElementSelectionEditPolicy.
     */
    @Override
    protected EditPolicy createChildEditPolicy(EditPart child)
    {
        if (!(child.getModel() instanceof IAcmeElement)) {
            for (IDiagramElementFactory factory : SystemEditPart.getElementExtensionFactories()) {
                EditPolicy policy = factory.getSelectionPolicy(child);
                if (policy != null) {
                    return policy;
                }
            }
        }
        return new ElementSelectionEditPolicy();
    }

    @Override
    protected Command getMoveChildrenCommand(Request request)
    {
        return getChangeBoundsCommand((ChangeBoundsRequest) request);
    }

    @Override
    protected Command getResizeChildrenCommand(ChangeBoundsRequest request)
    {
        return getChangeBoundsCommand(request);
    }

    /**
     * Moves or resizes the elements of the request by its deltas: a role keeps its centre and
     * grows on both sides, any other element keeps the edges that are not dragged, and the ports of
     * a moved or resized component keep their places on it.
     */
    private Command getChangeBoundsCommand(ChangeBoundsRequest request)
    {
        List<ElementBounds> changes = new ArrayList<ElementBounds>();
        boolean resize = RequestConstants.REQ_RESIZE_CHILDREN.equals(request.getType());
        // Both deltas go through toModel. Wrapping the move delta in a Dimension lets it be scaled
        // by the zoom without being shifted by the pane's origin.
        Dimension move = toModel(new Dimension(request.getMoveDelta().x, request.getMoveDelta().y));
        Dimension sizeDelta = toModel(request.getSizeDelta().getCopy());
        for (Object part : request.getEditParts()) {
            Object model = ((EditPart) part).getModel();
            // The system fills the diagram, and non-ACME parts have no stored bounds, so neither
            // gets a record.
            if (!(model instanceof IAcmeElement) || model instanceof IAcmeSystem) {
                continue;
            }
            IAcmeElement element = (IAcmeElement) model;
            ElementBounds change = new ElementBounds(element, VisInfoManager.getLocation(element, true),
                    ((GraphicalEditPart) part).getFigure().getSize());
            if (resize) {
                if (element instanceof IAcmeRole) {
                    // For a role the size delta is the growth of one side, which ResizeRoleTracker
                    // sends. It is doubled here and the centre stays fixed: a delta of 5 grows the
                    // width by 10.
                    change.resize(new Dimension(sizeDelta.width * 2, sizeDelta.height * 2), new Point(0, 0));
                } else {
                    // Shifting the centre by the move plus half the growth keeps the edge that is
                    // not dragged. Dragging the east edge 20 gives move 0 and size +20, so the
                    // centre moves 10. Dragging the west edge 20 gives move -20 and size +20, so
                    // the centre moves -10. Odd growths lose half a pixel to integer division.
                    change.resize(sizeDelta, new Point(move.width + sizeDelta.width / 2,
                            move.height + sizeDelta.height / 2));
                    if (element instanceof IAcmeComponent) {
                        // The ports keep their places relative to the box, as Convert Visinfo keeps them.
                        for (IAcmePort port : ((IAcmeComponent) element).getPorts()) {
                            // Each port is placed from the component's old and new centre and
                            // size, and keeps its own old size.
                            ElementBounds portChange = new ElementBounds(port);
                            portChange.set(ConvertVisInfoAction.portPlace(portChange.m_oldCenter, change.m_oldCenter,
                                    change.m_oldSize, change.m_newCenter, change.m_newSize), portChange.m_oldSize);
                            changes.add(portChange);
                        }
                    }
                }
            } else {
                // A plain move leaves the size untouched and shifts the centre, and each port, by
                // the same delta.
                change.resize(new Dimension(0, 0), new Point(move.width, move.height));
                if (element instanceof IAcmeComponent) {
                    for (IAcmePort port : ((IAcmeComponent) element).getPorts()) {
                        ElementBounds portChange = new ElementBounds(port);
                        portChange.resize(new Dimension(0, 0), new Point(move.width, move.height));
                        changes.add(portChange);
                    }
                }
            }
            changes.add(change);
        }
        // The ends of the roles attached to a moved port go with it.
        for (ElementBounds portChange : new ArrayList<ElementBounds>(changes)) {
            Object port = getHost().getViewer().getEditPartRegistry().get(portChange.m_element);
            if (portChange.m_element instanceof IAcmePort && port instanceof GraphicalEditPart) {
                for (Object connection : ((GraphicalEditPart) port).getSourceConnections()) {
                    // The port's source connections that end at a role are that role's
                    // attachments. The role's end is taken from its figure, so an end drawn at the
                    // port but never stored also moves. It shifts by the port's centre change.
                    if (((ConnectionEditPart) connection).getTarget() instanceof RoleEditPart) {
                        RoleEditPart role = (RoleEditPart) ((ConnectionEditPart) connection).getTarget();
                        ElementBounds roleChange = new ElementBounds((IAcmeElement) role.getModel(),
                                role.getFigure().getEnd());
                        roleChange.resize(new Dimension(0, 0),
                                portChange.m_newCenter.getTranslated(portChange.m_oldCenter.getNegated()));
                        changes.add(roleChange);
                    }
                }
            }
        }
        // Returns no command when the request held no ACME element other than a system.
        return changes.isEmpty() ? null : new SetBoundsCommand(resize ? "Resize" : "Move", changes);
    }

    /**
     * Aligns each element by moving it as far as the alignment takes its figure, so its ports
     * and the roles attached to them go with it.
     */
    @Override
    protected Command getAlignChildrenCommand(AlignmentRequest request)
    {
        // Each part gets its own synthetic move request, so ports and attached role ends follow
        // exactly as they do on a drag.
        CompoundCommand align = new CompoundCommand("Align");
        for (Object part : request.getEditParts()) {
            Rectangle bounds = ((GraphicalEditPart) part).getFigure().getBounds().getCopy();
            ((GraphicalEditPart) part).getFigure().translateToAbsolute(bounds);
            ChangeBoundsRequest move = new ChangeBoundsRequest(RequestConstants.REQ_MOVE_CHILDREN);
            move.setEditParts((EditPart) part);
            // The delta is the aligned top-left minus the current one, in absolute coordinates. A
            // figure at (100,50) aligned to top 20 moves by (0,-30), which getChangeBoundsCommand
            // then scales.
            move.setMoveDelta(request.getTransformedRectangle(bounds).getTopLeft()
                    .getTranslated(bounds.getTopLeft().getNegated()));
            align.add(getChangeBoundsCommand(move));
        }
        // CompoundCommand ignores null commands, so this returns null when no part produced a
        // change. unwrap returns the lone command when there is only one.
        return align.isEmpty() ? null : align.unwrap();
    }

    /**
     * Gives an element the bounds of the constraint: the centre and size of the rectangle.
     */
    @Override
    protected Command createChangeConstraintCommand(EditPart child, Object constraint)
    {
        // Roles have no rectangle constraint of their own, since their end is set by dragging.
        if (!(child.getModel() instanceof IAcmeElement) || child.getModel() instanceof IAcmeRole
                || !(constraint instanceof Rectangle)) {
            return null;
        }
        Rectangle bounds = (Rectangle) constraint;
        ElementBounds change = new ElementBounds((IAcmeElement) child.getModel());
        // The record's drawn size here is the stored size, or zero. So a rectangle of the same
        // size as the stored one writes no size.
        change.set(bounds.getCenter(), bounds.getSize());
        return new SetBoundsCommand("Align", Collections.singletonList(change));
    }

    @Override
    protected Command getCreateCommand(final CreateRequest request)
    {
        // The palette tool puts the element type in the request's extended data.
        Object type = request.getExtendedData().get(RequestExtendedDataType.AcmeType);
        if (!(type instanceof IAcmeElementType) || !(getHost().getModel() instanceof IAcmeSystem)) {
            return null;
        }
        IAcmeElementType<?, ?> elementType = (IAcmeElementType<?, ?>) type;
        final IAcmeSystem system = (IAcmeSystem) getHost().getModel();
        // Default types give an empty type list. Any other type passes its name in both type
        // lists.
        List<String> types = ModelHelper.isDefaultType(elementType) ? Collections.<String> emptyList()
                : Collections.singletonList(elementType.getName());
        final IAcmeCommand<?> create;
        // A port or role goes on the component or connector the tool is released on.
        EditPart target = getHost().getViewer().findObjectAt(request.getLocation());
        Object parent = target == null ? null : target.getModel();
        // Components and connectors always go into the system. Ports and roles need a matching
        // parent, and anything else yields no command.
        if (elementType.getCategory() == AcmeCategory.ACME_COMPONENT_TYPE) {
            create = system.getCommandFactory().componentCreateCommand(system,
                    ModelHelper.nextAvailableName(system, "Component"), types, types);
        } else if (elementType.getCategory() == AcmeCategory.ACME_CONNECTOR_TYPE) {
            create = system.getCommandFactory().connectorCreateCommand(system,
                    ModelHelper.nextAvailableName(system, "Connector"), types, types);
        } else if (elementType.getCategory() == AcmeCategory.ACME_PORT_TYPE && parent instanceof IAcmeComponent) {
            create = system.getCommandFactory().portCreateCommand((IAcmeComponent) parent,
                    ModelHelper.nextAvailableName((IAcmeComponent) parent, "Port"), types, types);
        } else if (elementType.getCategory() == AcmeCategory.ACME_ROLE_TYPE && parent instanceof IAcmeConnector) {
            create = system.getCommandFactory().roleCreateCommand((IAcmeConnector) parent,
                    ModelHelper.nextAvailableName((IAcmeConnector) parent, "Role"), types, types);
        } else {
            return null;
        }
        // The release point is converted to content-pane coordinates once, before the command
        // exists. The anonymous command reads it through the final copy.
        Point where = request.getLocation().getCopy();
        ((GraphicalEditPart) getHost()).getContentPane().translateToRelative(where);
        final Point location = where;
        return new WrapperCommand(create, "Create " + elementType.getName()) {
            @Override
            public void execute()
            {
                super.execute();
                if (getResult() instanceof IAcmeElement) {
                    // A new port or role is placed by its part, on its component or connector.
                    if (!(getResult() instanceof IAcmePort || getResult() instanceof IAcmeRole)) {
                        // The part of a new component placed it, and its ports, on a grid cell:
                        // the ports move with it to where the tool was released.
                        Dimension moved = location.getDifference(VisInfoManager.getLocation((IAcmeElement) getResult(), true));
                        VisInfoManager.setLocation((IAcmeElement) getResult(), location);
                        if (getResult() instanceof IAcmeComponent) {
                            for (IAcmePort port : ((IAcmeComponent) getResult()).getPorts()) {
                                VisInfoManager.setLocation(port, VisInfoManager.getLocation(port, true).getTranslated(moved));
                            }
                        }
                    }
                    // The new element is recorded in the request's extended data for whoever
                    // issued the request.
                    request.getExtendedData().put(RequestExtendedDataType.CreatedObject, getResult());
                }
            }
        };
    }

    /**
     * Returns no dependant command, so orphaning a child through this policy does nothing.
     */
    @Override
    protected Command getDeleteDependantCommand(Request request)
    {
        return null;
    }

    /**
     * Scales a delta given in viewer coordinates to the diagram's coordinates (undoing the zoom).
     */
    private Dimension toModel(Dimension delta)
    {
        ((GraphicalEditPart) getHost()).getContentPane().translateToRelative(delta);
        // translateToRelative changes the given dimension in place and returns that same object.
        // At 200% zoom a delta of 20 becomes 10.
        return delta;
    }

    /**
     * The stored centre and size of one element before and after a change.
     */
    private static class ElementBounds
    {
        private final IAcmeElement m_element;

        /**
         * The centre as stored, or, for a role end, as drawn.
         */
        private final Point m_oldCenter;

        /**
         * Zero when the element has no stored size. apply compares against this value to decide
         * whether to write a size at all.
         */
        private final Dimension m_oldSize;

        /**
         * The size that growth is measured from: the stored size, or the figure's size when none
         * is stored.
         */
        private final Dimension m_drawnSize;

        private Point m_newCenter;

        /**
         * Stays null until set or resize runs. Every record must get one of those calls before
         * apply, which reads this field.
         */
        private Dimension m_newSize;

        ElementBounds(IAcmeElement element)
        {
            // Uses the stored centre and a zero drawn size.
            this(element, VisInfoManager.getLocation(element, true));
        }

        ElementBounds(IAcmeElement element, Point center)
        {
            this(element, center, new Dimension(0, 0));
        }

        ElementBounds(IAcmeElement element, Point center, Dimension drawn)
        {
            m_element = element;
            m_oldCenter = center.getCopy();
            Dimension size = VisInfoManager.getSize(element);
            m_oldSize = size == null ? new Dimension(0, 0) : size.getCopy();
            m_drawnSize = size == null ? drawn.getCopy() : size.getCopy();
        }

        void resize(Dimension sizeDelta, Point centerShift)
        {
            set(m_oldCenter.getTranslated(centerShift), m_drawnSize.getExpanded(sizeDelta));
        }

        void set(Point center, Dimension size)
        {
            m_newCenter = center;
            // A size equal to the drawn size keeps the old one, so a pure move never stores a
            // size. Any other size has each side raised to at least 1: a width of 30 shrunk by 40
            // gives 1.
            m_newSize = size.equals(m_drawnSize) ? m_oldSize
                    : new Dimension(Math.max(1, size.width), Math.max(1, size.height));
        }

        void apply(boolean redo)
        {
            Dimension size = redo ? m_newSize : m_oldSize;
            // The size is written only when old and new differ. It is then written on both execute
            // and undo, while the centre is always written.
            if (!size.equals(m_oldSize) || !size.equals(m_newSize)) {
                VisInfoManager.setSize(m_element, size);
            }
            VisInfoManager.setLocation(m_element, redo ? m_newCenter : m_oldCenter);
        }
    }

    /**
     * Sets the stored centre and size of elements, and restores them on undo.
     */
    private static class SetBoundsCommand extends Command
    {
        /**
         * Execute and undo both walk the records in list order. Each record writes only its own
         * element's values.
         */
        private final List<ElementBounds> m_changes;

        SetBoundsCommand(String label, List<ElementBounds> changes)
        {
            super(label);
            m_changes = changes;
        }

        @Override
        public void execute()
        {
            for (ElementBounds change : m_changes) {
                change.apply(true);
            }
        }

        @Override
        public void undo()
        {
            for (ElementBounds change : m_changes) {
                change.apply(false);
            }
        }
    }
}
