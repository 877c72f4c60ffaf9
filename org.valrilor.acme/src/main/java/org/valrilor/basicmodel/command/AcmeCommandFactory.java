/*
 * Builds undoable commands that change one AcmeModel. Each public method first checks through
 * own() that its arguments belong to that model, which throws IllegalArgumentException at
 * creation. It then returns either a ChildCommand or an AcmeModelCommand with perform and revert.
 * A ChildCommand gets a supplier that builds the new child when executed, or the existing child to
 * remove. Names are checked inside those suppliers, so a taken name fails at execute time, not
 * when the command is made. announce and announceTypeChange send add, remove and type changes to
 * the model's delegate and event dispatcher. rename and setUserData do the same for renames and
 * user data.
 */
package org.valrilor.basicmodel.command;

import java.util.List;
import java.util.function.Consumer;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeDelegationException;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeDesignRule;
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
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.IAcmeEventDispatcher;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.IAcmeModelRef;
import org.valrilor.acme.model.command.IAcmeAttachmentCommand;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.command.IAcmeConnectorCreateCommand;
import org.valrilor.acme.model.command.IAcmePortCreateCommand;
import org.valrilor.acme.model.command.IAcmePropertyTypeCommand;
import org.valrilor.acme.model.command.IAcmeRepresentationBindingCommand;
import org.valrilor.acme.model.command.IAcmeRoleCreateCommand;
import org.valrilor.acme.model.command.IAcmeUserDataCommand;
import org.valrilor.acme.model.event.AcmeBindingEvent;
import org.valrilor.acme.model.event.AcmeComponentEvent;
import org.valrilor.acme.model.event.AcmeComponentTypeEvent;
import org.valrilor.acme.model.event.AcmeConnectorEvent;
import org.valrilor.acme.model.event.AcmeConnectorTypeEvent;
import org.valrilor.acme.model.event.AcmeDesignRuleEvent;
import org.valrilor.acme.model.event.AcmeElementRenamedEvent;
import org.valrilor.acme.model.event.AcmeGenericElementTypeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.acme.model.event.AcmeModelReferenceEvent;
import org.valrilor.acme.model.event.AcmePortEvent;
import org.valrilor.acme.model.event.AcmePortTypeEvent;
import org.valrilor.acme.model.event.AcmePropertyEvent;
import org.valrilor.acme.model.event.AcmePropertyTypeEvent;
import org.valrilor.acme.model.event.AcmeRepresentationEvent;
import org.valrilor.acme.model.event.AcmeRoleEvent;
import org.valrilor.acme.model.event.AcmeRoleTypeEvent;
import org.valrilor.acme.model.event.TypeVisibilityEvent;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.AcmeAttachment;
import org.valrilor.basicmodel.element.AcmeComponent;
import org.valrilor.basicmodel.element.AcmeComponentType;
import org.valrilor.basicmodel.element.AcmeConnector;
import org.valrilor.basicmodel.element.AcmeConnectorType;
import org.valrilor.basicmodel.element.AcmeDesignRule;
import org.valrilor.basicmodel.element.AcmeElement;
import org.valrilor.basicmodel.element.AcmeElementInstance;
import org.valrilor.basicmodel.element.AcmeElementType;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.element.AcmeGenericElementType;
import org.valrilor.basicmodel.element.AcmePort;
import org.valrilor.basicmodel.element.AcmePortType;
import org.valrilor.basicmodel.element.AcmePropertyBearer;
import org.valrilor.basicmodel.element.AcmeRole;
import org.valrilor.basicmodel.element.AcmeRoleType;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.element.AcmeView;
import org.valrilor.basicmodel.element.property.AcmeProperty;
import org.valrilor.basicmodel.element.property.AcmePropertyType;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.element.representation.AcmeRepresentationBinding;
import org.valrilor.basicmodel.model.AcmeModel;
import org.valrilor.basicmodel.model.AcmeModelRef;
import org.valrilor.basicmodel.model.UberDelegateAdapter;

/**
 * The command factory of an {@link AcmeModel}. Its commands check names when executed (an illegal
 * or taken name gives {@link AcmeIllegalNameException}), and announce each change: through the
 * hooks of the model's delegate where it has one, otherwise through the model's event
 * dispatcher.
 */
public class AcmeCommandFactory implements IAcmeCommandFactory {

    /**
     * The one model whose elements every command may touch. Its delegate and event dispatcher
     * receive every announcement.
     */
    private final AcmeModel m_model;

    public AcmeCommandFactory(AcmeModel model) {
        m_model = model;
    }

