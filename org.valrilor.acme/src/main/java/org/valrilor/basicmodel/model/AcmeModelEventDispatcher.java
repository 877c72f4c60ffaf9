/*
 * Each fire method chooses the listener callback to run and the objects the event concerns, and
 * passes both to the private fire method, which gathers the listeners and calls them. Gathering
 * climbs each concerned object's chain of AcmeElement parents and then adds the owning model's
 * listeners, so the order of the concerned objects decides who is called first. Changes with no
 * callback of their own go through announceStructureChange, which wraps the changed object in a
 * new structure event. The only state is the owning model, read at every dispatch, and the
 * disposed flag, which every dispatch checks first.
 */
package org.valrilor.basicmodel.model;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import org.valrilor.acme.model.IAcmeEventDispatcher;
import org.valrilor.acme.model.event.AcmeAttachmentEvent;
import org.valrilor.acme.model.event.AcmeBindingEvent;
import org.valrilor.acme.model.event.AcmeComponentEvent;
import org.valrilor.acme.model.event.AcmeComponentTypeEvent;
import org.valrilor.acme.model.event.AcmeConnectorEvent;
import org.valrilor.acme.model.event.AcmeConnectorTypeEvent;
import org.valrilor.acme.model.event.AcmeDesignAnalysisEvent;
import org.valrilor.acme.model.event.AcmeDesignRuleEvent;
import org.valrilor.acme.model.event.AcmeElementRenamedEvent;
import org.valrilor.acme.model.event.AcmeFamilyEvent;
import org.valrilor.acme.model.event.AcmeGenericElementTypeEvent;
import org.valrilor.acme.model.event.AcmeModelReferenceEvent;
import org.valrilor.acme.model.event.AcmePortEvent;
import org.valrilor.acme.model.event.AcmePortTypeEvent;
import org.valrilor.acme.model.event.AcmePropertyEvent;
import org.valrilor.acme.model.event.AcmePropertyTypeEvent;
import org.valrilor.acme.model.event.AcmeRepresentationEvent;
import org.valrilor.acme.model.event.AcmeRoleEvent;
import org.valrilor.acme.model.event.AcmeRoleTypeEvent;
import org.valrilor.acme.model.event.AcmeStructureEvent;
import org.valrilor.acme.model.event.AcmeSystemEvent;
import org.valrilor.acme.model.event.AcmeTypecheckEvent;
import org.valrilor.acme.model.event.AcmeUserDataEvent;
import org.valrilor.acme.model.event.AcmeViewEvent;
import org.valrilor.acme.model.event.TypeVisibilityEvent;
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.basicmodel.element.AcmeAttachment;
import org.valrilor.basicmodel.element.AcmeElement;

/**
 * The dispatcher of an {@link AcmeModel}: it passes each event to the listeners registered on the
 * elements the event concerns and on the elements that enclose them (innermost first), then to
 * the listeners of the whole model; each listener hears an event once. An attachment concerns its
 * system, port and role. A super-type change, a
 * property value or property type change and a family super-family change have no callback of
 * their own in {@link IAcmeEventListener}: they are passed on as a structure change of the type,
 * property or family. After {@link #dispose()} no event is passed on.
 */
class AcmeModelEventDispatcher implements IAcmeEventDispatcher {

    /**
     * The model whose whole-model listener list is read afresh on each dispatch and added after
     * all element listeners.
     */
    private final AcmeModel m_model;
    /**
     * False until dispose() is called; once true, nothing in this class sets it back.
     */
    private boolean m_disposed;

    /**
     * AcmeModel makes its dispatcher in a field initializer and passes itself before its own
     * constructor has finished, which works only because this constructor just stores the
     * reference and reads nothing from the model until an event is fired.
     */
    AcmeModelEventDispatcher(AcmeModel model) {
        m_model = model;
    }

