/*
 * Meets the IAcmeEventDispatcher contract with methods that return at once, so code that needs a
 * dispatcher can run when nobody listens. Every fire method ignores its event and changes nothing,
 * and the class has no fields, so one instance can be shared between users. Given to
 * DispatcherAdapter, it lets that adapter build each event object, which is then discarded here.
 */
package org.valrilor.basicmodel.model;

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

/** This class implements {@code IAcmeEventDispatcher} by doing nothing for each event dispatch call.
 * 
 */
public class NoOpEventDispatcher implements IAcmeEventDispatcher
{

    /**
     * DispatcherAdapter calls these two from postCreateAttachment and postRemoveAttachment; the
     * events end here with no effect.
     */
    @Override
    public void fireAttachmentCreatedEvent (AcmeAttachmentEvent event)
    {}

    @Override
    public void fireAttachmentDeletedEvent (AcmeAttachmentEvent event)
    {}

    /**
     * No method of DispatcherAdapter fires binding events, so only other callers reach these two.
     */
    @Override
    public void fireBindingCreatedEvent (AcmeBindingEvent event)
    {}

    @Override
    public void fireBindingDeletedEvent (AcmeBindingEvent event)
    {}

    /**
     * Component creation and deletion from DispatcherAdapter land here and are dropped.
     */
    @Override
    public void fireComponentCreatedEvent (AcmeComponentEvent event)
    {}

    @Override
    public void fireComponentDeletedEvent (AcmeComponentEvent event)
    {}

    /**
     * DispatcherAdapter never calls the component declared- or instantiated-type methods, because
     * its instance overloads only call super.
     */
    @Override
    public void fireComponentDeclaredTypeAddedEvent (AcmeComponentEvent event)
    {}

    @Override
    public void fireComponentDeclaredTypeRemovedEvent (AcmeComponentEvent event)
    {}

    @Override
    public void fireComponentInstantiatedTypeAddedEvent (AcmeComponentEvent event)
    {}

    @Override
    public void fireComponentInstantiatedTypeRemovedEvent (AcmeComponentEvent event)
    {}

    /**
     * Component type creation, deletion and super-type events are dropped as well.
     * DispatcherAdapter reports family type changes through fireTypeVisibilityChangedEvent instead
     * of these.
     */
    @Override
    public void fireComponentTypeCreatedEvent (AcmeComponentTypeEvent event)
    {}

    @Override
    public void fireComponentTypeDeletedEvent (AcmeComponentTypeEvent event)
    {}

    @Override
    public void fireComponentTypeSuperTypeAddedEvent (AcmeComponentTypeEvent event)
    {}

    @Override
    public void fireComponentTypeSuperTypeRemovedEvent (AcmeComponentTypeEvent event)
    {}

    /**
     * Connector creation and deletion from DispatcherAdapter arrive here, carrying the connector
     * and its system, and are ignored.
     */
    @Override
    public void fireConnectorCreatedEvent (AcmeConnectorEvent event)
    {}

    @Override
    public void fireConnectorDeletedEvent (AcmeConnectorEvent event)
    {}

    @Override
    public void fireConnectorDeclaredTypeAddedEvent (AcmeConnectorEvent event)
    {}

    @Override
    public void fireConnectorDeclaredTypeRemovedEvent (AcmeConnectorEvent event)
    {}

    @Override
    public void fireConnectorInstantiatedTypeAddedEvent (AcmeConnectorEvent event)
    {}

    @Override
    public void fireConnectorInstantiatedTypeRemovedEvent (AcmeConnectorEvent event)
    {}

    /**
     * Connector type events are ignored just like the component type ones above.
     */
    @Override
    public void fireConnectorTypeCreatedEvent (AcmeConnectorTypeEvent event)
    {}
    
    @Override
    public void fireConnectorTypeDeletedEvent (AcmeConnectorTypeEvent event)
    {}

    @Override
    public void fireConnectorTypeSuperTypeAddedEvent (AcmeConnectorTypeEvent event)
    {}

    @Override
    public void fireConnectorTypeSuperTypeRemovedEvent (AcmeConnectorTypeEvent event)
    {}