    /**
     * Returns the object as the basic model class, checking that it belongs to this factory's
     * model.
     */
    private <E extends AcmeObject> E own(Object object, Class<E> kind) {
        // Rejects an object of the wrong class, a null (isInstance is false for null), and an
        // object whose model is a different instance, even one of the same class. For example,
        // passing a component of another AcmeModel throws IllegalArgumentException.
        if (!kind.isInstance(object) || kind.cast(object).getModel() != m_model) {
            throw new IllegalArgumentException(object + " is not a " + kind.getSimpleName()
                    + " of this model");
        }
        return kind.cast(object);
    }

    /**
     * Checks the name of a new child of the parent.
     */
    private static String named(AcmeElement parent, String name) throws AcmeIllegalNameException {
        // Passes null as the element to leave out, because a new child has no existing element.
        // Every call is inside a supplier lambda, so the check runs when the command executes.
        parent.checkNewName(name, null);
        return name;
    }

    private static <E extends AcmeElementInstance<?, ?>> E typed(E instance, List<String> declaredTypes,
            List<String> instantiatedTypes) {
        // A null list adds no types. Otherwise each name is added in list order, for both declared
        // and instantiated types.
        if (declaredTypes != null) {
            declaredTypes.forEach(instance::addDeclaredType);
        }
        if (instantiatedTypes != null) {
            instantiatedTypes.forEach(instance::addInstantiatedType);
        }
        return instance;
    }

    @Override
    public IAcmeCommand<IAcmeComponent> componentCreateCommand(IAcmeSystem system, String name,
            List<String> declaredTypes, List<String> instantiatedTypes) {
        // Ownership is checked here, when the command is made. The name is checked later, when the
        // supplier runs.
        AcmeSystem parent = own(system, AcmeSystem.class);
        return new ChildCommand<IAcmeComponent>(this, "Create component " + name, parent,
                () -> typed(new AcmeComponent(m_model, named(parent, name)), declaredTypes,
                        instantiatedTypes));
    }

    @Override
    public IAcmeCommand<IAcmeComponent> componentDeleteCommand(IAcmeComponent component) {
        return deleteCommand(own(component, AcmeComponent.class));
    }

    @Override
    public IAcmeConnectorCreateCommand connectorCreateCommand(IAcmeSystem system, String name,
            List<String> declaredTypes, List<String> instantiatedTypes) {
        AcmeSystem parent = own(system, AcmeSystem.class);
        // The local class exists so the result also implements IAcmeConnectorCreateCommand. Its
        // lambda captures parent, name and both type lists from the enclosing call.
        class ConnectorCreate extends ChildCommand<IAcmeConnector> implements IAcmeConnectorCreateCommand {
            ConnectorCreate() {
                super(AcmeCommandFactory.this, "Create connector " + name, parent,
                        () -> typed(new AcmeConnector(m_model, named(parent, name)), declaredTypes,
                                instantiatedTypes));
            }
        }
        return new ConnectorCreate();
    }

    @Override
    public IAcmeCommand<IAcmeConnector> connectorDeleteCommand(IAcmeConnector connector) {
        return deleteCommand(own(connector, AcmeConnector.class));
    }

    @Override
    public IAcmePortCreateCommand portCreateCommand(IAcmeComponent component, String name,
            List<String> declaredTypes, List<String> instantiatedTypes) {
        AcmeComponent parent = own(component, AcmeComponent.class);
        class PortCreate extends ChildCommand<IAcmePort> implements IAcmePortCreateCommand {
            PortCreate() {
                super(AcmeCommandFactory.this, "Create port " + name, parent,
                        () -> typed(new AcmePort(m_model, named(parent, name)), declaredTypes,
                                instantiatedTypes));
            }
        }
        return new PortCreate();
    }

    @Override
    public IAcmeCommand<IAcmePort> portDeleteCommand(IAcmePort port) {
        return deleteCommand(own(port, AcmePort.class));
    }

    @Override
    public IAcmeRoleCreateCommand roleCreateCommand(IAcmeConnector connector, String name,
            List<String> declaredTypes, List<String> instantiatedTypes) {
        AcmeConnector parent = own(connector, AcmeConnector.class);
        class RoleCreate extends ChildCommand<IAcmeRole> implements IAcmeRoleCreateCommand {
            RoleCreate() {
                super(AcmeCommandFactory.this, "Create role " + name, parent,
                        () -> typed(new AcmeRole(m_model, named(parent, name)), declaredTypes,
                                instantiatedTypes));
            }
        }
        return new RoleCreate();
    }

    @Override
    public IAcmeCommand<IAcmeRole> roleDeleteCommand(IAcmeRole role) {
        return deleteCommand(own(role, AcmeRole.class));
    }

