/*
 * Gives each listener callback an empty body, so a listener can extend this class and override
 * only the changes it reacts to, while all other changes are ignored. Each callback receives the
 * event subclass for its change, which carries the objects concerned and the change kind from
 * getType. The class keeps no state and is not abstract, so an instance can also be registered as
 * a listener that does nothing, and overrides need not call super.
 */
package org.valrilor.acme.model.event;

/**
 * An {@link IAcmeEventListener} whose callbacks do nothing; subclasses override the changes they
 * care about.
 */
public class AcmeEventListenerAdapter implements IAcmeEventListener {

    /**
     * The three system callbacks share AcmeSystemEvent, so an override tells creation, renaming
     * and deletion apart by which method runs, not by the event class.
     */
    @Override
    public void systemCreated(AcmeSystemEvent event) {
    }

    @Override
    public void systemRenamed(AcmeSystemEvent event) {
    }

    @Override
    public void systemDeleted(AcmeSystemEvent event) {
    }

    @Override
    public void familyCreated(AcmeFamilyEvent event) {
    }

    @Override
    public void familyRenamed(AcmeFamilyEvent event) {
    }

    @Override
    public void familyDeleted(AcmeFamilyEvent event) {
    }

    /**
     * Changes to a system's declared and instantiated types reuse AcmeSystemEvent, which holds
     * only the system, so an override must read the new types from the system itself.
     */
    @Override
    public void systemDeclaredTypeAdded(AcmeSystemEvent event) {
    }

    @Override
    public void systemDeclaredTypeRemoved(AcmeSystemEvent event) {
    }

    @Override
    public void systemInstantiatedTypeAdded(AcmeSystemEvent event) {
    }

    @Override
    public void systemInstantiatedTypeRemoved(AcmeSystemEvent event) {
    }

    /**
     * Component events may carry a null system, so an override that reaches the enclosing system
     * has to handle null.
     */
    @Override
    public void componentCreated(AcmeComponentEvent event) {
    }

    @Override
    public void componentDeleted(AcmeComponentEvent event) {
    }

    /**
     * Type events carry the declaring family next to the type, so an override can see where the
     * type was added or removed.
     */
    @Override
    public void componentTypeCreated(AcmeComponentTypeEvent event) {
    }

    @Override
    public void componentTypeDeleted(AcmeComponentTypeEvent event) {
    }

    @Override
    public void connectorCreated(AcmeConnectorEvent event) {
    }

    @Override
    public void connectorDeleted(AcmeConnectorEvent event) {
    }

    @Override
    public void connectorTypeCreated(AcmeConnectorTypeEvent event) {
    }

    @Override
    public void connectorTypeDeleted(AcmeConnectorTypeEvent event) {
    }

    /**
     * Port events carry the owning component, and role events below carry the owning connector.
     */
    @Override
    public void portCreated(AcmePortEvent event) {
    }

    @Override
    public void portDeleted(AcmePortEvent event) {
    }

    @Override
    public void portTypeCreated(AcmePortTypeEvent event) {
    }

    @Override
    public void portTypeDeleted(AcmePortTypeEvent event) {
    }

    @Override
    public void roleCreated(AcmeRoleEvent event) {
    }

    @Override
    public void roleDeleted(AcmeRoleEvent event) {
    }

    @Override
    public void roleTypeCreated(AcmeRoleTypeEvent event) {
    }

    @Override
    public void roleTypeDeleted(AcmeRoleTypeEvent event) {
    }

    /**
     * Ignoring user data here leaves element extension changes unobserved unless a subclass
     * overrides this method.
     */
    @Override
    public void userDataSet(AcmeUserDataEvent event) {
    }

    @Override
    public void viewCreated(AcmeViewEvent event) {
    }

    @Override
    public void viewDeleted(AcmeViewEvent event) {
    }

    @Override
    public void viewRenamed(AcmeViewEvent event) {
    }

    @Override
    public void attachmentCreated(AcmeAttachmentEvent event) {
    }

    @Override
    public void attachmentDeleted(AcmeAttachmentEvent event) {
    }

    /**
     * The changed object may be an element or the whole model, so an override must check its class
     * before casting.
     */
    @Override
    public void structureChanged(AcmeStructureEvent event) {
    }

    @Override
    public void typeVisibilityChanged(TypeVisibilityEvent event) {
    }