    /**
     * Design analysis events are ignored in all three forms, created, deleted and updated;
     * DispatcherAdapter fires none of them.
     */
    @Override
    public void fireDesignAnalysisCreatedEvent (AcmeDesignAnalysisEvent event)
    {}

    @Override
    public void fireDesignAnalysisDeletedEvent (AcmeDesignAnalysisEvent event)
    {}

    @Override
    public void fireDesignAnalysisUpdatedEvent (AcmeDesignAnalysisEvent event)
    {}

    /**
     * Design rule events follow the same created, deleted and updated split and are likewise
     * ignored.
     */
    @Override
    public void fireDesignRuleCreatedEvent (AcmeDesignRuleEvent event)
    {}

    @Override
    public void fireDesignRuleDeletedEvent (AcmeDesignRuleEvent event)
    {}

    @Override
    public void fireDesignRuleUpdatedEvent (AcmeDesignRuleEvent event)
    {}

    /**
     * DispatcherAdapter fires the three system events from postCreateSystem, postRename and
     * postRemoveSystem; here each one returns without effect.
     */
    @Override
    public void fireSystemCreatedEvent (AcmeSystemEvent event)
    {}

    @Override
    public void fireSystemRenamedEvent (AcmeSystemEvent event)
    {}

    @Override
    public void fireSystemDeletedEvent (AcmeSystemEvent event)
    {}

    /**
     * The family creation, rename and deletion events sent by DispatcherAdapter stop here; the
     * super-type pair is never called by it.
     */
    @Override
    public void fireFamilyCreatedEvent (AcmeFamilyEvent event)
    {}

    @Override
    public void fireFamilyRenamedEvent (AcmeFamilyEvent event)
    {}

    @Override
    public void fireFamilyDeletedEvent (AcmeFamilyEvent event)
    {}

    @Override
    public void fireFamilySuperTypeAddedEvent (AcmeFamilyEvent event)
    {}

    @Override
    public void fireFamilySuperTypeRemovedEvent (AcmeFamilyEvent event)
    {}

    /**
     * Generic element type events have no caller in DispatcherAdapter and are ignored.
     */
    @Override
    public void fireGenericElementTypeCreatedEvent (AcmeGenericElementTypeEvent event)
    {}

    @Override
    public void fireGenericElementTypeDeletedEvent (AcmeGenericElementTypeEvent event)
    {}

    @Override
    public void fireGenericElementTypeSuperTypeAddedEvent (AcmeGenericElementTypeEvent event)
    {}

    @Override
    public void fireGenericElementTypeSuperTypeRemovedEvent (AcmeGenericElementTypeEvent event)
    {}

    /**
     * Model reference additions and removals are dropped without inspecting the event.
     */
    @Override
    public void fireModelReferenceAddedEvent (AcmeModelReferenceEvent event)
    {}

    @Override
    public void fireModelReferenceRemovedEvent (AcmeModelReferenceEvent event)
    {}

    /**
     * A structure change is accepted and ignored like every other event.
     */
    @Override
    public void fireStructureChangedEvent (AcmeStructureEvent event)
    {}

    /**
     * DispatcherAdapter sends each declared-type event together with a TypeVisibilityEvent, and
     * both are discarded here.
     */
    @Override
    public void fireSystemDeclaredTypeAddedEvent (AcmeSystemEvent event)
    {}

    @Override
    public void fireSystemDeclaredTypeRemovedEvent (AcmeSystemEvent event)
    {}

    @Override
    public void fireSystemInstantiatedTypeAddedEvent (AcmeSystemEvent event)
    {}

    @Override
    public void fireSystemInstantiatedTypeRemovedEvent (AcmeSystemEvent event)
    {}

    /**
     * This method receives every visibility event DispatcherAdapter builds, including those with a
     * null type argument; none of them is read.
     */
    @Override
    public void fireTypeVisibilityChangedEvent (TypeVisibilityEvent event)
    {}

    /**
     * User-data events keep their key and extension object, but nothing here looks at them.
     */
    @Override
    public void fireUserDataSetEvent (AcmeUserDataEvent event)
    {}

    /**
     * Property creation, deletion, type and value events are all dropped; DispatcherAdapter fires
     * none of them.
     */
    @Override
    public void firePropertyCreatedEvent (AcmePropertyEvent event)
    {}