    /**
     * The port and the role must be in components and connectors of one system and not attached
     * to each other yet; execute throws {@link AcmeException} otherwise.
     */
    @Override
    public IAcmeAttachmentCommand attachmentCreateCommand(IAcmePort port, IAcmeRole role) {
        // The port's component and system are worked out now, so a port outside a component of a
        // system fails at creation with IllegalArgumentException. The role is checked only when
        // the command executes.
        AcmePort attachedPort = own(port, AcmePort.class);
        AcmeRole attachedRole = own(role, AcmeRole.class);
        AcmeElement component = attachedPort.getParent();
        AcmeElement system = component == null ? null : component.getParent();
        if (!(system instanceof AcmeSystem)) {
            throw new IllegalArgumentException(port + " is not a port of a component of a system");
        }
        AcmeSystem parent = (AcmeSystem) system;
        class AttachmentCreate extends ChildCommand<IAcmeAttachment> implements IAcmeAttachmentCommand {
            AttachmentCreate() {
                super(AcmeCommandFactory.this, "Attach " + port.getName() + " to " + role.getName(), parent,
                        () -> {
                            // The role's connector is read at execute time. A role whose connector
                            // lies in another system, or that has no connector, makes execute
                            // throw AcmeException.
                            AcmeElement connector = attachedRole.getParent();
                            if (connector == null || connector.getParent() != parent) {
                                throw new AcmeException(role + " is not in the system of " + port);
                            }
                            // A port and role already attached to each other are refused, so the
                            // same pair gets no second attachment.
                            if (parent.getAttachment(attachedPort, attachedRole) != null) {
                                throw new AcmeException(port + " is already attached to " + role);
                            }
                            // The attachment stores qualified names: for example, port p of c1 and
                            // role r of k1 give "c1.p" and "k1.r".
                            return new AcmeAttachment(parent, component.getName() + "." + port.getName(),
                                    connector.getName() + "." + role.getName());
                        });
            }
        }
        return new AttachmentCreate();
    }

    @Override
    public IAcmeAttachmentCommand attachmentDeleteCommand(IAcmeAttachment attachment) {
        AcmeAttachment removed = own(attachment, AcmeAttachment.class);
        class AttachmentDelete extends ChildCommand<IAcmeAttachment> implements IAcmeAttachmentCommand {
            AttachmentDelete() {
                // Deletion passes the existing attachment instead of a supplier, with the
                // attachment's system as the parent it is removed from.
                super(AcmeCommandFactory.this, "Detach " + removed.getReferencedPortName() + " from "
                        + removed.getReferencedRoleName(), removed.getSystem(), removed);
            }
        }
        return new AttachmentDelete();
    }

    @Override
    public IAcmeCommand<IAcmeRepresentation> representationCreateCommand(
            IAcmeElementInstance<?, ?> element, String name, List<String> declaredTypes,
            List<String> instantiatedTypes) {
        // A representation may be added to any element instance of the model, and its name is
        // checked against that instance.
        AcmeElementInstance<?, ?> parent = own(element, AcmeElementInstance.class);
        return new ChildCommand<IAcmeRepresentation>(this, "Create representation " + name, parent,
                () -> {
                    AcmeRepresentation representation = new AcmeRepresentation(m_model,
                            named(parent, name));
                    // The type lists go to the representation's system, not to the representation
                    // itself.
                    typed(representation.getSystem(), declaredTypes, instantiatedTypes);
                    return representation;
                });
    }

    @Override
    public IAcmeCommand<IAcmeRepresentation> representationDeleteCommand(
            IAcmeRepresentation representation) {
        return deleteCommand(own(representation, AcmeRepresentation.class));
    }

    @Override
    public IAcmeRepresentationBindingCommand representationBindingDeleteCommand(
            IAcmeRepresentation representation, IAcmeRepresentationBinding binding) {
        AcmeRepresentation parent = own(representation, AcmeRepresentation.class);
        AcmeRepresentationBinding removed = own(binding, AcmeRepresentationBinding.class);
        class BindingDelete extends ChildCommand<IAcmeRepresentationBinding>
                implements IAcmeRepresentationBindingCommand {
            BindingDelete() {
                // The binding is removed from the given representation. There is no name check, as
                // bindings have no name.
                super(AcmeCommandFactory.this, "Delete binding", parent, removed);
            }
        }
        return new BindingDelete();
    }

    @Override
    public IAcmeCommand<IAcmeRepresentationBinding> representationBindingCreateCommand(
            IAcmeRepresentation representation, String outerName, String innerName) {
        AcmeRepresentation parent = own(representation, AcmeRepresentation.class);
        // Outer and inner names are stored as given, with no name check at creation or execution.
        return new ChildCommand<IAcmeRepresentationBinding>(this, "Create binding", parent,
                () -> new AcmeRepresentationBinding(parent, outerName, innerName));
    }

