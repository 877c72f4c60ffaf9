package org.valrilor.acme.model;

import java.util.List;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.command.IAcmeAttachmentCommand;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.command.IAcmeConnectorCreateCommand;
import org.valrilor.acme.model.command.IAcmePortCreateCommand;
import org.valrilor.acme.model.command.IAcmePropertyTypeCommand;
import org.valrilor.acme.model.command.IAcmeRepresentationBindingCommand;
import org.valrilor.acme.model.command.IAcmeRoleCreateCommand;
import org.valrilor.acme.model.command.IAcmeUserDataCommand;

/**
 * Makes the commands that change an Acme model. Each create command takes the names of the
 * types the new element declares and of those it is instantiated from.
 */
public interface IAcmeCommandFactory {

    /**
     * Creates a component in a system.
     */
    IAcmeCommand<IAcmeComponent> componentCreateCommand(IAcmeSystem system, String name,
            List<String> declaredTypes, List<String> instantiatedTypes);

    /**
     * Deletes a component with its attachments.
     */
    IAcmeCommand<IAcmeComponent> componentDeleteCommand(IAcmeComponent component);

    /**
     * Creates a connector in a system.
     */
    IAcmeConnectorCreateCommand connectorCreateCommand(IAcmeSystem system, String name,
            List<String> declaredTypes, List<String> instantiatedTypes);

    /**
     * Deletes a connector with its attachments.
     */
    IAcmeCommand<IAcmeConnector> connectorDeleteCommand(IAcmeConnector connector);

    /**
     * Creates a port on a component.
     */
    IAcmePortCreateCommand portCreateCommand(IAcmeComponent component, String name,
            List<String> declaredTypes, List<String> instantiatedTypes);

    /**
     * Deletes a port with its attachments.
     */
    IAcmeCommand<IAcmePort> portDeleteCommand(IAcmePort port);

    /**
     * Creates a role on a connector.
     */
    IAcmeRoleCreateCommand roleCreateCommand(IAcmeConnector connector, String name,
            List<String> declaredTypes, List<String> instantiatedTypes);

    /**
     * Deletes a role with its attachment.
     */
    IAcmeCommand<IAcmeRole> roleDeleteCommand(IAcmeRole role);

    /**
     * Attaches a port to a role in the system that holds both.
     */
    IAcmeAttachmentCommand attachmentCreateCommand(IAcmePort port, IAcmeRole role);

    /**
     * Deletes an attachment from the system that holds it.
     */
    IAcmeAttachmentCommand attachmentDeleteCommand(IAcmeAttachment attachment);

    /**
     * Creates a representation of an element, with an empty system of the given types.
     */
    IAcmeCommand<IAcmeRepresentation> representationCreateCommand(IAcmeElementInstance<?, ?> element,
            String name, List<String> declaredTypes, List<String> instantiatedTypes);

    /**
     * Deletes a representation.
     */
    IAcmeCommand<IAcmeRepresentation> representationDeleteCommand(
            IAcmeRepresentation representation);

    /**
     * Deletes a binding from a representation.
     */
    IAcmeRepresentationBindingCommand representationBindingDeleteCommand(
            IAcmeRepresentation representation, IAcmeRepresentationBinding binding);

    /**
     * Creates a binding of a representation.
     * @param outerName the port or role of the represented element, e.g. "send"
     * @param innerName the port or role in the representation's system, e.g. "server.send"
     */
    IAcmeCommand<IAcmeRepresentationBinding> representationBindingCreateCommand(
            IAcmeRepresentation representation, String outerName, String innerName);

    /**
     * Creates a view of a system.
     * @param system the system the view shows
     * @param name the name of the view
     * @param viewType the name of the view's type
     */
    IAcmeCommand<IAcmeView> viewCreateCommand(IAcmeSystem system, String name, String viewType);

    /**
     * Renames an element; the new name must be legal and free in the element's scope.
     */
    IAcmeCommand<IAcmeElement> elementRenameCommand(IAcmeElement element, String newName);

    /**
     * Copies an element type, with its prototype, into a family.
     */
    IAcmeCommand<IAcmeElementType<?, ?>> copyElementCommand(IAcmeFamily family,
            IAcmeElementType<?, ?> type);

    /**
     * Creates a property of a bearer.
     * @param type the type of the property, or null
     * @param value the value, or null
     */
    IAcmeCommand<IAcmeProperty> propertyCreateCommand(IAcmePropertyBearer bearer, String name,
            IAcmeType type, IAcmePropertyValue value);

    /**
     * Deletes a property.
     */
    IAcmeCommand<IAcmeProperty> propertyDeleteCommand(IAcmeProperty property);

    /**
     * Deletes an element type from its family.
     */
    IAcmeCommand<IAcmeElementType<?, ?>> elementTypeDeleteCommand(IAcmeElementType<?, ?> type);

    /**
     * Makes an instance declare a type (": T"); for a system the type is a family.
     */
    IAcmeCommand<IAcmeElementTypeRef<?>> declaredTypeAddCommand(IAcmeElementInstance<?, ?> instance,
            String typeName);

    /**
     * Takes a declared type away from an instance.
     */
    IAcmeCommand<IAcmeElementTypeRef<?>> declaredTypeRemoveCommand(
            IAcmeElementInstance<?, ?> instance, String typeName);

    /**
     * Makes an instance instantiate a type ("= new T").
     */
    IAcmeCommand<IAcmeElementTypeRef<?>> instantiatedTypeAddCommand(
            IAcmeElementInstance<?, ?> instance, String typeName);

    /**
     * Takes an instantiated type away from an instance.
     */
    IAcmeCommand<IAcmeElementTypeRef<?>> instantiatedTypeRemoveCommand(
            IAcmeElementInstance<?, ?> instance, String typeName);

    /**
     * Creates a property type in a family.
     */
    IAcmePropertyTypeCommand propertyTypeCreateCommand(IAcmeFamily family, String name,
            IAcmeType type);

    /**
     * Deletes a property type.
     */
    IAcmeCommand<IAcmePropertyType> propertyTypeDeleteCommand(IAcmePropertyType propertyType);

    /**
     * Stores user data on an element under a key, replacing what was there.
     */
    IAcmeUserDataCommand setElementUserData(IAcmeElement element, String key,
            IAcmeElementExtension data);

    /**
     * Makes the model import another model under a name (as written in the import), the
     * reference resolved to the given imported model.
     */
    IAcmeCommand<IAcmeModelRef> modelReferenceAddCommand(String name, IAcmeModel referencedModel);
}
