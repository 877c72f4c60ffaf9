/*
 * Turns model-change callbacks inherited from UberDelegateAdapter into event objects and hands
 * them to a single IAcmeEventDispatcher, so listeners learn of created, removed and renamed
 * elements, changed system types and changed type visibility. Each handler builds an event from
 * its arguments plus an AcmeModelEventType constant, then calls the matching fire method on
 * m_dispatcher. Family-level type changes call the superclass hook first and then fire a
 * TypeVisibilityEvent. Most element-creation handlers fire without calling super. Handlers for
 * plain element instances only forward to super, so only the system overloads produce type events.
 */
package org.valrilor.basicmodel.model;

import org.valrilor.acme.core.exception.AcmeDelegationException;
import org.valrilor.acme.core.extension.IAcmeElementExtension;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.acme.model.IAcmeEventDispatcher;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.event.AcmeAttachmentEvent;
import org.valrilor.acme.model.event.AcmeComponentEvent;
import org.valrilor.acme.model.event.AcmeConnectorEvent;
import org.valrilor.acme.model.event.AcmeFamilyEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.acme.model.event.AcmePortEvent;
import org.valrilor.acme.model.event.AcmeRoleEvent;
import org.valrilor.acme.model.event.AcmeSystemEvent;
import org.valrilor.acme.model.event.AcmeUserDataEvent;
import org.valrilor.acme.model.event.AcmeViewEvent;
import org.valrilor.acme.model.event.TypeVisibilityEvent;

/** This class implements a model delegate which receives certain delegated messages and fires
 * corresponding {@link IAcmeModelEvent}s using an event dispatcher.  It allows us to automatically
 * provide event firing when the underlying model implementation calls certain delegates.
 */
public class DispatcherAdapter extends UberDelegateAdapter
{
    /**
     * Receives every event this adapter builds; the constructor sets it and nothing in this class
     * reassigns it. It is never null-checked, so with a null dispatcher each firing handler throws
     * NullPointerException at its first fire call.
     */
    IAcmeEventDispatcher m_dispatcher;

    /** Create a model delegate which fires various {@link IAcmeModelEvent}s through the provided dispatcher at appropriate
     * times.
     * @param dispatcher the dispatcher to receive events.
     */
    DispatcherAdapter (IAcmeEventDispatcher dispatcher)
    {
        // The caller's dispatcher is kept as given; handing in a NoOpEventDispatcher keeps every
        // hook running while the events are dropped.
        m_dispatcher = dispatcher;
    }

    /**
     * For non-system instances the declared type only goes to the superclass hook, and nothing
     * reaches the dispatcher.
     */
    @Override
    public void postAddDeclaredType (IAcmeElementInstance elementInstance, String type)
    {
        super.postAddDeclaredType(elementInstance, type);
    }