    @Override
    public IAcmeCommand<IAcmeView> viewCreateCommand(IAcmeSystem system, String name, String viewType) {
        AcmeSystem parent = own(system, AcmeSystem.class);
        // The view's name is checked against the other children of the system it is added to.
        return new ChildCommand<IAcmeView>(this, "Create view " + name, parent,
                () -> new AcmeView(m_model, named(parent, name), viewType));
    }

    /**
     * Creates a property with the given type and value, either of which may be null.
     */
    @Override
    public IAcmeCommand<IAcmeProperty> propertyCreateCommand(IAcmePropertyBearer bearer, String name,
            IAcmeType type, IAcmePropertyValue value) {
        AcmePropertyBearer parent = own(bearer, AcmePropertyBearer.class);
        return new ChildCommand<IAcmeProperty>(this, "Create property " + name, parent, () -> {
            AcmeProperty property = new AcmeProperty(m_model, named(parent, name));
            // Type and value are set exactly as passed, and either may be null.
            property.setPropertyType(type);
            property.setValue(value);
            return property;
        });
    }

    @Override
    public IAcmeCommand<IAcmeProperty> propertyDeleteCommand(IAcmeProperty property) {
        return deleteCommand(own(property, AcmeProperty.class));
    }

    @Override
    public IAcmePropertyTypeCommand propertyTypeCreateCommand(IAcmeFamily family, String name,
            IAcmeType type) {
        AcmeFamily parent = own(family, AcmeFamily.class);
        class PropertyTypeCreate extends ChildCommand<IAcmePropertyType> implements IAcmePropertyTypeCommand {
            PropertyTypeCreate() {
                super(AcmeCommandFactory.this, "Create property type " + name, parent,
                        () -> new AcmePropertyType(m_model, named(parent, name), type));
            }
        }
        return new PropertyTypeCreate();
    }

    @Override
    public IAcmeCommand<IAcmePropertyType> propertyTypeDeleteCommand(IAcmePropertyType propertyType) {
        AcmePropertyType removed = own(propertyType, AcmePropertyType.class);
        // The parent is the first family of the model whose property types contain the type. If no
        // family holds it, IllegalArgumentException is thrown at creation.
        for (AcmeFamily family : m_model.getFamilies()) {
            if (family.getPropertyTypes().contains(removed)) {
                return new ChildCommand<IAcmePropertyType>(this, "Delete property type "
                        + removed.getName(), family, removed);
            }
        }
        throw new IllegalArgumentException(propertyType + " is in no family of the model");
    }

    /**
     * Deletes an element type (component, connector, port, role or generic element type) from its
     * family.
     */
    @Override
    public IAcmeCommand<IAcmeElementType<?, ?>> elementTypeDeleteCommand(IAcmeElementType<?, ?> type) {
        // The type is removed from its parent element, found by deleteCommand through getParent().
        return deleteCommand(own(type, AcmeElementType.class));
    }

    /**
     * The copy takes the type's name, its super types and a copy of its prototype.
     */
    @Override
    public IAcmeCommand<IAcmeElementType<?, ?>> copyElementCommand(IAcmeFamily family,
            IAcmeElementType<?, ?> type) {
        AcmeFamily parent = own(family, AcmeFamily.class);
        return new ChildCommand<IAcmeElementType<?, ?>>(this, "Copy " + type.getName(), parent,
                () -> new AcmeCopier(m_model).copyType(type, named(parent, type.getName())));
    }

    @Override
    public IAcmeCommand<IAcmeElement> elementRenameCommand(IAcmeElement element, String newName) {
        AcmeElement renamed = own(element, AcmeElement.class);
        // The old name is kept in a field of the command so that revert can restore it after
        // perform.
        return new AcmeModelCommand<IAcmeElement>(this, "Rename " + element.getName() + " to " + newName) {
            private String m_oldName;

            @Override
            protected IAcmeElement perform() throws AcmeException {
                // An element with no parent is checked against the model's names, and any other
                // element against its parent's. In both cases the element itself is passed, not
                // the null used for new children.
                if (renamed.getParent() == null) {
                    m_model.checkNewName(newName, renamed);
                } else {
                    renamed.getParent().checkNewName(newName, renamed);
                }
                // A view's system shares its name with the view, so the new name is also checked
                // among the view's siblings, with the view itself passed as the element to leave
                // out.
                if (renamed.getParent() instanceof AcmeView) {
                    renamed.getParent().getParent().checkNewName(newName, renamed.getParent());
                }
                // The old name is read before renaming, and it is kept for revert and for the
                // announcements.
                m_oldName = renamed.getName();
                rename(renamed, m_oldName, newName);
                return renamed;
            }

            @Override
            protected void revert() {
                // Revert goes through rename with the names swapped, so a view follows its system
                // back and the same announcements are made for the reverse change.
                rename(renamed, newName, m_oldName);
            }
        };
    }

