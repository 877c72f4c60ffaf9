/*
 * Turns delete requests on diagram elements into model delete commands wrapped for GEF, choosing
 * the command by the model's type. Components, connectors, ports, roles and representation
 * bindings each get their own delete command from the element's command factory. An inherited
 * element instead gets a feedback command that leaves it in place. A model of any other type
 * yields no command, and requests other than delete go to ComponentEditPolicy unchanged.
 */
package org.valrilor.ui.editor.diagram.policy;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.command.IAcmeRepresentationBindingCommand;
import org.valrilor.acme.type.IAcmeInheritable;
import org.valrilor.ui.editor.diagram.command.UndeletableFeedbackCommand;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.ComponentEditPolicy;

public class ElementEditPolicy extends ComponentEditPolicy {

    public ElementEditPolicy () {
        super ();
    }

    @Override
    public Command getCommand (Request request) {
        if (RequestConstants.REQ_DELETE.equals (request.getType ())) {
            EditPart part = getHost ();
            Object model = part.getModel ();

            // The inherited check runs before the type branches, so an inherited port or role
            // never reaches its delete command even though it would match a branch below.
            if (model instanceof IAcmeInheritable) {
                IAcmeInheritable i = (IAcmeInheritable) model;
                if (i.isInherited ()) {
                    return new UndeletableFeedbackCommand (this.getHost ()); // inherited elements can't be deleted
                }
            }

            // The branches are tested in order, so a model implementing several of these
            // interfaces gets the command of the first one that matches.
            if (model instanceof IAcmeComponent) {
                return new WrapperCommand ((IAcmeCommand) (((IAcmeComponent) model).getCommandFactory ().componentDeleteCommand ((IAcmeComponent) model)));
            } else if (model instanceof IAcmeConnector) {
                return new WrapperCommand ((IAcmeCommand) (((IAcmeConnector) model).getCommandFactory ().connectorDeleteCommand ((IAcmeConnector) model)));
            } else if (model instanceof IAcmePort) {
                IAcmePort port = (IAcmePort) model;
                return new WrapperCommand ((IAcmeCommand) (((IAcmePort) model).getCommandFactory ().portDeleteCommand ((IAcmePort) model)));
            } else if (model instanceof IAcmeRole) {
                return new WrapperCommand ((IAcmeCommand) (((IAcmeRole) model).getCommandFactory ().roleDeleteCommand ((IAcmeRole) model)));
            } else if (model instanceof IAcmeRepresentationBinding) {
                // This will produce the command to delete a binding
                IAcmeElement element = (IAcmeElement) ((IAcmeRepresentationBinding) model).getInnerReference ().getTarget ();
                // A binding has no command factory of its own here, so the factory is taken from
                // its inner reference's target. The binding's owner is the parent representation
                // of the system that contains that target.
                IAcmeRepresentationBindingCommand command = element.getCommandFactory ().representationBindingDeleteCommand (
                        ModelHelper.getAcmeSystem (element).getParentRepresentation (), (IAcmeRepresentationBinding) model);
                return new WrapperCommand ((IAcmeCommand) command);
            }
            // A null command makes GEF treat the delete as not executable for this element.
            return null;
        }
        return super.getCommand (request);
    }

}