    /**
     * Calls the callback once for each distinct listener, passing the event the lambda holds. If a
     * listener throws, the exception leaves this method and the listeners after it in the set are
     * not called for this event.
     */
    private void fire(Consumer<IAcmeEventListener> callback, Object... concerned) {
        // A disposed dispatcher drops the event silently; it is neither queued nor reported.
        if (m_disposed) {
            return;
        }
        // A LinkedHashSet removes duplicates and keeps the order of first insertion, so a listener
        // registered at several levels is heard once, at the position of its innermost
        // registration. For example, if a component's listeners are [A, B], its parent's are [B,
        // C] and the model's are [D], the calls run A, B, C, D.
        Set<IAcmeEventListener> listeners = new LinkedHashSet<IAcmeEventListener>();
        for (Object object : concerned) {
            // Climbs parents while the current object is an AcmeElement; a null concerned object,
            // or one that is not an element, contributes no listeners and does not stop the
            // objects after it. The climb ends at the first parent that is not an element, such as
            // the model, whose listeners are added separately below.
            for (Object element = object; element instanceof AcmeElement;
                    element = ((AcmeElement) element).getParent()) {
                // addAll copies the listener references into the set now, so a callback that
                // registers or removes listeners on an element does not change who hears this
                // event.
                listeners.addAll(((AcmeElement) element).getEventListeners());
            }
        }
        // Added last so that model-wide listeners always follow every element listener; a listener
        // already gathered from an element keeps its earlier place.
        listeners.addAll(m_model.getEventListeners());
        // The set is complete before the first callback runs, so calls happen strictly in the
        // gathered order.
        for (IAcmeEventListener listener : listeners) {
            callback.accept(listener);
        }
    }

    /**
     * Gives the role of an attachment made by the basic model classes, and null for any other
     * attachment kind, which fire then skips.
     */
    private static Object role(AcmeAttachmentEvent event) {
        return event.getAttachment() instanceof AcmeAttachment
                ? ((AcmeAttachment) event.getAttachment()).getRole() : null;
    }

    /**
     * Sends a structureChanged callback carrying one new structure event for the changed object;
     * the concerned objects only choose which element listeners hear it, so the type, property or
     * family that changed can also be the first concerned object.
     */
    private void announceStructureChange(Object changed, Object... concerned) {
        AcmeStructureEvent event = new AcmeStructureEvent(changed);
        fire(listener -> listener.structureChanged(event), concerned);
    }

    @Override
    public void dispose() {
        // Makes every later fire call do nothing; listeners stay registered on the elements and
        // the model.
        m_disposed = true;
    }

    @Override
    public void fireAttachmentCreatedEvent(AcmeAttachmentEvent event) {
        // Concerned objects run in the order system, port, role, so listeners found by climbing
        // from the system come before those found only from the port or the role.
        fire(listener -> listener.attachmentCreated(event), event.getSystem(), event.getAttachment().getPort(),
                role(event));
    }

    @Override
    public void fireAttachmentDeletedEvent(AcmeAttachmentEvent event) {
        fire(listener -> listener.attachmentDeleted(event), event.getSystem(), event.getAttachment().getPort(),
                role(event));
    }

    @Override
    public void fireBindingCreatedEvent(AcmeBindingEvent event) {
        // Only the representation is concerned, so listeners on the bound ports or roles hear a
        // binding event only if they lie on the representation's parent chain or are model
        // listeners.
        fire(listener -> listener.bindingCreated(event), event.getRepresentation());
    }

    @Override
    public void fireBindingDeletedEvent(AcmeBindingEvent event) {
        fire(listener -> listener.bindingDeleted(event), event.getRepresentation());
    }

    @Override
    public void fireComponentCreatedEvent(AcmeComponentEvent event) {
        // The component is climbed first, then the system; listeners the system adds that the
        // component's climb already gathered are not added twice.
        fire(listener -> listener.componentCreated(event), event.getComponent(), event.getSystem());
    }

    @Override
    public void fireComponentDeletedEvent(AcmeComponentEvent event) {
        fire(listener -> listener.componentDeleted(event), event.getComponent(), event.getSystem());
    }

    @Override
    public void fireComponentDeclaredTypeAddedEvent(AcmeComponentEvent event) {
        fire(listener -> listener.componentDeclaredTypeAdded(event), event.getComponent(), event.getSystem());
    }

    @Override
    public void fireComponentDeclaredTypeRemovedEvent(AcmeComponentEvent event) {
        fire(listener -> listener.componentDeclaredTypeRemoved(event), event.getComponent(), event.getSystem());
    }

