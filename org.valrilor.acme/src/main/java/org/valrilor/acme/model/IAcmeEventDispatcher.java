package org.valrilor.acme.model;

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

/**
 * Announces the changes of a model to its listeners: each method passes one event on to the
 * listeners registered for the changed element and for the elements and model around it.
 */
public interface IAcmeEventDispatcher {

    /**
     * Announces that the attachment was created.
     */
    void fireAttachmentCreatedEvent(AcmeAttachmentEvent event);

    /**
     * Announces that the attachment was deleted.
     */
    void fireAttachmentDeletedEvent(AcmeAttachmentEvent event);

    /**
     * Announces that the binding was created.
     */
    void fireBindingCreatedEvent(AcmeBindingEvent event);

    /**
     * Announces that the binding was deleted.
     */
    void fireBindingDeletedEvent(AcmeBindingEvent event);

    /**
     * Announces that the component was created.
     */
    void fireComponentCreatedEvent(AcmeComponentEvent event);

    /**
     * Announces that the component was deleted.
     */
    void fireComponentDeletedEvent(AcmeComponentEvent event);

    /**
     * Announces that the component declared type was added.
     */
    void fireComponentDeclaredTypeAddedEvent(AcmeComponentEvent event);

    /**
     * Announces that the component declared type was removed.
     */
    void fireComponentDeclaredTypeRemovedEvent(AcmeComponentEvent event);

    /**
     * Announces that the component instantiated type was added.
     */
    void fireComponentInstantiatedTypeAddedEvent(AcmeComponentEvent event);

    /**
     * Announces that the component instantiated type was removed.
     */
    void fireComponentInstantiatedTypeRemovedEvent(AcmeComponentEvent event);

    /**
     * Announces that the component type was created.
     */
    void fireComponentTypeCreatedEvent(AcmeComponentTypeEvent event);

    /**
     * Announces that the component type was deleted.
     */
    void fireComponentTypeDeletedEvent(AcmeComponentTypeEvent event);

    /**
     * Announces that the component type super type was added.
     */
    void fireComponentTypeSuperTypeAddedEvent(AcmeComponentTypeEvent event);

    /**
     * Announces that the component type super type was removed.
     */
    void fireComponentTypeSuperTypeRemovedEvent(AcmeComponentTypeEvent event);

    /**
     * Announces that the connector was created.
     */
    void fireConnectorCreatedEvent(AcmeConnectorEvent event);

    /**
     * Announces that the connector was deleted.
     */
    void fireConnectorDeletedEvent(AcmeConnectorEvent event);

    /**
     * Announces that the connector declared type was added.
     */
    void fireConnectorDeclaredTypeAddedEvent(AcmeConnectorEvent event);

    /**
     * Announces that the connector declared type was removed.
     */
    void fireConnectorDeclaredTypeRemovedEvent(AcmeConnectorEvent event);

    /**
     * Announces that the connector instantiated type was added.
     */
    void fireConnectorInstantiatedTypeAddedEvent(AcmeConnectorEvent event);

    /**
     * Announces that the connector instantiated type was removed.
     */
    void fireConnectorInstantiatedTypeRemovedEvent(AcmeConnectorEvent event);

    /**
     * Announces that the connector type was created.
     */
    void fireConnectorTypeCreatedEvent(AcmeConnectorTypeEvent event);

    /**
     * Announces that the connector type was deleted.
     */
    void fireConnectorTypeDeletedEvent(AcmeConnectorTypeEvent event);

    /**
     * Announces that the connector type super type was added.
     */
    void fireConnectorTypeSuperTypeAddedEvent(AcmeConnectorTypeEvent event);

    /**
     * Announces that the connector type super type was removed.
     */
    void fireConnectorTypeSuperTypeRemovedEvent(AcmeConnectorTypeEvent event);

    /**
     * Announces that the design analysis was created.
     */
    void fireDesignAnalysisCreatedEvent(AcmeDesignAnalysisEvent event);

    /**
     * Announces that the design analysis was deleted.
     */
    void fireDesignAnalysisDeletedEvent(AcmeDesignAnalysisEvent event);