    /**
     * Declared and instantiated type changes reuse the same event classes as creation and
     * deletion, so only the callback that runs tells them apart.
     */
    @Override
    public void componentDeclaredTypeAdded(AcmeComponentEvent event) {
    }

    @Override
    public void componentDeclaredTypeRemoved(AcmeComponentEvent event) {
    }

    @Override
    public void componentInstantiatedTypeAdded(AcmeComponentEvent event) {
    }

    @Override
    public void componentInstantiatedTypeRemoved(AcmeComponentEvent event) {
    }

    @Override
    public void connectorDeclaredTypeAdded(AcmeConnectorEvent event) {
    }

    @Override
    public void connectorDeclaredTypeRemoved(AcmeConnectorEvent event) {
    }

    @Override
    public void connectorInstantiatedTypeAdded(AcmeConnectorEvent event) {
    }

    @Override
    public void connectorInstantiatedTypeRemoved(AcmeConnectorEvent event) {
    }

    @Override
    public void portDeclaredTypeAdded(AcmePortEvent event) {
    }

    @Override
    public void portDeclaredTypeRemoved(AcmePortEvent event) {
    }

    @Override
    public void portInstantiatedTypeAdded(AcmePortEvent event) {
    }

    @Override
    public void portInstantiatedTypeRemoved(AcmePortEvent event) {
    }

    @Override
    public void roleDeclaredTypeAdded(AcmeRoleEvent event) {
    }

    @Override
    public void roleDeclaredTypeRemoved(AcmeRoleEvent event) {
    }

    @Override
    public void roleInstantiatedTypeAdded(AcmeRoleEvent event) {
    }

    @Override
    public void roleInstantiatedTypeRemoved(AcmeRoleEvent event) {
    }

    /**
     * AcmeElementRenamedEvent always has the kind SET_NAME and carries both the old and the new
     * name.
     */
    @Override
    public void elementRenamed(AcmeElementRenamedEvent event) {
    }

    /**
     * Property events carry the bearer as well as the property, so one override can follow
     * property changes on any kind of element.
     */
    @Override
    public void propertyCreated(AcmePropertyEvent event) {
    }

    @Override
    public void propertyDeleted(AcmePropertyEvent event) {
    }

    @Override
    public void propertyTypeCreated(AcmePropertyTypeEvent event) {
    }

    @Override
    public void propertyTypeDeleted(AcmePropertyTypeEvent event) {
    }

    /**
     * Representation renames have their own callback, separate from elementRenamed.
     */
    @Override
    public void representationCreated(AcmeRepresentationEvent event) {
    }

    @Override
    public void representationDeleted(AcmeRepresentationEvent event) {
    }

    @Override
    public void representationRenamed(AcmeRepresentationEvent event) {
    }

    @Override
    public void bindingCreated(AcmeBindingEvent event) {
    }

    @Override
    public void bindingDeleted(AcmeBindingEvent event) {
    }

    /**
     * Design analysis and design rule events have an update callback in addition to creation and
     * deletion.
     */
    @Override
    public void designAnalysisCreated(AcmeDesignAnalysisEvent event) {
    }

    @Override
    public void designAnalysisDeleted(AcmeDesignAnalysisEvent event) {
    }

    @Override
    public void designAnalysisUpdated(AcmeDesignAnalysisEvent event) {
    }

    @Override
    public void designRuleCreated(AcmeDesignRuleEvent event) {
    }

    @Override
    public void designRuleDeleted(AcmeDesignRuleEvent event) {
    }

    @Override
    public void designRuleUpdated(AcmeDesignRuleEvent event) {
    }

    /**
     * The reference in this event may not be resolved yet, so its referenced model can be null.
     */
    @Override
    public void modelReferenceAdded(AcmeModelReferenceEvent event) {
    }

    @Override
    public void modelReferenceRemoved(AcmeModelReferenceEvent event) {
    }

    /**
     * The event holds the state before and after the change, so an override can react only to the
     * transitions it cares about.
     */
    @Override
    public void typecheckStateChanged(AcmeTypecheckEvent event) {
    }

    /**
     * Generic element types are reported like other family types, with their declaring family.
     */
    @Override
    public void genericElementTypeCreated(AcmeGenericElementTypeEvent event) {
    }

    @Override
    public void genericElementTypeDeleted(AcmeGenericElementTypeEvent event) {
    }
}