    private void rename(AcmeElement element, String oldName, String newName) {
        element.setName(newName);
        // A view's system is named as the view, and saved under the view's name: the view takes the name too.
        if (element.getParent() instanceof AcmeView) {
            // The view is renamed and announced first, and only then is this element announced.
            rename(element.getParent(), oldName, newName);
        }
        // The delegate hears about every rename, including systems and families.
        m_model.getDelegate().postRename(element, oldName, newName);
        // Systems and families get no renamed event from the dispatcher, only the delegate hook
        // above.
        if (!(element instanceof IAcmeSystem || element instanceof IAcmeFamily)) {
            m_model.getEventDispatcher().fireElementRenamedEvent(
                    new AcmeElementRenamedEvent(element, oldName, newName));
        }
    }

    @Override
    public IAcmeUserDataCommand setElementUserData(IAcmeElement element, String key,
            IAcmeElementExtension data) {
        AcmeElement bearer = own(element, AcmeElement.class);
        class UserDataSet extends AcmeModelCommand<IAcmeElementExtension> implements IAcmeUserDataCommand {
            private IAcmeElementExtension m_oldData;

            UserDataSet() {
                super(AcmeCommandFactory.this, "Set " + key + " of " + element.getName());
            }

            @Override
            protected IAcmeElementExtension perform() {
                // The data held before perform is kept so that revert can put it back through the
                // same path.
                m_oldData = bearer.getUserData(key);
                setUserData(bearer, key, data);
                return data;
            }

            @Override
            protected void revert() {
                setUserData(bearer, key, m_oldData);
            }
        }
        return new UserDataSet();
    }

    private void setUserData(AcmeElement element, String key, IAcmeElementExtension data) {
        element.setUserData(key, data);
        // The delegate is told after the data is stored, on perform and again on revert.
        m_model.getDelegate().postSetUserData(element, key, data);
    }

    @Override
    public IAcmeCommand<IAcmeElementTypeRef<?>> declaredTypeAddCommand(
            IAcmeElementInstance<?, ?> instance, String typeName) {
        // The four type commands differ only in the flags passed to typeCommand: declared or
        // instantiated, and add or remove.
        return typeCommand(own(instance, AcmeElementInstance.class), typeName, true, true);
    }

    @Override
    public IAcmeCommand<IAcmeElementTypeRef<?>> declaredTypeRemoveCommand(
            IAcmeElementInstance<?, ?> instance, String typeName) {
        return typeCommand(own(instance, AcmeElementInstance.class), typeName, true, false);
    }

    @Override
    public IAcmeCommand<IAcmeElementTypeRef<?>> instantiatedTypeAddCommand(
            IAcmeElementInstance<?, ?> instance, String typeName) {
        return typeCommand(own(instance, AcmeElementInstance.class), typeName, false, true);
    }

    @Override
    public IAcmeCommand<IAcmeElementTypeRef<?>> instantiatedTypeRemoveCommand(
            IAcmeElementInstance<?, ?> instance, String typeName) {
        return typeCommand(own(instance, AcmeElementInstance.class), typeName, false, false);
    }

    /**
     * The imported model must be an {@link AcmeModel}; execute refuses a name the model imports
     * already.
     */
    @Override
    public IAcmeCommand<IAcmeModelRef> modelReferenceAddCommand(String name, IAcmeModel referencedModel) {
        // The cast runs at creation, so a model that is not an AcmeModel fails before any command
        // exists.
        AcmeModel imported = (AcmeModel) referencedModel;
        return new AcmeModelCommand<IAcmeModelRef>(this, "Import " + name) {
            private AcmeModelRef m_ref;

            @Override
            protected IAcmeModelRef perform() throws AcmeException {
                // Names are compared exactly, so an import name that is already present fails at
                // execute with AcmeException.
                for (AcmeModelRef ref : m_model.getReferencedModels()) {
                    if (ref.getReferencedName().equals(name)) {
                        throw new AcmeException("The design already imports " + name);
                    }
                }
                // The reference is added, then resolved against the given model, and only then
                // announced, so listeners receive a resolved reference.
                m_ref = m_model.addModelReference(name);
                m_model.resolveModelReference(m_ref, imported);
                m_model.getEventDispatcher().fireModelReferenceAddedEvent(
                        new AcmeModelReferenceEvent(AcmeModelEventType.ADD_MODEL_REFERENCE, m_ref));
                return m_ref;
            }

            @Override
            protected void revert() {
                // Revert removes the reference kept by perform and fires the removal event with
                // that same reference.
                m_model.removeModelReference(m_ref);
                m_model.getEventDispatcher().fireModelReferenceRemovedEvent(
                        new AcmeModelReferenceEvent(AcmeModelEventType.REMOVE_MODEL_REFERENCE, m_ref));
            }
        };
    }