    @Override
    public void firePropertyDeletedEvent (AcmePropertyEvent event)
    {}

    @Override
    public void firePropertyTypeCreatedEvent (AcmePropertyTypeEvent event)
    {}

    @Override
    public void firePropertyTypeDeletedEvent (AcmePropertyTypeEvent event)
    {}

    @Override
    public void firePropertyTypeSetEvent (AcmePropertyEvent event)
    {}

    @Override
    public void firePropertyValueSetEvent (AcmePropertyEvent event)
    {}

    /**
     * Port creation and deletion from DispatcherAdapter, each carrying the port and its component,
     * end here.
     */
    @Override
    public void firePortCreatedEvent (AcmePortEvent event)
    {}

    @Override
    public void firePortDeletedEvent (AcmePortEvent event)
    {}

    @Override
    public void firePortDeclaredTypeAddedEvent (AcmePortEvent event)
    {}

    @Override
    public void firePortDeclaredTypeRemovedEvent (AcmePortEvent event)
    {}

    @Override
    public void firePortInstantiatedTypeAddedEvent (AcmePortEvent event)
    {}

    @Override
    public void firePortInstantiatedTypeRemovedEvent (AcmePortEvent event)
    {}

    /**
     * Port type events, like the other type-level ones, are ignored.
     */
    @Override
    public void firePortTypeCreatedEvent (AcmePortTypeEvent event)
    {}

    @Override
    public void firePortTypeDeletedEvent (AcmePortTypeEvent event)
    {}

    @Override
    public void firePortTypeSuperTypeAddedEvent (AcmePortTypeEvent event)
    {}

    @Override
    public void firePortTypeSuperTypeRemovedEvent (AcmePortTypeEvent event)
    {}

    /**
     * Role creation and deletion come from DispatcherAdapter's connector overloads of
     * postCreateRole and postRemoveRole.
     */
    @Override
    public void fireRoleCreatedEvent (AcmeRoleEvent event)
    {}

    @Override
    public void fireRoleDeletedEvent (AcmeRoleEvent event)
    {}

    @Override
    public void fireRoleDeclaredTypeAddedEvent (AcmeRoleEvent event)
    {}

    @Override
    public void fireRoleDeclaredTypeRemovedEvent (AcmeRoleEvent event)
    {}

    @Override
    public void fireRoleInstantiatedTypeAddedEvent (AcmeRoleEvent event)
    {}

    @Override
    public void fireRoleInstantiatedTypeRemovedEvent (AcmeRoleEvent event)
    {}

    @Override
    public void fireRoleTypeCreatedEvent (AcmeRoleTypeEvent event)
    {}

    @Override
    public void fireRoleTypeDeletedEvent (AcmeRoleTypeEvent event)
    {}

    @Override
    public void fireRoleTypeSuperTypeAddedEvent (AcmeRoleTypeEvent event)
    {}

    @Override
    public void fireRoleTypeSuperTypeRemovedEvent (AcmeRoleTypeEvent event)
    {}

    /**
     * The view events for creation, deletion and rename, which DispatcherAdapter builds with only
     * the view, are discarded.
     */
    @Override
    public void fireViewCreatedEvent (AcmeViewEvent event)
    {}

    @Override
    public void fireViewDeletedEvent (AcmeViewEvent event)
    {}

    @Override
    public void fireViewRenamedEvent (AcmeViewEvent event)
    {}

    /**
     * DispatcherAdapter sends renames through the system, family and view specific methods, not
     * through this one.
     */
    @Override
    public void fireElementRenamedEvent (AcmeElementRenamedEvent event)
    {}

    /**
     * Representation and typecheck events have no caller in DispatcherAdapter and are ignored.
     */
    @Override
    public void fireRepresentationCreatedEvent (AcmeRepresentationEvent event)
    {}

    @Override
    public void fireRepresentationDeletedEvent (AcmeRepresentationEvent event)
    {}

    @Override
    public void fireTypecheckStateChangedEvent (AcmeTypecheckEvent event)
    {}

    /**
     * With no fields there is nothing to release, so calling dispose repeatedly, or calling fire
     * methods after it, still does nothing.
     */
    @Override
    public void dispose ()
    {}

}
