package org.valrilor.ui.editor.diagram.policy;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.ui.editor.diagram.command.ModelBasedConnectElementsCommand;
import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.valrilor.ui.editor.diagram.connection.ConnectionPatternManager;
import org.valrilor.ui.editor.diagram.part.ElementChopboxAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Makes connections from and to its element with a connection tool: between two ports, two
 * components, a port and a component, or an existing connector and a port or component. The
 * connector, roles and ports made follow the tool's connection pattern, or the default pattern
 * for the plain Connect tool. Roles are moved between ports by their end handles, not by
 * reconnection.
 */
public class ElementNodeEditPolicy extends GraphicalNodeEditPolicy
{
    @Override
    protected Command getConnectionCreateCommand(CreateConnectionRequest request)
    {
        ModelBasedConnectElementsCommand command = new ModelBasedConnectElementsCommand() {
            @Override
            public void execute()
            {
                // With a connector at one end, the port at the other gets a role of it.
                m_connConnection = getConnector() != null;
                // When the first end is a connector (no port or component set), the connector is
                // the source of the connection.
                m_connSource = getPort1() == null && getComponent1() == null;
                super.execute();
            }
        };
        Object pattern = request.getNewObjectType();
        // A tool that carries a connection pattern uses it; any other tool, such as the plain
        // Connect tool, gets the default pattern.
        command.setRule(pattern instanceof ConnectionPattern ? (ConnectionPattern) pattern
                : ConnectionPatternManager.DEFAULT_CONNECTION_PATTERN);
        // Only a port, component or connector can start a connection; otherwise there is no
        // command, so the start is refused.
        if (!setEnd(command, true, request.getLocation())) {
            return null;
        }
        // Stored on the request so that the completing host fills in the second end of this same
        // command.
        request.setStartCommand(command);
        return command;
    }

    @Override
    protected Command getConnectionCompleteCommand(CreateConnectionRequest request)
    {
        // A connection started elsewhere, or by another kind of command, cannot be completed here.
        if (!(request.getStartCommand() instanceof ModelBasedConnectElementsCommand)) {
            return null;
        }
        ModelBasedConnectElementsCommand command = (ModelBasedConnectElementsCommand) request.getStartCommand();
        if (!setEnd(command, false, request.getLocation())) {
            return null;
        }
        return command.canExecute() ? command : null;
    }

    /**
     * Makes the host element the first or second end of the connection, at the given location.
     * @return false when the host cannot be an end of a connection
     */
    private boolean setEnd(ModelBasedConnectElementsCommand command, boolean first, Point location)
    {
        Object model = getHost().getModel();
        Point where = location.getCopy();
        // The request location is absolute. It is copied first so that converting it to the host
        // figure's coordinates leaves the request unchanged.
        getHostFigure().translateToRelative(where);
        if (!first) {
            // The second end is chosen anew at each element the mouse passes: one passed before
            // (and perhaps refused) is not kept.
            command.setPort2(null);
            command.setComponent2(null);
            // With a port or component as the first end, any connector set now came from an
            // element passed before, so it is dropped. With a connector as the first end, it is
            // kept.
            if (command.getPort1() != null || command.getComponent1() != null) {
                command.setConnector(null);
            }
        }
        if (model instanceof IAcmePort) {
            if (first) {
                command.setPort1((IAcmePort) model);
                command.setLocation1(where);
            } else {
                command.setPort2((IAcmePort) model);
                command.setLocation2(where);
            }
        } else if (model instanceof IAcmeComponent) {
            if (first) {
                command.setComponent1((IAcmeComponent) model);
                command.setComponentLocation1(where);
            } else {
                command.setComponent2((IAcmeComponent) model);
                command.setComponentLocation2(where);
            }
        } else if (model instanceof IAcmeConnector && command.getConnector() == null) {
            command.setConnector((IAcmeConnector) model);
            command.setLocationConn(where);
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected ConnectionAnchor getSourceConnectionAnchor(CreateConnectionRequest request)
    {
        return new ElementChopboxAnchor(getHostFigure());
    }

    @Override
    protected Command getReconnectSourceCommand(ReconnectRequest request)
    {
        // Always null: roles are moved between ports by their end handles.
        return null;
    }

    @Override
    protected Command getReconnectTargetCommand(ReconnectRequest request)
    {
        return null;
    }
}