    private IAcmeCommand<IAcmeElementTypeRef<?>> typeCommand(AcmeElementInstance<?, ?> instance,
            String typeName, boolean declared, boolean add) {
        // The label reads for example "Assign T to c" when adding and "Unassign T from c" when
        // removing.
        String label = (add ? "Assign " : "Unassign ") + typeName + (add ? " to " : " from ")
                + instance.getName();
        return new TypeRefCommand(this, label, instance, typeName, declared, add);
    }

    private <T> IAcmeCommand<T> deleteCommand(AcmeElement element) {
        // The element is removed from its own parent, and the label reads "Delete" followed by its
        // name.
        return new ChildCommand<T>(this, "Delete " + element.getName(), element.getParent(), element);
    }

    /**
     * Announces that a child was added to or removed from its parent.
     */
    void announce(AcmeObject child, AcmeElement parent, boolean added) {
        // Dispatches on the child's class. Components, connectors, ports, roles, attachments and
        // views go only to delegate hooks. Properties, representations, bindings and design rules
        // go only to dispatcher events. The parent is cast to the class each branch expects.
        UberDelegateAdapter delegate = m_model.getDelegate();
        IAcmeEventDispatcher dispatcher = m_model.getEventDispatcher();
        if (child instanceof AcmeComponent) {
            if (added) {
                delegate.postCreateComponent((AcmeSystem) parent, (AcmeComponent) child);
            } else {
                delegate.postRemoveComponent((AcmeSystem) parent, (AcmeComponent) child);
            }
        } else if (child instanceof AcmeConnector) {
            if (added) {
                delegate.postCreateConnector((AcmeSystem) parent, (AcmeConnector) child);
            } else {
                delegate.postRemoveConnector((AcmeSystem) parent, (AcmeConnector) child);
            }
        } else if (child instanceof AcmePort) {
            if (added) {
                delegate.postCreatePort((AcmeComponent) parent, (AcmePort) child);
            } else {
                delegate.postRemovePort((AcmeComponent) parent, (AcmePort) child);
            }
        } else if (child instanceof AcmeRole) {
            if (added) {
                delegate.postCreateRole((AcmeConnector) parent, (AcmeRole) child);
            } else {
                delegate.postRemoveRole((AcmeConnector) parent, (AcmeRole) child);
            }
        } else if (child instanceof AcmeAttachment) {
            if (added) {
                delegate.postCreateAttachment((AcmeSystem) parent, (AcmeAttachment) child);
            } else {
                delegate.postRemoveAttachment((AcmeSystem) parent, (AcmeAttachment) child);
            }
        } else if (child instanceof AcmeView) {
            if (added) {
                delegate.postCreateView((AcmeSystem) parent, (AcmeView) child);
            } else {
                delegate.postRemoveView((AcmeSystem) parent, (AcmeView) child);
            }
        } else if (child instanceof AcmeProperty) {
            // pick sends the same event to the created consumer when added is true and to the
            // deleted consumer otherwise.
            pick(added, new AcmePropertyEvent(added ? AcmeModelEventType.ADD_PROPERTY
                    : AcmeModelEventType.REMOVE_PROPERTY, (AcmePropertyBearer) parent, (AcmeProperty) child),
                    dispatcher::firePropertyCreatedEvent, dispatcher::firePropertyDeletedEvent);
        } else if (child instanceof AcmeRepresentation) {
            AcmeRepresentationEvent event = new AcmeRepresentationEvent(added
                    ? AcmeModelEventType.ADD_REPRESENTATION : AcmeModelEventType.REMOVE_REPRESENTATION,
                    (AcmeElementInstance<?, ?>) parent, (AcmeRepresentation) child);
            pick(added, event, dispatcher::fireRepresentationCreatedEvent,
                    dispatcher::fireRepresentationDeletedEvent);
        } else if (child instanceof AcmeRepresentationBinding) {
            AcmeBindingEvent event = new AcmeBindingEvent(added ? AcmeModelEventType.ADD_BINDING
                    : AcmeModelEventType.REMOVE_BINDING, (AcmeRepresentationBinding) child,
                    (AcmeRepresentation) parent);
            pick(added, event, dispatcher::fireBindingCreatedEvent, dispatcher::fireBindingDeletedEvent);
        } else if (child instanceof AcmeDesignRule) {
            AcmeDesignRuleEvent event = new AcmeDesignRuleEvent(added ? AcmeModelEventType.ADD_ARMANI_RULE
                    : AcmeModelEventType.REMOVE_ARMANI_RULE, (AcmeElementInstance<?, ?>) parent,
                    (IAcmeDesignRule) child);
            pick(added, event, dispatcher::fireDesignRuleCreatedEvent, dispatcher::fireDesignRuleDeletedEvent);
        } else {
            // Any other child is handled as a type held by a family. The parent is cast to
            // AcmeFamily here, so a child of some other kind reaching this point fails with
            // ClassCastException.
            announceType(child, (AcmeFamily) parent, added, delegate, dispatcher);
        }
    }