    @Override
    public void fireComponentInstantiatedTypeAddedEvent(AcmeComponentEvent event) {
        fire(listener -> listener.componentInstantiatedTypeAdded(event), event.getComponent(), event.getSystem());
    }

    @Override
    public void fireComponentInstantiatedTypeRemovedEvent(AcmeComponentEvent event) {
        fire(listener -> listener.componentInstantiatedTypeRemoved(event), event.getComponent(), event.getSystem());
    }

    @Override
    public void fireComponentTypeCreatedEvent(AcmeComponentTypeEvent event) {
        // The type's own listeners come first, then those found through the family, then the
        // model's.
        fire(listener -> listener.componentTypeCreated(event), event.getComponentType(), event.getFamily());
    }

    @Override
    public void fireComponentTypeDeletedEvent(AcmeComponentTypeEvent event) {
        fire(listener -> listener.componentTypeDeleted(event), event.getComponentType(), event.getFamily());
    }

    @Override
    public void fireComponentTypeSuperTypeAddedEvent(AcmeComponentTypeEvent event) {
        // The type is both the changed object and the first concerned object, so its listeners
        // hear a structure change instead of a super-type callback.
        announceStructureChange(event.getComponentType(), event.getComponentType(), event.getFamily());
    }

    @Override
    public void fireComponentTypeSuperTypeRemovedEvent(AcmeComponentTypeEvent event) {
        announceStructureChange(event.getComponentType(), event.getComponentType(), event.getFamily());
    }

    @Override
    public void fireConnectorCreatedEvent(AcmeConnectorEvent event) {
        fire(listener -> listener.connectorCreated(event), event.getConnector(), event.getSystem());
    }

    @Override
    public void fireConnectorDeletedEvent(AcmeConnectorEvent event) {
        fire(listener -> listener.connectorDeleted(event), event.getConnector(), event.getSystem());
    }

    @Override
    public void fireConnectorDeclaredTypeAddedEvent(AcmeConnectorEvent event) {
        fire(listener -> listener.connectorDeclaredTypeAdded(event), event.getConnector(), event.getSystem());
    }

    @Override
    public void fireConnectorDeclaredTypeRemovedEvent(AcmeConnectorEvent event) {
        fire(listener -> listener.connectorDeclaredTypeRemoved(event), event.getConnector(), event.getSystem());
    }

    @Override
    public void fireConnectorInstantiatedTypeAddedEvent(AcmeConnectorEvent event) {
        fire(listener -> listener.connectorInstantiatedTypeAdded(event), event.getConnector(), event.getSystem());
    }

    @Override
    public void fireConnectorInstantiatedTypeRemovedEvent(AcmeConnectorEvent event) {
        fire(listener -> listener.connectorInstantiatedTypeRemoved(event), event.getConnector(), event.getSystem());
    }

    @Override
    public void fireConnectorTypeCreatedEvent(AcmeConnectorTypeEvent event) {
        fire(listener -> listener.connectorTypeCreated(event), event.getConnectorType(), event.getFamily());
    }

    @Override
    public void fireConnectorTypeDeletedEvent(AcmeConnectorTypeEvent event) {
        fire(listener -> listener.connectorTypeDeleted(event), event.getConnectorType(), event.getFamily());
    }

    @Override
    public void fireConnectorTypeSuperTypeAddedEvent(AcmeConnectorTypeEvent event) {
        announceStructureChange(event.getConnectorType(), event.getConnectorType(), event.getFamily());
    }

    @Override
    public void fireConnectorTypeSuperTypeRemovedEvent(AcmeConnectorTypeEvent event) {
        announceStructureChange(event.getConnectorType(), event.getConnectorType(), event.getFamily());
    }

    @Override
    public void fireDesignAnalysisCreatedEvent(AcmeDesignAnalysisEvent event) {
        // Only the family is concerned, because the analysis itself is not passed to fire.
        fire(listener -> listener.designAnalysisCreated(event), event.getFamily());
    }

    @Override
    public void fireDesignAnalysisDeletedEvent(AcmeDesignAnalysisEvent event) {
        fire(listener -> listener.designAnalysisDeleted(event), event.getFamily());
    }

