/*
 * Filters model-change notifications by their event type and passes the ones that match to an
 * update target. Callers pick the types they want through the add and remove methods, which all
 * edit one shared EnumSet. Every listener callback asks that set whether event.getType() is in it
 * and, if so, hands the event to m_update. The set starts empty, so nothing is forwarded until a
 * type is added. The IUpdate given to the constructor is wrapped once in a DisplayUpdate, and
 * every forwarded event goes through that wrapper.
 */
package org.valrilor.ui.util;

import java.util.EnumSet;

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
import org.valrilor.acme.model.event.AcmeModelEventType;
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
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.acme.model.event.TypeVisibilityEvent;

/**
 * Every callback of IAcmeEventListener gets the same guard-and-forward body. Which handler method
 * the model calls plays no part in filtering; only the type carried by the event decides.
 */
public class EventUpdateAdapter implements IAcmeEventListener
{
	/**
	 * Set once in the constructor to the DisplayUpdate wrapper. Every callback calls this object,
	 * not the IUpdate the caller passed in.
	 */
	IUpdate m_update;

	/**
	 * Types whose events are forwarded. noneOf gives an empty set, so a new adapter forwards
	 * nothing. EnumSet holds each constant at most once, so adding a type twice has no further
	 * effect. Its contains returns false for null, so an event whose getType() is null is never
	 * forwarded.
	 */
	EnumSet<AcmeModelEventType> m_types = EnumSet
			.noneOf( AcmeModelEventType.class );

	public EventUpdateAdapter(IUpdate update)
	{
		super( );

		// The wrapper is built here and the field is not reassigned in this class, so the target
		// stays fixed for the adapter's lifetime. Two adapters built from the same IUpdate each
		// get their own wrapper.
		m_update = new DisplayUpdate( update );
	}

	/**
	 * EnumSet.add rejects null with a NullPointerException, so the argument must be a real
	 * constant.
	 */
	public void addListenedType(AcmeModelEventType type)
	{
		m_types.add( type );
	}

	/**
	 * Copies the members of the argument into the adapter's own set; the argument itself is not
	 * kept. Clearing or changing it afterwards does not change what this adapter forwards.
	 */
	public void addListenedTypes(EnumSet<AcmeModelEventType> types)
	{
		m_types.addAll( types );
	}

	/**
	 * This overload takes a set and removes every member of it; members that were never registered
	 * are ignored. Example: with types A and B registered, removing the set {B, C} leaves only A,
	 * and a later event of type B is dropped.
	 */
	public void removeListenedType(EnumSet<AcmeModelEventType> types)
	{
		m_types.removeAll( types );
	}

	/**
	 * Removing a type that is not registered leaves the set unchanged and raises no error.
	 */
	public void removeListenedType(AcmeModelEventType type)
	{
		m_types.remove( type );
	}

	public void systemCreated(AcmeSystemEvent event)
	{
		// Guard repeated in every callback: only event.getType() is tested, never the name of the
		// handler. So two handlers that receive the same event class are filtered by exactly the
		// same rule.
		if (m_types.contains( event.getType( ) ))
		{
			// The same event object is passed on; nothing is copied or translated here. When the
			// type is not registered the method simply returns, with no other side effect.
			m_update.update( event );
		}
	}

