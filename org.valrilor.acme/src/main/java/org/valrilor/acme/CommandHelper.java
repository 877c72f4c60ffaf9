package org.valrilor.acme;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.command.IAcmeCommand;

/**
 * Makes the model commands the editors need for an element and a type, through the command
 * factory of the element's model. The commands are not executed here.
 */
public class CommandHelper {

    /**
     * Static helpers only; no instances.
     */
    private CommandHelper() {
    }

    /**
     * Returns the command that makes the element declare the type.
     */
    public static IAcmeCommand<?> generateAddDeclaredTypeCommand(IAcmeElementInstance<?, ?> element,
            IAcmeElementType<?, ?> type) {
        // Adds by the type's own name, unqualified.
        return element.getCommandFactory().declaredTypeAddCommand(element, type.getName());
    }

    /**
     * Returns the command that makes the element instantiate the type.
     */
    public static IAcmeCommand<?> generateAddInstantiatedTypeCommand(
            IAcmeElementInstance<?, ?> element, IAcmeElementType<?, ?> type) {
        // Uses the element's own command factory, like every method here.
        return element.getCommandFactory().instantiatedTypeAddCommand(element, type.getName());
    }

    /**
     * Returns the command that takes the declared type away from the element, naming the type as
     * the element's reference to it is written.
     */
    public static IAcmeCommand<?> generateRemoveDeclaredTypeCommand(
            IAcmeElementInstance<?, ?> element, IAcmeElementType<?, ?> type) {
        return element.getCommandFactory().declaredTypeRemoveCommand(element,
                referencedName(element.getDeclaredTypes(), type));
    }

    /**
     * Returns the command that takes the instantiated type away from the element, naming the
     * type as the element's reference to it is written.
     */
    public static IAcmeCommand<?> generateRemoveInstantiatedTypeCommand(
            IAcmeElementInstance<?, ?> element, IAcmeElementType<?, ?> type) {
        return element.getCommandFactory().instantiatedTypeRemoveCommand(element,
                referencedName(element.getInstantiatedTypes(), type));
    }

    /**
     * Returns the name under which one of the references resolves to the type (e.g.
     * "Fam.ClientT"), or the type's own name if none does.
     */
    private static String referencedName(Iterable<? extends IAcmeElementTypeRef<?>> refs,
            IAcmeElementType<?, ?> type) {
        for (IAcmeElementTypeRef<?> ref : refs) {
            // Unresolved references are skipped. The type is matched by identity, and the first
            // match wins.
            if (ref.isSatisfied() && ref.getElementType() == type) {
                return ref.getReferencedName();
            }
        }
        // Falls back to the bare name. A reference written "Fam.ClientT" is found only through the
        // loop above, not by the type's name "ClientT".
        return type.getName();
    }

    /**
     * Returns the command that deletes a component, connector, port or role (with its
     * attachments).
     * @throws IllegalArgumentException for any other element
     */
    public static IAcmeCommand generateDeleteInstanceCommand(IAcmeElementInstance element) {
        IAcmeCommandFactory factory = element.getCommandFactory();
        // Only these four kinds are accepted; any other instance, such as a system, falls through
        // to the exception.
        if (element instanceof IAcmeComponent) {
            return factory.componentDeleteCommand((IAcmeComponent) element);
        } else if (element instanceof IAcmeConnector) {
            return factory.connectorDeleteCommand((IAcmeConnector) element);
        } else if (element instanceof IAcmePort) {
            return factory.portDeleteCommand((IAcmePort) element);
        } else if (element instanceof IAcmeRole) {
            return factory.roleDeleteCommand((IAcmeRole) element);
        }
        throw new IllegalArgumentException(element.getName()
                + " is not a component, connector, port or role");
    }

    /**
     * Returns the command that deletes an element type from the family.
     */
    public static IAcmeCommand<?> generateRemoveTypeCommand(IAcmeFamily family,
            IAcmeElementType type) {
        // The command comes from the family's factory, not the type's.
        return family.getCommandFactory().elementTypeDeleteCommand(type);
    }
}