    @Override
    public void fireDesignAnalysisUpdatedEvent(AcmeDesignAnalysisEvent event) {
        fire(listener -> listener.designAnalysisUpdated(event), event.getFamily());
    }

    @Override
    public void fireDesignRuleCreatedEvent(AcmeDesignRuleEvent event) {
        // The rule's chain is climbed first, then the element the rule belongs to.
        fire(listener -> listener.designRuleCreated(event), event.getDesignRule(), event.getElement());
    }

    @Override
    public void fireDesignRuleDeletedEvent(AcmeDesignRuleEvent event) {
        fire(listener -> listener.designRuleDeleted(event), event.getDesignRule(), event.getElement());
    }

    @Override
    public void fireDesignRuleUpdatedEvent(AcmeDesignRuleEvent event) {
        fire(listener -> listener.designRuleUpdated(event), event.getDesignRule(), event.getElement());
    }

    @Override
    public void fireSystemCreatedEvent(AcmeSystemEvent event) {
        // Only the system's own chain and the model listeners hear system events.
        fire(listener -> listener.systemCreated(event), event.getSystem());
    }

    @Override
    public void fireSystemRenamedEvent(AcmeSystemEvent event) {
        fire(listener -> listener.systemRenamed(event), event.getSystem());
    }

    @Override
    public void fireSystemDeletedEvent(AcmeSystemEvent event) {
        fire(listener -> listener.systemDeleted(event), event.getSystem());
    }

    @Override
    public void fireFamilyCreatedEvent(AcmeFamilyEvent event) {
        fire(listener -> listener.familyCreated(event), event.getFamily());
    }

    @Override
    public void fireFamilyRenamedEvent(AcmeFamilyEvent event) {
        fire(listener -> listener.familyRenamed(event), event.getFamily());
    }

    @Override
    public void fireFamilyDeletedEvent(AcmeFamilyEvent event) {
        fire(listener -> listener.familyDeleted(event), event.getFamily());
    }

    @Override
    public void fireFamilySuperTypeAddedEvent(AcmeFamilyEvent event) {
        // Concerned only with the family itself, so the listeners are the family's chain and then
        // the model's.
        announceStructureChange(event.getFamily(), event.getFamily());
    }

    @Override
    public void fireFamilySuperTypeRemovedEvent(AcmeFamilyEvent event) {
        announceStructureChange(event.getFamily(), event.getFamily());
    }

    @Override
    public void fireGenericElementTypeCreatedEvent(AcmeGenericElementTypeEvent event) {
        fire(listener -> listener.genericElementTypeCreated(event), event.getGenericElementType(), event.getFamily());
    }

    @Override
    public void fireGenericElementTypeDeletedEvent(AcmeGenericElementTypeEvent event) {
        fire(listener -> listener.genericElementTypeDeleted(event), event.getGenericElementType(), event.getFamily());
    }

    @Override
    public void fireGenericElementTypeSuperTypeAddedEvent(AcmeGenericElementTypeEvent event) {
        announceStructureChange(event.getGenericElementType(), event.getGenericElementType(), event.getFamily());
    }

    @Override
    public void fireGenericElementTypeSuperTypeRemovedEvent(AcmeGenericElementTypeEvent event) {
        announceStructureChange(event.getGenericElementType(), event.getGenericElementType(), event.getFamily());
    }

    @Override
    public void fireModelReferenceAddedEvent(AcmeModelReferenceEvent event) {
        // No concerned object is passed, so only the model's listeners hear that an imported model
        // reference was added.
        fire(listener -> listener.modelReferenceAdded(event));
    }

    @Override
    public void fireModelReferenceRemovedEvent(AcmeModelReferenceEvent event) {
        // As with adding, only the model's listeners hear the removal.
        fire(listener -> listener.modelReferenceRemoved(event));
    }

    @Override
    public void fireStructureChangedEvent(AcmeStructureEvent event) {
        // If the changed object is not an AcmeElement, only the model's listeners hear this event.
        fire(listener -> listener.structureChanged(event), event.getChangedObject());
    }

    @Override
    public void fireSystemDeclaredTypeAddedEvent(AcmeSystemEvent event) {
        fire(listener -> listener.systemDeclaredTypeAdded(event), event.getSystem());
    }