	/**
	 * Example of the filter at work: after addListenedTypes with a set of two types and
	 * removeListenedType of one of them, only events whose getType() equals the remaining type
	 * reach m_update, whichever callback delivers them.
	 */
	public void systemRenamed(AcmeSystemEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void systemDeleted(AcmeSystemEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void familyCreated(AcmeFamilyEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void familyRenamed(AcmeFamilyEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void familyDeleted(AcmeFamilyEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * The declared-type and instantiated-type handlers for systems follow the same pattern; each
	 * one forwards only if the event's own type value has been registered.
	 */
	@Override
	public void systemDeclaredTypeAdded(AcmeSystemEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void systemDeclaredTypeRemoved(AcmeSystemEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void systemInstantiatedTypeAdded(AcmeSystemEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void systemInstantiatedTypeRemoved(AcmeSystemEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Component, connector, port and role handlers below repeat the same test on their own event
	 * classes; none of them adds a check of its own.
	 */
	public void componentCreated(AcmeComponentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void componentDeleted(AcmeComponentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void componentRenamed(AcmeComponentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Type-definition events (component, connector, port and role types) are filtered like element
	 * events. Only the enum value on the event separates them.
	 */
	public void componentTypeCreated(AcmeComponentTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void componentTypeDeleted(AcmeComponentTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void componentTypeRenamed(AcmeComponentTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void connectorCreated(AcmeConnectorEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void connectorDeleted(AcmeConnectorEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void connectorRenamed(AcmeConnectorEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void connectorTypeCreated(AcmeConnectorTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void connectorTypeDeleted(AcmeConnectorTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void connectorTypeRenamed(AcmeConnectorTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void portCreated(AcmePortEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void portDeleted(AcmePortEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void portRenamed(AcmePortEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void portTypeCreated(AcmePortTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void portTypeDeleted(AcmePortTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void portTypeRenamed(AcmePortTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void roleCreated(AcmeRoleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void roleDeleted(AcmeRoleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void roleRenamed(AcmeRoleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void roleTypeCreated(AcmeRoleTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void roleTypeDeleted(AcmeRoleTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void roleTypeRenamed(AcmeRoleTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * User-data events have a single handler here. They pass only when their type is registered,
	 * like every other callback.
	 */
	public void userDataSet(AcmeUserDataEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void viewCreated(AcmeViewEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void viewDeleted(AcmeViewEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void viewRenamed(AcmeViewEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * sourceSystemSet and projectionFunctionSet receive the same AcmeViewEvent class as the
	 * create, delete and rename handlers. Which of them forward depends only on the type each
	 * event reports.
	 */
	public void sourceSystemSet(AcmeViewEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void projectionFunctionSet(AcmeViewEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void attachmentCreated(AcmeAttachmentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	public void attachmentDeleted(AcmeAttachmentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Structure events come through one catch-all handler rather than separate create, delete and
	 * rename methods, but the guard is the same.
	 */
	@Override
	public void structureChanged(AcmeStructureEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * TypeVisibilityEvent is also checked through getType() against the same set of
	 * AcmeModelEventType values.
	 */
	@Override
	public void typeVisibilityChanged(TypeVisibilityEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * The declared-type and instantiated-type handlers for components, connectors, ports and roles
	 * that follow are all the same: test the event type, then forward.
	 */
	@Override
	public void componentDeclaredTypeAdded(AcmeComponentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void componentDeclaredTypeRemoved(AcmeComponentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void componentInstantiatedTypeAdded(AcmeComponentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void componentInstantiatedTypeRemoved(AcmeComponentEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void connectorDeclaredTypeAdded(AcmeConnectorEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void connectorDeclaredTypeRemoved(AcmeConnectorEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void connectorInstantiatedTypeAdded(AcmeConnectorEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void connectorInstantiatedTypeRemoved(AcmeConnectorEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void portDeclaredTypeAdded(AcmePortEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void portDeclaredTypeRemoved(AcmePortEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void portInstantiatedTypeAdded(AcmePortEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void portInstantiatedTypeRemoved(AcmePortEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void roleDeclaredTypeAdded(AcmeRoleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void roleDeclaredTypeRemoved(AcmeRoleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void roleInstantiatedTypeAdded(AcmeRoleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void roleInstantiatedTypeRemoved(AcmeRoleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Renames of any element reach this generic handler as well as the kind-specific rename
	 * handlers above; each call is filtered and forwarded on its own.
	 */
	@Override
	public void elementRenamed(AcmeElementRenamedEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void propertyCreated(AcmePropertyEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void propertyDeleted(AcmePropertyEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void propertyTypeCreated(AcmePropertyTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void propertyTypeDeleted(AcmePropertyTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void representationCreated(AcmeRepresentationEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void representationDeleted(AcmeRepresentationEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Same guard and forward as the others; the blank line before the closing brace has no effect.
	 */
	@Override
	public void representationRenamed(AcmeRepresentationEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}

	}

	@Override
	public void bindingCreated(AcmeBindingEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void bindingDeleted(AcmeBindingEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void designAnalysisCreated(AcmeDesignAnalysisEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void designAnalysisDeleted(AcmeDesignAnalysisEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Analysis updates are forwarded only if their type was registered. Registering creation or
	 * deletion types alone does not bring updates through, unless the events report one of those
	 * types.
	 */
	@Override
	public void designAnalysisUpdated(AcmeDesignAnalysisEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void designRuleCreated(AcmeDesignRuleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void designRuleDeleted(AcmeDesignRuleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void designRuleUpdated(AcmeDesignRuleEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void modelReferenceAdded(AcmeModelReferenceEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void modelReferenceRemoved(AcmeModelReferenceEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Type-check state changes are filtered like model edits. A caller that only wants these would
	 * register just the matching type.
	 */
	@Override
	public void typecheckStateChanged(AcmeTypecheckEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	/**
	 * Generic element type events complete the listener interface. As elsewhere, an unregistered
	 * type means the event is dropped without notice.
	 */
	@Override
	public void genericElementTypeCreated(AcmeGenericElementTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}

	@Override
	public void genericElementTypeDeleted(AcmeGenericElementTypeEvent event)
	{
		if (m_types.contains( event.getType( ) ))
		{
			m_update.update( event );
		}
	}
}
