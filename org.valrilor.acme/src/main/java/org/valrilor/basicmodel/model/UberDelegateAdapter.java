/*
 * Every hook has an empty body and the class keeps no fields, so an instance accepts any sequence
 * of calls and changes nothing. A subclass keeps that no-op behaviour for each hook it does not
 * override. The hooks about types pass the type or family as a name string, not as a resolved type
 * object.
 */
package org.valrilor.basicmodel.model;

import org.valrilor.acme.core.exception.AcmeDelegationException;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;

/**
 * The hooks a model calls on its delegate after each change made through its commands, one per
 * kind of change. This adapter ignores them all, so that a delegate overrides only the ones it
 * handles and may call the inherited hook from its own. The hooks that take an instance have a
 * system overload for the families of a system; a delegate may refuse the removal of a declared
 * type by throwing {@link AcmeDelegationException}.
 */
@SuppressWarnings("rawtypes")
public class UberDelegateAdapter {

    /**
     * This is the instance form. It receives the element and the name of the added type as
     * written, so an override that needs the type object has to resolve that name itself.
     */
    public void postAddDeclaredType(IAcmeElementInstance elementInstance, String type) {
    }

    /**
     * The overload is chosen at compile time by the declared type of the first argument. In the
     * system form, the name is a family reference.
     */
    public void postAddDeclaredType(IAcmeSystem system, String familyReference) {
    }

    public void postAddInstantiatedType(IAcmeElementInstance elementInstance, String type) {
    }

    public void postAddInstantiatedType(IAcmeSystem system, String familyReference) {
    }

    /**
     * In the family-to-family hooks, the first argument is the family whose super families changed
     * and the second is the name of the super family.
     */
    public void postAddSuperFamilyReference(IAcmeFamily family, String superFamilyReference) {
    }

    public void postRemoveSuperFamilyReference(IAcmeFamily family, String superFamilyReference) {
    }

    /**
     * This is the only hook that declares a checked exception. Its system overload below declares
     * none, so an override for families cannot refuse a removal by throwing
     * AcmeDelegationException.
     */
    public void postRemoveDeclaredType(IAcmeElementInstance elementInstance, String type) throws AcmeDelegationException {
    }

    public void postRemoveDeclaredType(IAcmeSystem system, String familyReference) {
    }

    public void postRemoveInstantiatedType(IAcmeElementInstance elementInstance, String type) {
    }

    public void postRemoveInstantiatedType(IAcmeSystem system, String familyReference) {
    }

    /**
     * The model-level hooks receive the model together with the family or system that was created
     * in it or removed from it.
     */
    public void postCreateFamily(IAcmeModel model, IAcmeFamily family) {
    }

    public void postRemoveFamily(IAcmeModel model, IAcmeFamily family) {
    }

    public void postCreateSystem(IAcmeModel model, IAcmeSystem system) {
    }

    public void postRemoveSystem(IAcmeModel model, IAcmeSystem system) {
    }

    /**
     * Components, connectors, attachments and views are each reported together with the system
     * that holds them.
     */
    public void postCreateComponent(IAcmeSystem system, IAcmeComponent component) {
    }

    public void postRemoveComponent(IAcmeSystem system, IAcmeComponent component) {
    }

    public void postCreateConnector(IAcmeSystem system, IAcmeConnector connector) {
    }

    public void postRemoveConnector(IAcmeSystem system, IAcmeConnector connector) {
    }

    /**
     * Ports are reported together with the component that owns them.
     */
    public void postCreatePort(IAcmeComponent component, IAcmePort port) {
    }

    public void postRemovePort(IAcmeComponent component, IAcmePort port) {
    }

    /**
     * Creating a role has both a connector form and a system form, but removing a role below has
     * only the connector form.
     */
    public void postCreateRole(IAcmeConnector connector, IAcmeRole role) {
    }

    public void postCreateRole(IAcmeSystem system, IAcmeRole role) {
    }

    public void postRemoveRole(IAcmeConnector connector, IAcmeRole role) {
    }

    public void postCreateAttachment(IAcmeSystem system, IAcmeAttachment attachment) {
    }

    public void postRemoveAttachment(IAcmeSystem system, IAcmeAttachment attachment) {
    }

    public void postCreateView(IAcmeSystem system, IAcmeView view) {
    }

    public void postRemoveView(IAcmeSystem system, IAcmeView view) {
    }

    /**
     * The type hooks receive the family in which the type was created or from which it was
     * removed.
     */
    public void postCreateComponentType(IAcmeFamily family, IAcmeComponentType componentType) {
    }

    public void postRemoveComponentType(IAcmeFamily family, IAcmeComponentType componentType) {
    }

    public void postCreateConnectorType(IAcmeFamily family, IAcmeConnectorType connectorType) {
    }

    public void postRemoveConnectorType(IAcmeFamily family, IAcmeConnectorType connectorType) {
    }

    public void postCreatePortType(IAcmeFamily family, IAcmePortType portType) {
    }

    public void postRemovePortType(IAcmeFamily family, IAcmePortType portType) {
    }

    public void postCreateRoleType(IAcmeFamily family, IAcmeRoleType roleType) {
    }

    public void postRemoveRoleType(IAcmeFamily family, IAcmeRoleType roleType) {
    }

    /**
     * The old and new names are passed side by side, so an override can relate the two without
     * querying the element.
     */
    public void postRename(IAcmeElement element, String oldName, String newName) {
    }

    /**
     * The key names the slot, and userData is the extension stored under that key.
     */
    public void postSetUserData(IAcmeElement element, String key, IAcmeElementExtension userData) {
    }
}