    @Override
    public void fireSystemDeclaredTypeRemovedEvent(AcmeSystemEvent event) {
        fire(listener -> listener.systemDeclaredTypeRemoved(event), event.getSystem());
    }

    @Override
    public void fireSystemInstantiatedTypeAddedEvent(AcmeSystemEvent event) {
        fire(listener -> listener.systemInstantiatedTypeAdded(event), event.getSystem());
    }

    @Override
    public void fireSystemInstantiatedTypeRemovedEvent(AcmeSystemEvent event) {
        fire(listener -> listener.systemInstantiatedTypeRemoved(event), event.getSystem());
    }

    @Override
    public void fireTypeVisibilityChangedEvent(TypeVisibilityEvent event) {
        // The scope whose visible types changed is the only concerned object; a scope that is not
        // an element reaches the model listeners alone.
        fire(listener -> listener.typeVisibilityChanged(event), event.getScope());
    }

    @Override
    public void fireUserDataSetEvent(AcmeUserDataEvent event) {
        // Listeners on the element whose user data was set, on its parents and on the model hear
        // the change.
        fire(listener -> listener.userDataSet(event), event.getElement());
    }

    @Override
    public void firePropertyCreatedEvent(AcmePropertyEvent event) {
        // The property comes before its bearer, so listeners on the property run ahead of those
        // found from the bearer.
        fire(listener -> listener.propertyCreated(event), event.getProperty(), event.getBearer());
    }

    @Override
    public void firePropertyDeletedEvent(AcmePropertyEvent event) {
        fire(listener -> listener.propertyDeleted(event), event.getProperty(), event.getBearer());
    }

    @Override
    public void firePropertyTypeCreatedEvent(AcmePropertyTypeEvent event) {
        // The new property type is not passed as concerned, so only the family's chain and the
        // model hear of it.
        fire(listener -> listener.propertyTypeCreated(event), event.getFamily());
    }

    @Override
    public void firePropertyTypeDeletedEvent(AcmePropertyTypeEvent event) {
        fire(listener -> listener.propertyTypeDeleted(event), event.getFamily());
    }

    @Override
    public void firePropertyTypeSetEvent(AcmePropertyEvent event) {
        // A property type change has no callback of its own and reaches listeners as a structure
        // change of the property.
        announceStructureChange(event.getProperty(), event.getProperty(), event.getBearer());
    }

    @Override
    public void firePropertyValueSetEvent(AcmePropertyEvent event) {
        // A value change is sent the same way as a property type change, so listeners cannot tell
        // the two apart by callback.
        announceStructureChange(event.getProperty(), event.getProperty(), event.getBearer());
    }

    @Override
    public void firePortCreatedEvent(AcmePortEvent event) {
        // The port is climbed first, then the component that holds it.
        fire(listener -> listener.portCreated(event), event.getPort(), event.getComponent());
    }

    @Override
    public void firePortDeletedEvent(AcmePortEvent event) {
        fire(listener -> listener.portDeleted(event), event.getPort(), event.getComponent());
    }

    @Override
    public void firePortDeclaredTypeAddedEvent(AcmePortEvent event) {
        fire(listener -> listener.portDeclaredTypeAdded(event), event.getPort(), event.getComponent());
    }

    @Override
    public void firePortDeclaredTypeRemovedEvent(AcmePortEvent event) {
        fire(listener -> listener.portDeclaredTypeRemoved(event), event.getPort(), event.getComponent());
    }

    @Override
    public void firePortInstantiatedTypeAddedEvent(AcmePortEvent event) {
        fire(listener -> listener.portInstantiatedTypeAdded(event), event.getPort(), event.getComponent());
    }

    @Override
    public void firePortInstantiatedTypeRemovedEvent(AcmePortEvent event) {
        fire(listener -> listener.portInstantiatedTypeRemoved(event), event.getPort(), event.getComponent());
    }

    @Override
    public void firePortTypeCreatedEvent(AcmePortTypeEvent event) {
        fire(listener -> listener.portTypeCreated(event), event.getPortType(), event.getFamily());
    }

    @Override
    public void firePortTypeDeletedEvent(AcmePortTypeEvent event) {
        fire(listener -> listener.portTypeDeleted(event), event.getPortType(), event.getFamily());
    }