    /**
     * The familyReference string goes into neither event; listeners get only the system with
     * ASSIGN_DECLARED_TYPE, followed by a visibility event.
     */
    @Override
    public void postAddDeclaredType (IAcmeSystem system, String familyReference)
    {
        m_dispatcher.fireSystemDeclaredTypeAddedEvent (new AcmeSystemEvent (system, AcmeModelEventType.ASSIGN_DECLARED_TYPE));
        // Fired after the declared-type event, so listeners see the assignment before the
        // visibility change. The type argument is null here, whereas the family handlers pass the
        // created or removed type.
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (system, null));
    }

    /**
     * Like the instance overload of postAddDeclaredType, this only delegates to super and fires
     * nothing.
     */
    @Override
    public void postAddInstantiatedType (IAcmeElementInstance elementInstance, String type)
    {
        super.postAddInstantiatedType(elementInstance, type);
    }

    /**
     * Unlike the declared-type case, adding an instantiated family fires no TypeVisibilityEvent.
     */
    @Override
    public void postAddInstantiatedType (IAcmeSystem system, String familyReference)
    {
        m_dispatcher.fireSystemInstantiatedTypeAddedEvent (new AcmeSystemEvent (system, AcmeModelEventType.ASSIGN_INSTANTIATED_TYPE));
    }

    /**
     * Both arguments of the visibility event are the family itself, and the superFamilyReference
     * string is not passed on; super runs first, so its work is finished before listeners are
     * told.
     */
    @Override
    public void postAddSuperFamilyReference (IAcmeFamily family, String superFamilyReference)
    {
        super.postAddSuperFamilyReference (family, superFamilyReference);
        //TODO get reference to the new super family and use that as the actual argument
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, family));
    }

    /**
     * Creation events for system parts carry the event type, the new part and its owning system,
     * in that order, and no superclass hook is called.
     */
    @Override
    public void postCreateAttachment (IAcmeSystem system, IAcmeAttachment attachment)
    {
        m_dispatcher.fireAttachmentCreatedEvent (new AcmeAttachmentEvent (AcmeModelEventType.ADD_ATTACHMENT, attachment, system));
    }

    @Override
    public void postCreateComponent (IAcmeSystem system, IAcmeComponent component)
    {
        m_dispatcher.fireComponentCreatedEvent (new AcmeComponentEvent (AcmeModelEventType.ADD_COMPONENT, component, system));
    }

    /**
     * Each family type creation or removal follows one pattern: superclass hook, then a
     * TypeVisibilityEvent naming the family and the affected type. For example, creating component
     * type T in family F fires TypeVisibilityEvent(F, T).
     */
    @Override
    public void postCreateComponentType (IAcmeFamily family, IAcmeComponentType componentType)
    {
        super.postCreateComponentType(family, componentType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, componentType));
    }

    @Override
    public void postCreateConnector (IAcmeSystem system, IAcmeConnector connector)
    {
        m_dispatcher.fireConnectorCreatedEvent (new AcmeConnectorEvent (AcmeModelEventType.ADD_CONNECTOR, connector, system));
    }

    @Override
    public void postCreateConnectorType (IAcmeFamily family, IAcmeConnectorType connectorType)
    {
        super.postCreateConnectorType(family, connectorType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, connectorType));
    }

    @Override
    public void postCreateFamily (IAcmeModel model, IAcmeFamily family)
    {
        // The family event carries only the family; the model argument is not used.
        m_dispatcher.fireFamilyCreatedEvent (new AcmeFamilyEvent (AcmeModelEventType.ADD_FAMILY, family));
    }
    

    @Override
    public void postCreatePort (IAcmeComponent component, IAcmePort port)
    {
        m_dispatcher.firePortCreatedEvent (new AcmePortEvent (AcmeModelEventType.ADD_PORT, port, component));
    }

    @Override
    public void postCreatePortType (IAcmeFamily family, IAcmePortType portType)
    {
        super.postCreatePortType(family, portType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, portType));
    }

    /**
     * Roles reported against a system reach only the superclass hook; the connector overload of
     * postCreateRole further down is the one that fires ADD_ROLE.
     */
    @Override
    public void postCreateRole (IAcmeSystem system, IAcmeRole role)
    {
        super.postCreateRole(system, role);
    }

    @Override
    public void postCreateRoleType (IAcmeFamily family, IAcmeRoleType roleType)
    {
        super.postCreateRoleType(family, roleType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, roleType));
    }

    @Override
    public void postCreateSystem (IAcmeModel model, IAcmeSystem system)
    {
        m_dispatcher.fireSystemCreatedEvent (new AcmeSystemEvent (system, AcmeModelEventType.ADD_SYSTEM));
    }

    @Override
    public void postCreateView (IAcmeSystem system, IAcmeView view)
    {
        // The view event holds just the view and its event type; the owning system is not passed
        // to listeners.
        m_dispatcher.fireViewCreatedEvent (new AcmeViewEvent (AcmeModelEventType.ADD_VIEW, view));
    }

    @Override
    public void postRemoveView (IAcmeSystem system, IAcmeView view)
    {
        // Removal fires REMOVE_VIEW with the same single-view payload as creation.
        m_dispatcher.fireViewDeletedEvent (new AcmeViewEvent (AcmeModelEventType.REMOVE_VIEW, view));;
    }


    /**
     * Reports a view rename with SET_NAME, the same event type postRename uses for systems and
     * families.
     */
    public void postRenameView (IAcmeSystem system, IAcmeView view)
    {
        m_dispatcher.fireViewRenamedEvent (new AcmeViewEvent (AcmeModelEventType.SET_NAME, view));
    }
    

    @Override
    public void postRemoveAttachment (IAcmeSystem system, IAcmeAttachment attachment)
    {
        // Removal events mirror the creation ones: the same event class and argument order, with
        // the REMOVE_ constant in place of the ADD_ one.
        m_dispatcher.fireAttachmentDeletedEvent (new AcmeAttachmentEvent (AcmeModelEventType.REMOVE_ATTACHMENT, attachment, system));
    }

    @Override
    public void postRemoveComponent (IAcmeSystem system, IAcmeComponent component)
    {
        m_dispatcher.fireComponentDeletedEvent (new AcmeComponentEvent (AcmeModelEventType.REMOVE_COMPONENT, component, system));
    }

    /**
     * Removing a type builds the same TypeVisibilityEvent shape as creating it, so this event
     * alone does not tell listeners which of the two happened.
     */
    @Override
    public void postRemoveComponentType (IAcmeFamily family, IAcmeComponentType componentType)
    {
        super.postRemoveComponentType(family, componentType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, componentType));
    }

    @Override
    public void postRemoveConnector (IAcmeSystem system, IAcmeConnector connector)
    {
        m_dispatcher.fireConnectorDeletedEvent (new AcmeConnectorEvent (AcmeModelEventType.REMOVE_CONNECTOR, connector, system));
    }

    @Override
    public void postRemoveConnectorType (IAcmeFamily family, IAcmeConnectorType connectorType)
    {
        super.postRemoveConnectorType(family, connectorType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, connectorType));
    }

    /**
     * This overload declares AcmeDelegationException, letting whatever the superclass hook throws
     * pass through; the system overload declares none.
     */
    @Override
    public void postRemoveDeclaredType (IAcmeElementInstance elementInstance, String type) throws AcmeDelegationException
    {
        super.postRemoveDeclaredType(elementInstance, type);
    }
    
    /**
     * Mirrors postAddDeclaredType for systems: a REMOVE_DECLARED_TYPE system event first, then a
     * visibility event with null as the type.
     */
    @Override
    public void postRemoveDeclaredType (IAcmeSystem system, String familyReference)
    {
        // As when a family is added: the removed family's types are no longer visible.
        m_dispatcher.fireSystemDeclaredTypeRemovedEvent (new AcmeSystemEvent (system, AcmeModelEventType.REMOVE_DECLARED_TYPE));
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (system, null));
    }

    @Override
    public void postRemoveFamily (IAcmeModel model, IAcmeFamily family)
    {
        m_dispatcher.fireFamilyDeletedEvent (new AcmeFamilyEvent (AcmeModelEventType.REMOVE_FAMILY, family));
    }

    @Override
    public void postRemoveInstantiatedType (IAcmeElementInstance elementInstance, String type)
    {
        super.postRemoveInstantiatedType(elementInstance, type);
    }

    /**
     * As when adding, removing an instantiated family fires only the system event, with no
     * visibility event.
     */
    @Override
    public void postRemoveInstantiatedType (IAcmeSystem system, String familyReference)
    {
        m_dispatcher.fireSystemInstantiatedTypeRemovedEvent (new AcmeSystemEvent (system, AcmeModelEventType.REMOVE_INSTANTIATED_TYPE));
    }

    @Override
    public void postRemovePort (IAcmeComponent component, IAcmePort port)
    {
        m_dispatcher.firePortDeletedEvent (new AcmePortEvent (AcmeModelEventType.REMOVE_PORT, port, component));
    }

    @Override
    public void postRemovePortType (IAcmeFamily family, IAcmePortType portType)
    {
        super.postRemovePortType(family, portType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, portType));
    }

    @Override
    public void postRemoveRoleType (IAcmeFamily family, IAcmeRoleType roleType)
    {
        super.postRemoveRoleType(family, roleType);
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, roleType));
    }

    /**
     * Both event arguments are the family, and the removed reference string is dropped; super runs
     * before listeners are notified.
     */
    @Override
    public void postRemoveSuperFamilyReference (IAcmeFamily family, String superFamilyReference)
    {
        super.postRemoveSuperFamilyReference (family, superFamilyReference);
        //TODO get reference to the now removed super family and use that as the actual argument
        m_dispatcher.fireTypeVisibilityChangedEvent (new TypeVisibilityEvent (family, family));
    }

    @Override
    public void postRemoveSystem (IAcmeModel model, IAcmeSystem system)
    {
        m_dispatcher.fireSystemDeletedEvent (new AcmeSystemEvent (system, AcmeModelEventType.REMOVE_SYSTEM));
    }

    
    /**
     * Only systems and families raise a rename event; any other element, for example a component,
     * reaches only the superclass hook. The event fires before super.postRename, so listeners run
     * first. The old and new names are not part of the event.
     */
    @Override
    public void postRename (IAcmeElement element, String oldName, String newName)
    {
        // TODO: Add events for all the types that can be renamed.
        if (element instanceof IAcmeSystem)
            m_dispatcher.fireSystemRenamedEvent (new AcmeSystemEvent ((IAcmeSystem)element, AcmeModelEventType.SET_NAME));
        else if (element instanceof IAcmeFamily)
            m_dispatcher.fireFamilyRenamedEvent (new AcmeFamilyEvent (AcmeModelEventType.SET_NAME, (IAcmeFamily)element));
        super.postRename (element, oldName, newName);
    }

    @Override
    public void postSetUserData (IAcmeElement element, String key, IAcmeElementExtension userData)
    {
        // The key and extension object are passed as received, so listeners can tell which
        // user-data entry changed on which element.
        m_dispatcher.fireUserDataSetEvent (new AcmeUserDataEvent (AcmeModelEventType.SET_USER_DATA, element, key, userData));
    }

    /**
     * Role events carry the role and its connector, matching how port events carry the port and
     * its component.
     */
    @Override
    public void postCreateRole (IAcmeConnector connector, IAcmeRole role)
    {
        m_dispatcher.fireRoleCreatedEvent (new AcmeRoleEvent (AcmeModelEventType.ADD_ROLE, role, connector));
    }

    @Override
    public void postRemoveRole (IAcmeConnector connector, IAcmeRole role)
    {
        m_dispatcher.fireRoleDeletedEvent (new AcmeRoleEvent (AcmeModelEventType.REMOVE_ROLE, role, connector));
    }
}