    private void announceType(AcmeObject type, AcmeFamily family, boolean added,
            UberDelegateAdapter delegate, IAcmeEventDispatcher dispatcher) {
        // For component, connector, port and role types, the dispatcher event fires first and the
        // delegate hook follows.
        if (type instanceof AcmeComponentType) {
            AcmeComponentType componentType = (AcmeComponentType) type;
            pick(added, new AcmeComponentTypeEvent(added ? AcmeModelEventType.ADD_COMPONENT_TYPE
                    : AcmeModelEventType.REMOVE_COMPONENT_TYPE, family, componentType),
                    dispatcher::fireComponentTypeCreatedEvent, dispatcher::fireComponentTypeDeletedEvent);
            if (added) {
                delegate.postCreateComponentType(family, componentType);
            } else {
                delegate.postRemoveComponentType(family, componentType);
            }
        } else if (type instanceof AcmeConnectorType) {
            AcmeConnectorType connectorType = (AcmeConnectorType) type;
            pick(added, new AcmeConnectorTypeEvent(added ? AcmeModelEventType.ADD_CONNECTOR_TYPE
                    : AcmeModelEventType.REMOVE_CONNECTOR_TYPE, family, connectorType),
                    dispatcher::fireConnectorTypeCreatedEvent, dispatcher::fireConnectorTypeDeletedEvent);
            if (added) {
                delegate.postCreateConnectorType(family, connectorType);
            } else {
                delegate.postRemoveConnectorType(family, connectorType);
            }
        } else if (type instanceof AcmePortType) {
            AcmePortType portType = (AcmePortType) type;
            pick(added, new AcmePortTypeEvent(added ? AcmeModelEventType.ADD_PORT_TYPE
                    : AcmeModelEventType.REMOVE_PORT_TYPE, family, portType),
                    dispatcher::firePortTypeCreatedEvent, dispatcher::firePortTypeDeletedEvent);
            if (added) {
                delegate.postCreatePortType(family, portType);
            } else {
                delegate.postRemovePortType(family, portType);
            }
        } else if (type instanceof AcmeRoleType) {
            AcmeRoleType roleType = (AcmeRoleType) type;
            pick(added, new AcmeRoleTypeEvent(added ? AcmeModelEventType.ADD_ROLE_TYPE
                    : AcmeModelEventType.REMOVE_ROLE_TYPE, family, roleType),
                    dispatcher::fireRoleTypeCreatedEvent, dispatcher::fireRoleTypeDeletedEvent);
            if (added) {
                delegate.postCreateRoleType(family, roleType);
            } else {
                delegate.postRemoveRoleType(family, roleType);
            }
        } else if (type instanceof AcmeGenericElementType) {
            AcmeGenericElementType genericType = (AcmeGenericElementType) type;
            pick(added, new AcmeGenericElementTypeEvent(added ? AcmeModelEventType.ADD_ELEMENT_TYPE
                    : AcmeModelEventType.REMOVE_ELEMENT_TYPE, family, genericType),
                    dispatcher::fireGenericElementTypeCreatedEvent,
                    dispatcher::fireGenericElementTypeDeletedEvent);
            // Generic element types get a visibility event on both add and remove, and have no
            // delegate hook.
            dispatcher.fireTypeVisibilityChangedEvent(new TypeVisibilityEvent(family, genericType));
        } else {
            // Whatever reaches this branch is cast to AcmePropertyType and only gets a dispatcher
            // event.
            AcmePropertyType propertyType = (AcmePropertyType) type;
            pick(added, new AcmePropertyTypeEvent(added ? AcmeModelEventType.ADD_PROPERTY_TYPE
                    : AcmeModelEventType.REMOVE_PROPERTY_TYPE, family, propertyType),
                    dispatcher::firePropertyTypeCreatedEvent, dispatcher::firePropertyTypeDeletedEvent);
        }
    }

