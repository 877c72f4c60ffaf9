package org.valrilor.acme.model.event;

/**
 * Receives the changes of an Acme model. Register it on an element or a model; the dispatcher of
 * the model calls the method that matches each change.
 */
public interface IAcmeEventListener {

    /**
     * Called after the system was created.
     */
    void systemCreated(AcmeSystemEvent event);

    /**
     * Called after the system was renamed.
     */
    void systemRenamed(AcmeSystemEvent event);

    /**
     * Called after the system was deleted.
     */
    void systemDeleted(AcmeSystemEvent event);

    /**
     * Called after the family was created.
     */
    void familyCreated(AcmeFamilyEvent event);

    /**
     * Called after the family was renamed.
     */
    void familyRenamed(AcmeFamilyEvent event);

    /**
     * Called after the family was deleted.
     */
    void familyDeleted(AcmeFamilyEvent event);

    /**
     * Called after the system declared type was added.
     */
    void systemDeclaredTypeAdded(AcmeSystemEvent event);

    /**
     * Called after the system declared type was removed.
     */
    void systemDeclaredTypeRemoved(AcmeSystemEvent event);

    /**
     * Called after the system instantiated type was added.
     */
    void systemInstantiatedTypeAdded(AcmeSystemEvent event);

    /**
     * Called after the system instantiated type was removed.
     */
    void systemInstantiatedTypeRemoved(AcmeSystemEvent event);

    /**
     * Called after the component was created.
     */
    void componentCreated(AcmeComponentEvent event);

    /**
     * Called after the component was deleted.
     */
    void componentDeleted(AcmeComponentEvent event);

    /**
     * Called after the component type was created.
     */
    void componentTypeCreated(AcmeComponentTypeEvent event);

    /**
     * Called after the component type was deleted.
     */
    void componentTypeDeleted(AcmeComponentTypeEvent event);

    /**
     * Called after the connector was created.
     */
    void connectorCreated(AcmeConnectorEvent event);

    /**
     * Called after the connector was deleted.
     */
    void connectorDeleted(AcmeConnectorEvent event);

    /**
     * Called after the connector type was created.
     */
    void connectorTypeCreated(AcmeConnectorTypeEvent event);

    /**
     * Called after the connector type was deleted.
     */
    void connectorTypeDeleted(AcmeConnectorTypeEvent event);

    /**
     * Called after the port was created.
     */
    void portCreated(AcmePortEvent event);

    /**
     * Called after the port was deleted.
     */
    void portDeleted(AcmePortEvent event);

    /**
     * Called after the port type was created.
     */
    void portTypeCreated(AcmePortTypeEvent event);

    /**
     * Called after the port type was deleted.
     */
    void portTypeDeleted(AcmePortTypeEvent event);

    /**
     * Called after the role was created.
     */
    void roleCreated(AcmeRoleEvent event);

    /**
     * Called after the role was deleted.
     */
    void roleDeleted(AcmeRoleEvent event);

    /**
     * Called after the role type was created.
     */
    void roleTypeCreated(AcmeRoleTypeEvent event);

    /**
     * Called after the role type was deleted.
     */
    void roleTypeDeleted(AcmeRoleTypeEvent event);

    /**
     * Called after the user data was set.
     */
    void userDataSet(AcmeUserDataEvent event);

    /**
     * Called after the view was created.
     */
    void viewCreated(AcmeViewEvent event);

    /**
     * Called after the view was deleted.
     */
    void viewDeleted(AcmeViewEvent event);

    /**
     * Called after the view was renamed.
     */
    void viewRenamed(AcmeViewEvent event);

    /**
     * Called after the attachment was created.
     */
    void attachmentCreated(AcmeAttachmentEvent event);

    /**
     * Called after the attachment was deleted.
     */
    void attachmentDeleted(AcmeAttachmentEvent event);

    /**
     * Called after the structure was changed.
     */
    void structureChanged(AcmeStructureEvent event);

    /**
     * Called after the type visibility was changed.
     */
    void typeVisibilityChanged(TypeVisibilityEvent event);

    /**
     * Called after the component declared type was added.
     */
    void componentDeclaredTypeAdded(AcmeComponentEvent event);

    /**
     * Called after the component declared type was removed.
     */
    void componentDeclaredTypeRemoved(AcmeComponentEvent event);