    @Override
    public void firePortTypeSuperTypeAddedEvent(AcmePortTypeEvent event) {
        announceStructureChange(event.getPortType(), event.getPortType(), event.getFamily());
    }

    @Override
    public void firePortTypeSuperTypeRemovedEvent(AcmePortTypeEvent event) {
        announceStructureChange(event.getPortType(), event.getPortType(), event.getFamily());
    }

    @Override
    public void fireRoleCreatedEvent(AcmeRoleEvent event) {
        // The role is climbed first, then its connector.
        fire(listener -> listener.roleCreated(event), event.getRole(), event.getConnector());
    }

    @Override
    public void fireRoleDeletedEvent(AcmeRoleEvent event) {
        fire(listener -> listener.roleDeleted(event), event.getRole(), event.getConnector());
    }

    @Override
    public void fireRoleDeclaredTypeAddedEvent(AcmeRoleEvent event) {
        fire(listener -> listener.roleDeclaredTypeAdded(event), event.getRole(), event.getConnector());
    }

    @Override
    public void fireRoleDeclaredTypeRemovedEvent(AcmeRoleEvent event) {
        fire(listener -> listener.roleDeclaredTypeRemoved(event), event.getRole(), event.getConnector());
    }

    @Override
    public void fireRoleInstantiatedTypeAddedEvent(AcmeRoleEvent event) {
        fire(listener -> listener.roleInstantiatedTypeAdded(event), event.getRole(), event.getConnector());
    }

    @Override
    public void fireRoleInstantiatedTypeRemovedEvent(AcmeRoleEvent event) {
        fire(listener -> listener.roleInstantiatedTypeRemoved(event), event.getRole(), event.getConnector());
    }

    @Override
    public void fireRoleTypeCreatedEvent(AcmeRoleTypeEvent event) {
        // The role type is climbed first, then its family.
        fire(listener -> listener.roleTypeCreated(event), event.getRoleType(), event.getFamily());
    }

    @Override
    public void fireRoleTypeDeletedEvent(AcmeRoleTypeEvent event) {
        fire(listener -> listener.roleTypeDeleted(event), event.getRoleType(), event.getFamily());
    }

    @Override
    public void fireRoleTypeSuperTypeAddedEvent(AcmeRoleTypeEvent event) {
        // Reported as a structure change of the role type, concerned with the role type and its
        // family.
        announceStructureChange(event.getRoleType(), event.getRoleType(), event.getFamily());
    }

    @Override
    public void fireRoleTypeSuperTypeRemovedEvent(AcmeRoleTypeEvent event) {
        announceStructureChange(event.getRoleType(), event.getRoleType(), event.getFamily());
    }

    @Override
    public void fireViewCreatedEvent(AcmeViewEvent event) {
        // Only the view is concerned, so a view that is not an element reaches the model listeners
        // alone.
        fire(listener -> listener.viewCreated(event), event.getView());
    }

    @Override
    public void fireViewDeletedEvent(AcmeViewEvent event) {
        fire(listener -> listener.viewDeleted(event), event.getView());
    }

    @Override
    public void fireViewRenamedEvent(AcmeViewEvent event) {
        fire(listener -> listener.viewRenamed(event), event.getView());
    }

    @Override
    public void fireElementRenamedEvent(AcmeElementRenamedEvent event) {
        // Renames of any element go through this one callback, with the renamed element as the
        // only concerned object.
        fire(listener -> listener.elementRenamed(event), event.getElement());
    }

    @Override
    public void fireRepresentationCreatedEvent(AcmeRepresentationEvent event) {
        // The representation is climbed first, then the element it represents.
        fire(listener -> listener.representationCreated(event), event.getRepresentation(), event.getElement());
    }

    @Override
    public void fireRepresentationDeletedEvent(AcmeRepresentationEvent event) {
        fire(listener -> listener.representationDeleted(event), event.getRepresentation(), event.getElement());
    }

    @Override
    public void fireTypecheckStateChangedEvent(AcmeTypecheckEvent event) {
        // Sent to the listeners of the element whose typecheck state changed, its parents and the
        // model.
        fire(listener -> listener.typecheckStateChanged(event), event.getElement());
    }
}