    /**
     * Announces that the design analysis was updated.
     */
    void fireDesignAnalysisUpdatedEvent(AcmeDesignAnalysisEvent event);

    /**
     * Announces that the design rule was created.
     */
    void fireDesignRuleCreatedEvent(AcmeDesignRuleEvent event);

    /**
     * Announces that the design rule was deleted.
     */
    void fireDesignRuleDeletedEvent(AcmeDesignRuleEvent event);

    /**
     * Announces that the design rule was updated.
     */
    void fireDesignRuleUpdatedEvent(AcmeDesignRuleEvent event);

    /**
     * Announces that the system was created.
     */
    void fireSystemCreatedEvent(AcmeSystemEvent event);

    /**
     * Announces that the system was renamed.
     */
    void fireSystemRenamedEvent(AcmeSystemEvent event);

    /**
     * Announces that the system was deleted.
     */
    void fireSystemDeletedEvent(AcmeSystemEvent event);

    /**
     * Announces that the family was created.
     */
    void fireFamilyCreatedEvent(AcmeFamilyEvent event);

    /**
     * Announces that the family was renamed.
     */
    void fireFamilyRenamedEvent(AcmeFamilyEvent event);

    /**
     * Announces that the family was deleted.
     */
    void fireFamilyDeletedEvent(AcmeFamilyEvent event);

    /**
     * Announces that the family super type was added.
     */
    void fireFamilySuperTypeAddedEvent(AcmeFamilyEvent event);

    /**
     * Announces that the family super type was removed.
     */
    void fireFamilySuperTypeRemovedEvent(AcmeFamilyEvent event);

    /**
     * Announces that the generic element type was created.
     */
    void fireGenericElementTypeCreatedEvent(AcmeGenericElementTypeEvent event);

    /**
     * Announces that the generic element type was deleted.
     */
    void fireGenericElementTypeDeletedEvent(AcmeGenericElementTypeEvent event);

    /**
     * Announces that the generic element type super type was added.
     */
    void fireGenericElementTypeSuperTypeAddedEvent(AcmeGenericElementTypeEvent event);

    /**
     * Announces that the generic element type super type was removed.
     */
    void fireGenericElementTypeSuperTypeRemovedEvent(AcmeGenericElementTypeEvent event);

    /**
     * Announces that the model reference was added.
     */
    void fireModelReferenceAddedEvent(AcmeModelReferenceEvent event);

    /**
     * Announces that the model reference was removed.
     */
    void fireModelReferenceRemovedEvent(AcmeModelReferenceEvent event);

    /**
     * Announces that the structure was changed.
     */
    void fireStructureChangedEvent(AcmeStructureEvent event);

    /**
     * Announces that the system declared type was added.
     */
    void fireSystemDeclaredTypeAddedEvent(AcmeSystemEvent event);

    /**
     * Announces that the system declared type was removed.
     */
    void fireSystemDeclaredTypeRemovedEvent(AcmeSystemEvent event);

    /**
     * Announces that the system instantiated type was added.
     */
    void fireSystemInstantiatedTypeAddedEvent(AcmeSystemEvent event);

    /**
     * Announces that the system instantiated type was removed.
     */
    void fireSystemInstantiatedTypeRemovedEvent(AcmeSystemEvent event);

    /**
     * Announces that the type visibility was changed.
     */
    void fireTypeVisibilityChangedEvent(TypeVisibilityEvent event);

    /**
     * Announces that the user data was set.
     */
    void fireUserDataSetEvent(AcmeUserDataEvent event);

    /**
     * Announces that the property was created.
     */
    void firePropertyCreatedEvent(AcmePropertyEvent event);

    /**
     * Announces that the property was deleted.
     */
    void firePropertyDeletedEvent(AcmePropertyEvent event);

    /**
     * Announces that the property type was created.
     */
    void firePropertyTypeCreatedEvent(AcmePropertyTypeEvent event);

    /**
     * Announces that the property type was deleted.
     */
    void firePropertyTypeDeletedEvent(AcmePropertyTypeEvent event);