    /**
     * Announces that a type was assigned to or unassigned from an instance.
     */
    void announceTypeChange(AcmeElementInstance<?, ?> instance, String typeName, boolean declared,
            boolean added) throws AcmeException {
        UberDelegateAdapter delegate = m_model.getDelegate();
        IAcmeEventDispatcher dispatcher = m_model.getEventDispatcher();
        // Systems only get delegate hooks. This branch has no try/catch around them and fires no
        // event.
        if (instance instanceof AcmeSystem) {
            AcmeSystem system = (AcmeSystem) instance;
            if (declared && added) {
                delegate.postAddDeclaredType(system, typeName);
            } else if (declared) {
                delegate.postRemoveDeclaredType(system, typeName);
            } else if (added) {
                delegate.postAddInstantiatedType(system, typeName);
            } else {
                delegate.postRemoveInstantiatedType(system, typeName);
            }
            return;
        }
        // An AcmeDelegationException from the delegate comes back as an AcmeException with the
        // same message. The throw leaves before any event is fired.
        try {
            if (declared && added) {
                delegate.postAddDeclaredType(instance, typeName);
            } else if (declared) {
                delegate.postRemoveDeclaredType(instance, typeName);
            } else if (added) {
                delegate.postAddInstantiatedType(instance, typeName);
            } else {
                delegate.postRemoveInstantiatedType(instance, typeName);
            }
        } catch (AcmeDelegationException e) {
            throw new AcmeException(e.getMessage());
        }
        AcmeModelEventType type = declared
                ? (added ? AcmeModelEventType.ASSIGN_DECLARED_TYPE : AcmeModelEventType.REMOVE_DECLARED_TYPE)
                : (added ? AcmeModelEventType.ASSIGN_INSTANTIATED_TYPE
                        : AcmeModelEventType.REMOVE_INSTANTIATED_TYPE);
        // The index chooses one of four consumers: declared add 0, declared remove 1, instantiated
        // add 2, instantiated remove 3. For example, removing an instantiated type gives 2 + 1 =
        // 3.
        int which = (declared ? 0 : 2) + (added ? 0 : 1);
        AcmeElement parent = instance.getParent();
        // Each kind casts its parent to the class its event takes. An instance of any other kind
        // gets the delegate hook above but no event.
        if (instance instanceof AcmeComponent) {
            pick(which, new AcmeComponentEvent(type, (AcmeComponent) instance, (IAcmeSystem) parent),
                    dispatcher::fireComponentDeclaredTypeAddedEvent,
                    dispatcher::fireComponentDeclaredTypeRemovedEvent,
                    dispatcher::fireComponentInstantiatedTypeAddedEvent,
                    dispatcher::fireComponentInstantiatedTypeRemovedEvent);
        } else if (instance instanceof AcmeConnector) {
            pick(which, new AcmeConnectorEvent(type, (AcmeConnector) instance, (IAcmeSystem) parent),
                    dispatcher::fireConnectorDeclaredTypeAddedEvent,
                    dispatcher::fireConnectorDeclaredTypeRemovedEvent,
                    dispatcher::fireConnectorInstantiatedTypeAddedEvent,
                    dispatcher::fireConnectorInstantiatedTypeRemovedEvent);
        } else if (instance instanceof AcmePort) {
            pick(which, new AcmePortEvent(type, (AcmePort) instance, (IAcmeComponent) parent),
                    dispatcher::firePortDeclaredTypeAddedEvent,
                    dispatcher::firePortDeclaredTypeRemovedEvent,
                    dispatcher::firePortInstantiatedTypeAddedEvent,
                    dispatcher::firePortInstantiatedTypeRemovedEvent);
        } else if (instance instanceof AcmeRole) {
            pick(which, new AcmeRoleEvent(type, (AcmeRole) instance, (IAcmeConnector) parent),
                    dispatcher::fireRoleDeclaredTypeAddedEvent,
                    dispatcher::fireRoleDeclaredTypeRemovedEvent,
                    dispatcher::fireRoleInstantiatedTypeAddedEvent,
                    dispatcher::fireRoleInstantiatedTypeRemovedEvent);
        }
    }

    /**
     * Passes the event to ifFirst when first is true and to otherwise when it is false.
     */
    private static <E> void pick(boolean first, E event, Consumer<E> ifFirst, Consumer<E> otherwise) {
        (first ? ifFirst : otherwise).accept(event);
    }

    /**
     * The consumers must be given in the order the index uses. An index past the last one throws
     * ArrayIndexOutOfBoundsException.
     */
    @SafeVarargs
    private static <E> void pick(int which, E event, Consumer<E>... choices) {
        choices[which].accept(event);
    }
}