    /**
     * Called after the component instantiated type was added.
     */
    void componentInstantiatedTypeAdded(AcmeComponentEvent event);

    /**
     * Called after the component instantiated type was removed.
     */
    void componentInstantiatedTypeRemoved(AcmeComponentEvent event);

    /**
     * Called after the connector declared type was added.
     */
    void connectorDeclaredTypeAdded(AcmeConnectorEvent event);

    /**
     * Called after the connector declared type was removed.
     */
    void connectorDeclaredTypeRemoved(AcmeConnectorEvent event);

    /**
     * Called after the connector instantiated type was added.
     */
    void connectorInstantiatedTypeAdded(AcmeConnectorEvent event);

    /**
     * Called after the connector instantiated type was removed.
     */
    void connectorInstantiatedTypeRemoved(AcmeConnectorEvent event);

    /**
     * Called after the port declared type was added.
     */
    void portDeclaredTypeAdded(AcmePortEvent event);

    /**
     * Called after the port declared type was removed.
     */
    void portDeclaredTypeRemoved(AcmePortEvent event);

    /**
     * Called after the port instantiated type was added.
     */
    void portInstantiatedTypeAdded(AcmePortEvent event);

    /**
     * Called after the port instantiated type was removed.
     */
    void portInstantiatedTypeRemoved(AcmePortEvent event);

    /**
     * Called after the role declared type was added.
     */
    void roleDeclaredTypeAdded(AcmeRoleEvent event);

    /**
     * Called after the role declared type was removed.
     */
    void roleDeclaredTypeRemoved(AcmeRoleEvent event);

    /**
     * Called after the role instantiated type was added.
     */
    void roleInstantiatedTypeAdded(AcmeRoleEvent event);

    /**
     * Called after the role instantiated type was removed.
     */
    void roleInstantiatedTypeRemoved(AcmeRoleEvent event);

    /**
     * Called after the element was renamed.
     */
    void elementRenamed(AcmeElementRenamedEvent event);

    /**
     * Called after the property was created.
     */
    void propertyCreated(AcmePropertyEvent event);

    /**
     * Called after the property was deleted.
     */
    void propertyDeleted(AcmePropertyEvent event);

    /**
     * Called after the property type was created.
     */
    void propertyTypeCreated(AcmePropertyTypeEvent event);

    /**
     * Called after the property type was deleted.
     */
    void propertyTypeDeleted(AcmePropertyTypeEvent event);

    /**
     * Called after the representation was created.
     */
    void representationCreated(AcmeRepresentationEvent event);

    /**
     * Called after the representation was deleted.
     */
    void representationDeleted(AcmeRepresentationEvent event);

    /**
     * Called after the representation was renamed.
     */
    void representationRenamed(AcmeRepresentationEvent event);

    /**
     * Called after the binding was created.
     */
    void bindingCreated(AcmeBindingEvent event);

    /**
     * Called after the binding was deleted.
     */
    void bindingDeleted(AcmeBindingEvent event);

    /**
     * Called after the design analysis was created.
     */
    void designAnalysisCreated(AcmeDesignAnalysisEvent event);

    /**
     * Called after the design analysis was deleted.
     */
    void designAnalysisDeleted(AcmeDesignAnalysisEvent event);

    /**
     * Called after the design analysis was updated.
     */
    void designAnalysisUpdated(AcmeDesignAnalysisEvent event);

    /**
     * Called after the design rule was created.
     */
    void designRuleCreated(AcmeDesignRuleEvent event);

    /**
     * Called after the design rule was deleted.
     */
    void designRuleDeleted(AcmeDesignRuleEvent event);

    /**
     * Called after the design rule was updated.
     */
    void designRuleUpdated(AcmeDesignRuleEvent event);

    /**
     * Called after the model reference was added.
     */
    void modelReferenceAdded(AcmeModelReferenceEvent event);

    /**
     * Called after the model reference was removed.
     */
    void modelReferenceRemoved(AcmeModelReferenceEvent event);

    /**
     * Called after the typecheck state was changed.
     */
    void typecheckStateChanged(AcmeTypecheckEvent event);

    /**
     * Called after the generic element type was created.
     */
    void genericElementTypeCreated(AcmeGenericElementTypeEvent event);

    /**
     * Called after the generic element type was deleted.
     */
    void genericElementTypeDeleted(AcmeGenericElementTypeEvent event);
}