    /**
     * Announces that the property type was set.
     */
    void firePropertyTypeSetEvent(AcmePropertyEvent event);

    /**
     * Announces that the property value was set.
     */
    void firePropertyValueSetEvent(AcmePropertyEvent event);

    /**
     * Announces that the port was created.
     */
    void firePortCreatedEvent(AcmePortEvent event);

    /**
     * Announces that the port was deleted.
     */
    void firePortDeletedEvent(AcmePortEvent event);

    /**
     * Announces that the port declared type was added.
     */
    void firePortDeclaredTypeAddedEvent(AcmePortEvent event);

    /**
     * Announces that the port declared type was removed.
     */
    void firePortDeclaredTypeRemovedEvent(AcmePortEvent event);

    /**
     * Announces that the port instantiated type was added.
     */
    void firePortInstantiatedTypeAddedEvent(AcmePortEvent event);

    /**
     * Announces that the port instantiated type was removed.
     */
    void firePortInstantiatedTypeRemovedEvent(AcmePortEvent event);

    /**
     * Announces that the port type was created.
     */
    void firePortTypeCreatedEvent(AcmePortTypeEvent event);

    /**
     * Announces that the port type was deleted.
     */
    void firePortTypeDeletedEvent(AcmePortTypeEvent event);

    /**
     * Announces that the port type super type was added.
     */
    void firePortTypeSuperTypeAddedEvent(AcmePortTypeEvent event);

    /**
     * Announces that the port type super type was removed.
     */
    void firePortTypeSuperTypeRemovedEvent(AcmePortTypeEvent event);

    /**
     * Announces that the role was created.
     */
    void fireRoleCreatedEvent(AcmeRoleEvent event);

    /**
     * Announces that the role was deleted.
     */
    void fireRoleDeletedEvent(AcmeRoleEvent event);

    /**
     * Announces that the role declared type was added.
     */
    void fireRoleDeclaredTypeAddedEvent(AcmeRoleEvent event);

    /**
     * Announces that the role declared type was removed.
     */
    void fireRoleDeclaredTypeRemovedEvent(AcmeRoleEvent event);

    /**
     * Announces that the role instantiated type was added.
     */
    void fireRoleInstantiatedTypeAddedEvent(AcmeRoleEvent event);

    /**
     * Announces that the role instantiated type was removed.
     */
    void fireRoleInstantiatedTypeRemovedEvent(AcmeRoleEvent event);

    /**
     * Announces that the role type was created.
     */
    void fireRoleTypeCreatedEvent(AcmeRoleTypeEvent event);

    /**
     * Announces that the role type was deleted.
     */
    void fireRoleTypeDeletedEvent(AcmeRoleTypeEvent event);

    /**
     * Announces that the role type super type was added.
     */
    void fireRoleTypeSuperTypeAddedEvent(AcmeRoleTypeEvent event);

    /**
     * Announces that the role type super type was removed.
     */
    void fireRoleTypeSuperTypeRemovedEvent(AcmeRoleTypeEvent event);

    /**
     * Announces that the view was created.
     */
    void fireViewCreatedEvent(AcmeViewEvent event);

    /**
     * Announces that the view was deleted.
     */
    void fireViewDeletedEvent(AcmeViewEvent event);

    /**
     * Announces that the view was renamed.
     */
    void fireViewRenamedEvent(AcmeViewEvent event);

    /**
     * Announces that the element was renamed.
     */
    void fireElementRenamedEvent(AcmeElementRenamedEvent event);

    /**
     * Announces that the representation was created.
     */
    void fireRepresentationCreatedEvent(AcmeRepresentationEvent event);

    /**
     * Announces that the representation was deleted.
     */
    void fireRepresentationDeletedEvent(AcmeRepresentationEvent event);

    /**
     * Announces that the typecheck state was changed.
     */
    void fireTypecheckStateChangedEvent(AcmeTypecheckEvent event);

    /**
     * Releases the listeners; the dispatcher announces nothing afterwards.
     */
    void dispose();
}
