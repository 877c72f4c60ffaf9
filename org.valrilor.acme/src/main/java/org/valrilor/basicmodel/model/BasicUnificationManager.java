/*
 * Keeps an AcmeModel, the unified model, in step with a local data source IAcmeModel. It creates,
 * reuses or removes unified objects so that each one matches a source object of the same name. Two
 * maps pair unified objects with their sources in both directions, and a cache keyed by source
 * holds removed unified objects so that a later pass can re-add the same instance. unify runs
 * unifyLocal again and again until a pass makes no change, recorded in a thread-local flag, then
 * revalidates references. unifyLocal handles model references, then families, then systems, and
 * each level recurses through types, prototypes, components, connectors, ports, roles, properties,
 * design rules, representations and attachments. Besides its direct source, each element also
 * merges inherited sources: prototypes of satisfied supertypes or instantiated types, and
 * same-named children of them.
 */
package org.valrilor.basicmodel.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.core.IAcmeScopedObject;
import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.acme.element.IAcmeDesignRule;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeFamilyRef;
import org.valrilor.acme.element.IAcmeGenericElementInstance;
import org.valrilor.acme.element.IAcmeGenericElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmePortType;
import org.valrilor.acme.element.IAcmeReference;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeRoleType;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBearer;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.DefaultAcmeModel;
import org.valrilor.acme.model.IAcmeEventDispatcher;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.IAcmeModelRef;
import org.valrilor.acme.model.event.AcmeAttachmentEvent;
import org.valrilor.acme.model.event.AcmeBindingEvent;
import org.valrilor.acme.model.event.AcmeComponentEvent;
import org.valrilor.acme.model.event.AcmeComponentTypeEvent;
import org.valrilor.acme.model.event.AcmeConnectorEvent;
import org.valrilor.acme.model.event.AcmeConnectorTypeEvent;
import org.valrilor.acme.model.event.AcmeDesignAnalysisEvent;
import org.valrilor.acme.model.event.AcmeDesignRuleEvent;
import org.valrilor.acme.model.event.AcmeFamilyEvent;
import org.valrilor.acme.model.event.AcmeGenericElementTypeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.acme.model.event.AcmePortEvent;
import org.valrilor.acme.model.event.AcmePortTypeEvent;
import org.valrilor.acme.model.event.AcmePropertyEvent;
import org.valrilor.acme.model.event.AcmePropertyTypeEvent;
import org.valrilor.acme.model.event.AcmeRepresentationEvent;
import org.valrilor.acme.model.event.AcmeRoleEvent;
import org.valrilor.acme.model.event.AcmeRoleTypeEvent;
import org.valrilor.acme.model.event.AcmeStructureEvent;
import org.valrilor.acme.model.event.AcmeSystemEvent;
import org.valrilor.acme.model.event.TypeVisibilityEvent;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.AcmeAttachment;
import org.valrilor.basicmodel.element.AcmeComponent;
import org.valrilor.basicmodel.element.AcmeComponentType;
import org.valrilor.basicmodel.element.AcmeConnector;
import org.valrilor.basicmodel.element.AcmeConnectorType;
import org.valrilor.basicmodel.element.AcmeDesignAnalysisDeclaration;
import org.valrilor.basicmodel.element.AcmeDesignRule;
import org.valrilor.basicmodel.element.AcmeElement;
import org.valrilor.basicmodel.element.AcmeElementInstance;
import org.valrilor.basicmodel.element.AcmeElementType;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.element.AcmeGenericElementInstance;
import org.valrilor.basicmodel.element.AcmeGenericElementType;
import org.valrilor.basicmodel.element.AcmePort;
import org.valrilor.basicmodel.element.AcmePortType;
import org.valrilor.basicmodel.element.AcmePropertyBearer;
import org.valrilor.basicmodel.element.AcmeRole;
import org.valrilor.basicmodel.element.AcmeRoleType;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.element.property.AcmeProperty;
import org.valrilor.basicmodel.element.property.AcmePropertyType;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.element.representation.AcmeRepresentationBinding;

/**
 * Implements the unification contract for the basic model. It holds no locking of its own: apart
 * from the synchronized unifiedVariants, its maps and cache are plain collections that the
 * recursive unify routines mutate as they go.
 */
class BasicUnificationManager implements AcmeUnificationManager  {

    /**
     * Target of all unification. The public unify* entry points fire their structure events
     * through this model's own dispatcher, not through the eventDispatcher field.
     */
    AcmeModel acmeModel;
    /**
     * Source that the unified model is brought in line with. It stays null until
     * setLocalDataSource is called, and unifyLocal and unifyModelReferences dereference it, so a
     * full unify needs it to be set first.
     */
    IAcmeModel localDataSourceModel;
    /**
     * Dispatcher used by the recursive routines for add, remove and type events. It starts as the
     * model's dispatcher, and setEventDispatcher can swap it without affecting the structure
     * events fired through acmeModel.
     */
    IAcmeEventDispatcher eventDispatcher = null;
    /**
     * Maps a unified object to the source object it mirrors. Removal code in this class usually
     * writes unifiedVariants.remove(localVariants.remove(x)), which uses the value returned here
     * to drop both directions of the pair in one statement.
     */
    Map<AcmeObject, IAcmeObject> localVariants = new HashMap<AcmeObject, IAcmeObject>();
    /**
     * Reverse of localVariants, from source object to unified object. The two maps are updated
     * together wherever a pair is made, so a lookup in either direction finds its partner.
     */
    Map<IAcmeObject, AcmeObject> unifiedVariants = Collections.synchronizedMap(new HashMap<IAcmeObject, AcmeObject>());
    
    /**
     * Visitor run over the whole unified model once the unification loop in unify has reached a
     * pass with no changes.
     */
    private ReferenceRevalidatorVisitor rrv = new ReferenceRevalidatorVisitor();
    
    // A cache is needed here so we can attempt to preserve referential
    //  (and subsequently identity) integrity in instances of external
    //  elements which have been added to the model
    static final int cacheSize = 100;
    /**
     * Insertion-ordered map from a source object to the unified object that was removed while
     * paired with it. getCachedUnifiedObject takes entries out with remove, so each cached object
     * is handed back at most once. Entries otherwise stay until setLocalDataSource clears the map.
     */
    Map<IAcmeObject, AcmeObject> unifiedObjectCache = new LinkedHashMap<IAcmeObject, AcmeObject>(){
        private static final long serialVersionUID = 1L;
    };
    
    /**
     * Per-thread change flag. unify sets it to false before each pass, and changed() sets it to
     * true whenever a pass adds, reuses or removes something. Because it is a ThreadLocal, only
     * changes made on the thread that runs unify count toward repeating the loop.
     */
    ThreadLocal<Boolean> changes = new ThreadLocal<Boolean>();

    
    /**
     * Takes the model's current dispatcher as the initial eventDispatcher, so events fire even
     * when setEventDispatcher is never called.
     */
    public BasicUnificationManager (AcmeModel model) {
        acmeModel = model;
        eventDispatcher = model.getEventDispatcher();
    }
    
    public void setEventDispatcher(IAcmeEventDispatcher dispatcher) {
        this.eventDispatcher = dispatcher;
    }
    
    /**
     * Replacing the source invalidates every existing pairing and cached object, so all three maps
     * are cleared before the full unification. That unification passes true so that families
     * announce type-visibility changes instead of only revalidating references.
     */
    public void setLocalDataSource(IAcmeModel model) {
        this.localDataSourceModel = model;
        localVariants.clear();
        unifiedObjectCache.clear();
        unifiedVariants.clear();
        this.unify(true);
    }
    
    public IAcmeModel getLocalDataSource() {
        return this.localDataSourceModel;
    }
    
    public AcmeModel getUnifiedModel() {
        return this.acmeModel;
    }
    
    public void unifyComponent(AcmeComponent component) {
        // Inherited sources are found by walking the component's name path up through its
        // ancestors and collecting same-named descendants of family, supertype or
        // instantiated-type prototypes; see gatherSources.
        Set<IAcmeObject> sources = BasicUnificationManager.gatherSources(component);
        // The local variant may be null for a component that has no paired source. In that case
        // only inherited sources drive its ports, properties and types.
        unifyComponentWithSources(component, getLocalVariant(component), sources);
        acmeModel.getEventDispatcher().
            fireStructureChangedEvent(new AcmeStructureEvent(component));
    }
    
    public void unifyGenericElementInstance(AcmeGenericElementInstance genericElementInstance) {
        unifyGenericElementInstanceWithSources(
                genericElementInstance, getLocalVariant(genericElementInstance), gatherSources(genericElementInstance));
        acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(genericElementInstance));
    }
    
    /**
     * Each instanceof test is independent rather than else-if. An object matching several branches
     * would be unified by each of them, and an object matching none is left untouched.
     */
    public void unifyElementInstance(AcmeElementInstance<?,?> element) {
        if (element instanceof AcmeComponent) {
            unifyComponent((AcmeComponent)element);
        } 
        if (element instanceof AcmeConnector) {
            unifyConnector((AcmeConnector)element);
        } 
        if (element instanceof AcmePort) {
            unifyPort((AcmePort)element);
        }
        if (element instanceof AcmeRole) {
            unifyRole((AcmeRole)element);
        }
        if (element instanceof AcmeSystem) {
            unifySystem((AcmeSystem)element);
        }
    }
    
    public void unifyPort(AcmePort port) {
        unifyPortWithSources(port, getLocalVariant(port), gatherSources(port));
        this.acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(port));
    }
    
    /**
     * Same dispatch as unifyElementInstance, widened to types and properties. Each matching branch
     * fires its own structure event.
     */
    public void unifyElement(
            AcmeElement element) {
        if (element instanceof AcmeComponent) {
            unifyComponent((AcmeComponent)element);
        }
        if (element instanceof AcmeComponentType) {
            unifyComponentType((AcmeComponentType)element);
        }
        if (element instanceof AcmeConnector) {
            unifyConnector((AcmeConnector)element);
        }
        if (element instanceof AcmeConnectorType) {
            unifyConnectorType((AcmeConnectorType)element);
        }
        if (element instanceof AcmePort) {
            unifyPort((AcmePort)element);
        }
        if (element instanceof AcmePortType) {
            unifyPortType((AcmePortType)element);
        }
        if (element instanceof AcmeRole) {
            unifyRole((AcmeRole)element);
        }
        if (element instanceof AcmeRoleType) {
            unifyRoleType((AcmeRoleType)element);
        }
        if (element instanceof AcmeSystem) {
            unifySystem((AcmeSystem)element);
        }
        if (element instanceof AcmeProperty) {
            unifyProperty((AcmeProperty)element);
        }
        if (element instanceof AcmeGenericElementInstance) {
            unifyGenericElementInstance((AcmeGenericElementInstance)element);
        }
        if (element instanceof AcmeGenericElementType) {
            unifyGenericElementType((AcmeGenericElementType)element);
        }
    }
    
    public void unifySystem(AcmeSystem system) {
        // A system is paired only when it was met as a top-level system, a family prototype or the
        // system of a representation during an earlier pass.
        IAcmeSystem sourceSys = getLocalVariant(system);
        // With a pairing, the system is unified directly against its source and its inherited
        // sources.
        if (sourceSys != null) {
            unifySystemWithSources(system, sourceSys, gatherSources(system));
            this.acmeModel.getEventDispatcher().
                    fireStructureChangedEvent(new AcmeStructureEvent(system));
        } else {
            // a system either is living in a family or in the model
            if (system.getParent() instanceof AcmeFamily) {
                // Without a pairing, the enclosing family is unified instead, and that also
                // reaches the family's prototype system. A system with no pairing whose parent is
                // not a family is left as it is, and no event is fired.
                unifyFamily((AcmeFamily)system.getParent());
            }
            
        }
    }
    
    public void unifyConnector(AcmeConnector connector) {
        unifyConnectorWithSources(connector, getLocalVariant(connector), gatherSources(connector));
        this.acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(connector));
    }
    
    public void unifyRole(AcmeRole role) {
        unifyRoleWithSources(role, getLocalVariant(role), gatherSources(role));
        this.acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(role));
    }
    
    /**
     * Delegates to the private overload, which tolerates a null local variant for generic element
     * types.
     */
    public void unifyGenericElementType(AcmeGenericElementType genericElementType) {
        unifyGenericElementType(genericElementType, this.getLocalVariant(genericElementType));
        this.acmeModel.getEventDispatcher()
            .fireStructureChangedEvent(new AcmeStructureEvent(genericElementType));
    }
    
    public void unifyProperty(AcmeProperty property) {
        // The local property is read straight from localVariants, so a property without a pairing
        // is unified with a null source. Its value and type then come only from inherited
        // properties.
        unifyPropertyWithSources(property, (IAcmeProperty)localVariants.get(property), gatherSources(property));
        this.acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(property));
    }
    
    // TODO filter input for IAcmeObjects
    /**
     * Performs a look up in the {@link #localVariants} {@link Map} for a
     *  variant of the specified {@link AcmeObject}.  If no variant could be
     *  found, <code>null</code> is returned.  If it is determined that
     *  the provided argument is in fact <code>null</code>, then no lookup
     *  is performed and <code>null</code> is returned.
     * @param object
     *      The {@link AcmeObject} for which a variant should be found.  May
     *      be <code>null</code>.
     *      
     * @return
     *      An {@link IAcmeObject} which is a variant of the provided
     *      {@link AcmeObject} or <code>null</code> if one could not be 
     *      found, or if the provided {@link AcmeObject} was
     *      itself <code>null</code>
     */
    public IAcmeObject getLocalVariant(AcmeObject object) {
        if (object == null) return null;
        return localVariants.get(object);   
    }
    
    // TODO filter input for IAcmeObjects
    /**
     * Performs a look up in the {@link #unifiedVariants} {@link Map} for a
     *  variant of the specified {@link IAcmeObject}.  If no variant could be
     *  found, <code>null</code> is returned.  If it is determined that
     *  the provided argument is in fact <code>null</code>, then no lookup
     *  is performed and <code>null</code> is returned.
     * @param object
     *      The {@link IAcmeObject} for which a variant should be found.  May
     *      be <code>null</code>.
     *      
     * @return
     *      An {@link AcmeObject} which is a variant of the provided
     *      {@link IAcmeObject} or <code>null</code> if one could not be 
     *      found, or if the provided {@link IAcmeObject} was
     *      itself <code>null</code>
     */
    public AcmeObject getUnifiedVariant(IAcmeObject object) {
        if (object == null) return null;
        return unifiedVariants.get(object);   
    }
    
    /**
     * Attachments are cast from the shared map. An entry of another kind stored under the same key
     * would fail the cast here.
     */
    public AcmeAttachment getUnifiedVariant(IAcmeAttachment attachment) {
        return (AcmeAttachment)unifiedVariants.get(attachment);
    }
    
    public IAcmeAttachment getLocalVariant(AcmeAttachment attachment) {
        return (IAcmeAttachment)localVariants.get(attachment);
    }
    
    /**
     * Matches unified model references to source references by referenced name. Source references
     * without a match are added, and unified references left over are removed. For example, with
     * source {A, B} and unified {B, C}, A is added, B is paired and C is removed.
     */
    public void unifyModelReferences() {
        // Copy of the unified references. Names matched against the source are taken out of it, so
        // what remains at the end are the references to remove.
        Set<AcmeModelRef> unencounteredModelReferences = new LinkedHashSet<AcmeModelRef>(acmeModel.getReferencedModels());
        for (IAcmeModelRef sourceRef : localDataSourceModel.getReferencedModels()) {
            boolean encountered = false;
            // Linear scan by name. For n source references and m unified ones, this costs up to n
            // times m string comparisons.
            for (AcmeModelRef ref : unencounteredModelReferences) {
                if (ref.getReferencedName().equals(sourceRef.getReferencedName())) {
                    // The set is changed while it is being iterated. The break right below ends
                    // the loop before the iterator advances again, which avoids a
                    // ConcurrentModificationException.
                    unencounteredModelReferences.remove(ref);
                    encountered = true;
                    ((Map) unifiedVariants).put(sourceRef, ref);
                    ((Map) localVariants).put(ref, sourceRef);
                    break;
                }
            }
            if (!encountered) {
                // A new reference is created by name only and is paired at once, so the removal
                // loop and later lookups can find it.
                AcmeModelRef ref = acmeModel.addModelReference(sourceRef.getReferencedName());
                ((Map) unifiedVariants).put(sourceRef, ref);
                ((Map) localVariants).put(ref, sourceRef);
            }
        }
        for (AcmeModelRef ref : unencounteredModelReferences) {
            // The reference is removed from the model first. Then both map entries for it are
            // dropped, keyed by the source that localVariants returns.
            acmeModel.removeModelReference(ref);
            unifiedVariants.remove(localVariants.remove(ref));
        }
        // Added and removed references can change what names resolve to, so the whole model's
        // references are revalidated here.
        acmeModel.revalidateReferences();
    }
    
    /**
     * Entry point for unifying one family. It passes false, so the family revalidates its
     * references at the end instead of firing a type-visibility event.
     */
    public void unifyFamily(AcmeFamily family) {
        // this gets called from outside someone else managing the events for
        //  notification of type/proto changes, so just do the work
        unifyFamily(family, getLocalVariant(family), false);
        // One structure event for the family. The finer add and remove events have already been
        // fired by the private overload during the work.
        acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(family));
    }
    
    /**
     * Brings one family in line with its source. It syncs super families by name, unifies the
     * prototype system, then for each kind of type finds it by name, replaces a type of another
     * kind holding that name, and reuses or creates it. It pairs the type and its prototype and
     * unifies them. Types the source no longer has are removed and cached. Requires a non-null
     * source family.
     */
    private void unifyFamily(AcmeFamily family, IAcmeFamily sourceFamily, boolean sendTypeNotifications) {
        // Super families are synced by referenced name only. With source {A, B} and unified {B,
        // C}, A is added and C is removed.
        Set<String> refsToAdd = new HashSet<String>();
        Set<String> refsToRemove = new HashSet<String>();
        // Starts from every source super family name. Names the unified family already has are
        // then struck off, leaving only the ones to add.
        for (IAcmeFamilyRef ref : sourceFamily.getSuperFamilies()) {
            refsToAdd.add(ref.getReferencedName());
        }
        for (IAcmeFamilyRef ref : family.getSuperFamilies()) {
            String sRef = ref.getReferencedName();
            if (refsToAdd.contains(sRef)) {
                refsToAdd.remove(sRef);
            } else {
                refsToRemove.add(sRef);
            }
        }
        // Additions happen before removals. Neither step fires an event of its own.
        for (String ref : refsToAdd) {
            family.addSuperFamily(ref);
        }
        for (String ref : refsToRemove) {
            family.removeSuperFamily(ref);
        }
        
        // The family's prototype is unified against the source prototype plus the prototypes of
        // the family's satisfied supertypes, so inherited components and connectors show up in it.
        unifySystemWithSources(family.getPrototype(), sourceFamily.getPrototype(), gatherSupertypePrototypes(family));
        
        // it should be assumed that we are recursively checking to unify all the
        //  things that can be in a family.  Thus, families, systems, components,
        //  component types, etc. Let the events themselves be accumulated here, 
        //  as they will be fired on their own.
        Set<AcmePortType> unencounteredPortTypes = new HashSet<AcmePortType>(family.getPortTypes());
        // The snapshots are copies, so removing matched entries does not touch the family's own
        // collections. Whatever is still in a snapshot after the source loops is deleted in the
        // removal loops further down.
        Set<AcmeRoleType> unencounteredRoleTypes = new HashSet<AcmeRoleType>(family.getRoleTypes());
        Set<AcmeComponentType> unencounteredComponentTypes = new HashSet<AcmeComponentType>(family.getComponentTypes());
        Set<AcmeConnectorType> unencounteredConnectorTypes = new HashSet<AcmeConnectorType>(family.getConnectorTypes());
        Set<AcmePropertyType> unencounteredPropertyTypes = new HashSet<AcmePropertyType>(family.getPropertyTypes());
        Set<AcmeGenericElementType> unencounteredGenericElementTypes = new HashSet<AcmeGenericElementType>(family.getGenericElementTypes());
        Set<AcmeDesignAnalysisDeclaration> unencounteredDesignAnalysisDeclarations = new HashSet<AcmeDesignAnalysisDeclaration>(family.getDesignAnalyses());
        
        // For each source port type, family.getType searches by name across all type kinds, so a
        // name clash with a type of another kind is found here.
        for (IAcmePortType portType : sourceFamily.getPortTypes()) {
            AcmePortType unifiedPortType = null;
            IAcmeType type = family.getType(portType.getName());
            // The same name can hold at most one type in a family, so a type of another kind under
            // this name is dropped in favour of the port type.
            if (type != null) {
                if (type instanceof AcmePortType) {
                    // port type already exists, remove it from the unecountered list
                    unencounteredPortTypes.remove((AcmePortType)type);
                    unifiedPortType = (AcmePortType)type;
                } else {
                    // some other type exists, remove it and prep to add the port type in its place
                    family.removeType(type);
                    // Both directions of the displaced type's pairing are dropped, and then its
                    // prototype's pairing too if it has one. The displaced type is not placed in
                    // the cache.
                    unifiedVariants.remove(localVariants.remove(type));
                    if (type instanceof AcmeElementType) {
                        unifiedVariants.remove(localVariants.remove(((AcmeElementType)type).getPrototype()));
                    }
                }
            }
            // The creation event is delayed until after unifyPortType, so listeners see a type
            // that already has its supertypes and prototype content.
            boolean fireEvent = false;
            if (unifiedPortType == null) {
                try {
                    // Reusing a cached instance keeps the identity of a port type that was removed
                    // in an earlier pass and then reappeared.
                    unifiedPortType = (AcmePortType)getCachedUnifiedObject(portType);
                    if (unifiedPortType != null) {
                        family.addPortType(unifiedPortType);
                    } else {
                        unifiedPortType = family.createPortType(portType.getName());
                    }
                    // Any addition marks the pass as changed, so unify runs another pass to settle
                    // whatever depends on this type.
                    changed();
                } catch (AcmeIllegalNameException e) {} 
                fireEvent = true;
            }
            // The type is paired before it is unified, and so is its prototype. Later name lookups
            // and gatherSources can then resolve the prototype's source.
            unifiedVariants.put(portType, unifiedPortType);
            localVariants.put(unifiedPortType, portType);
            unifiedVariants.put(portType.getPrototype(), unifiedPortType.getPrototype());
            localVariants.put(unifiedPortType.getPrototype(), portType.getPrototype());
            unifyPortType(unifiedPortType, portType);
            if (fireEvent) {
                eventDispatcher.firePortTypeCreatedEvent(
                        new AcmePortTypeEvent(AcmeModelEventType.ADD_PORT_TYPE, family, unifiedPortType));
            }
        }
        
        // Role types go through the same steps as port types: name lookup, replacement of a
        // clashing kind, cache-or-create, pairing, unification and a delayed event.
        for (IAcmeRoleType roleType : sourceFamily.getRoleTypes()) {
            AcmeRoleType unifiedRoleType = null;
            IAcmeType type = family.getType(roleType.getName());
            if (type != null) {
                if (type instanceof AcmeRoleType) {
                    // role type already exists, remove it from the unecountered list
                    unencounteredRoleTypes.remove((AcmeRoleType)type);
                    unifiedRoleType = (AcmeRoleType)type;
                } else {
                    // some other type exists, remove it and prep to add the role type in its place
                    family.removeType(type);
                    unifiedVariants.remove(localVariants.remove(type));
                    if (type instanceof AcmeElementType) {
                        unifiedVariants.remove(localVariants.remove(((AcmeElementType)type).getPrototype()));
                    }
                    type = null;
                }
            }
            boolean fireEvent = false;
            if (unifiedRoleType == null) {
                fireEvent = true;
                try {
                    unifiedRoleType = (AcmeRoleType)getCachedUnifiedObject(roleType);
                    if (unifiedRoleType != null) {
                        family.addRoleType(unifiedRoleType);
                    } else {
                        unifiedRoleType = family.createRoleType(roleType.getName());
                    }
                    changed();
                } catch (AcmeIllegalNameException e) {} 
            }
            unifiedVariants.put(roleType, unifiedRoleType);
            localVariants.put(unifiedRoleType, roleType);
            unifiedVariants.put(roleType.getPrototype(), unifiedRoleType.getPrototype());
            localVariants.put(unifiedRoleType.getPrototype(), roleType.getPrototype());
            unifyRoleType(unifiedRoleType, roleType);
            if (fireEvent) {
                eventDispatcher.fireRoleTypeCreatedEvent(
                        new AcmeRoleTypeEvent(AcmeModelEventType.ADD_ROLE_TYPE, family, unifiedRoleType));
            }
        }

        // Component types follow the same pattern with one difference. A newly created type is
        // paired, unified and announced inside the creation branch. The pairing and unification
        // below then run again for created, cached and existing types alike.
        for (IAcmeComponentType componentType : sourceFamily.getComponentTypes()) {
            AcmeComponentType unifiedComponentType = null;
            IAcmeType type = family.getType(componentType.getName());
            if (type != null) {
                if (type instanceof AcmeComponentType) {
                    // comp type already exists, remove it from the unecountered list
                    unencounteredComponentTypes.remove(type);
                    unifiedComponentType = (AcmeComponentType)type;
                } else {
                    // some other type exists, remove it and prep to add the comp type in its place
                    family.removeType(type);
                    unifiedVariants.remove(localVariants.remove(type));
                    if (type instanceof AcmeElementType) {
                        unifiedVariants.remove(localVariants.remove(((AcmeElementType)type).getPrototype()));
                    }
                }
            }
            if (unifiedComponentType == null) {
                try {
                    // A component type taken from the cache is re-added to the family without a
                    // creation event and without the changed() call made in the create branch.
                    unifiedComponentType = (AcmeComponentType)getCachedUnifiedObject(componentType);
                    if (unifiedComponentType != null) {
                        family.addComponentType(unifiedComponentType);
                    } else {
                        unifiedComponentType = family.createComponentType(componentType.getName());
                        unifiedVariants.put(componentType, unifiedComponentType);
                        localVariants.put(unifiedComponentType, componentType);
                        unifiedVariants.put(componentType.getPrototype(), unifiedComponentType.getPrototype());
                        localVariants.put(unifiedComponentType.getPrototype(), componentType.getPrototype());
                        unifyComponentType(unifiedComponentType, componentType);
                        eventDispatcher.fireComponentTypeCreatedEvent(
                                new AcmeComponentTypeEvent(AcmeModelEventType.ADD_COMPONENT_TYPE, family, unifiedComponentType));
                        changed();
                    }
                    type = unifiedComponentType;
                } catch (AcmeIllegalNameException e) {}
            }
            // Runs for every component type that has a value. For an existing type this pairing is
            // the only one it gets in this pass.
            unifiedVariants.put(componentType, unifiedComponentType);
            localVariants.put(unifiedComponentType, componentType);
            unifiedVariants.put(componentType.getPrototype(), unifiedComponentType.getPrototype());
            localVariants.put(unifiedComponentType.getPrototype(), componentType.getPrototype());
            unifyComponentType(unifiedComponentType, componentType);
        }
        
        // Connector types split into two branches. Both cached and newly created types are
        // announced here, while existing ones are only re-paired and unified.
        for (IAcmeConnectorType connectorType : sourceFamily.getConnectorTypes()) {
            IAcmeType type = family.getType(connectorType.getName());
            AcmeConnectorType unifiedConnectorType = null;
            if (type != null) {
                if (type instanceof AcmeConnectorType) {
                    // connector type already exists, remove it from the unecountered list
                    unencounteredConnectorTypes.remove(type);
                    unifiedConnectorType = (AcmeConnectorType)type;
                } else {
                    // some other type exists, remove it and prep to add the connector type in its place
                    family.removeType(type);
                    unifiedVariants.remove(localVariants.remove(type));
                    if (type instanceof AcmeElementType) {
                        unifiedVariants.remove(localVariants.remove(((AcmeElementType)type).getPrototype()));
                    }
                }
            }

            if (unifiedConnectorType == null) {
                try{
                    unifiedConnectorType = (AcmeConnectorType)getCachedUnifiedObject(connectorType);
                    if (unifiedConnectorType != null) {
                        family.addConnectorType(unifiedConnectorType);
                    } else {
                        unifiedConnectorType = family.createConnectorType(connectorType.getName());
                    }
                    changed();
                } catch (AcmeIllegalNameException e){} 
                // Pairing comes first, so the unifyConnectorType call right below can resolve
                // supertype and prototype variants.
                unifiedVariants.put(connectorType, unifiedConnectorType);
                localVariants.put(unifiedConnectorType, connectorType);
                unifiedVariants.put(connectorType.getPrototype(), unifiedConnectorType.getPrototype());
                localVariants.put(unifiedConnectorType.getPrototype(), connectorType.getPrototype());
                unifyConnectorType(unifiedConnectorType, connectorType);
                eventDispatcher.fireConnectorTypeCreatedEvent(
                        new AcmeConnectorTypeEvent(AcmeModelEventType.ADD_CONNECTOR_TYPE, family, unifiedConnectorType));
            } else {            
                unifiedVariants.put(connectorType, unifiedConnectorType);
                localVariants.put(unifiedConnectorType, connectorType);
                unifiedVariants.put(connectorType.getPrototype(), unifiedConnectorType.getPrototype());
                localVariants.put(unifiedConnectorType.getPrototype(), connectorType.getPrototype());
                unifyConnectorType(unifiedConnectorType, connectorType);
            }
        }
        
        // Property types have no prototype, so only the type itself is paired. Its structure is
        // then copied from the source by unifyPropertyType.
        for (IAcmePropertyType propertyType : sourceFamily.getPropertyTypes()) {
            IAcmeType type = family.getType(propertyType.getName());
            if (type != null) {
                if (type instanceof AcmePropertyType) {
                    // property type already exists, remove it from the unecountered list
                    unencounteredPropertyTypes.remove(type);
                    // An existing property type is paired here. A new one is paired in the
                    // creation branch below.
                    unifiedVariants.put(propertyType, (AcmePropertyType)type);
                    localVariants.put((AcmePropertyType)type, propertyType);
                } else {
                    // some other type exists, remove it and prep to add the property type in its place
                    family.removeType(type);
                    unifiedVariants.remove(localVariants.remove(type));
                    type = null;
                }
            }
            boolean fireEvent = false;
            // type is null either because no type had the name or because a type of another kind
            // was just removed. Both cases lead to a new property type.
            if (type == null) {
                fireEvent = true;
                try {
                    AcmePropertyType newPropertyType = (AcmePropertyType)getCachedUnifiedObject(propertyType);
                    if (newPropertyType != null) {
                        family.addPropertyType(newPropertyType);
                    } else {
                        // Created with a null structure. unifyPropertyType below sets the
                        // structure from the source before the creation event fires.
                        newPropertyType = family.createPropertyType(propertyType.getName(), null);
                    }
                    unifiedVariants.put(propertyType, newPropertyType);
                    localVariants.put(newPropertyType, propertyType);
                    type = newPropertyType;
                    changed();
                } catch (AcmeIllegalNameException e) {}
            }
            // Copies the source's type structure onto the unified property type on every pass,
            // whether the type is new or existing.
            unifyPropertyType((AcmePropertyType)type, propertyType);
            if (fireEvent) {
                eventDispatcher.firePropertyTypeCreatedEvent(
                        new AcmePropertyTypeEvent(AcmeModelEventType.ADD_PROPERTY_TYPE, family, (AcmePropertyType)type));
            }
        }
        
        // Design analyses are matched by name and paired. Their analysis is copied from the source
        // by unifyDesignAnalysis.
        for (IAcmeDesignAnalysisDeclaration designAnalysisDec : sourceFamily.getDesignAnalyses()) {
            AcmeDesignAnalysisDeclaration dec = family.getDesignAnalysis(designAnalysisDec.getName());
            if (dec != null) {
                if (dec instanceof AcmeDesignAnalysisDeclaration) { // sanity check
                    unencounteredDesignAnalysisDeclarations.remove(dec);
                    unifiedVariants.put(designAnalysisDec, dec);
                    localVariants.put(dec, designAnalysisDec);
                }
            }
            // dec is null only when no analysis had the name. A cached declaration is re-added and
            // a new one is created otherwise, and both are announced at once.
            if (dec == null) {
                try {
                    AcmeDesignAnalysisDeclaration newDesignAnalysis = (AcmeDesignAnalysisDeclaration)getCachedUnifiedObject(designAnalysisDec);
                    if (newDesignAnalysis != null) {
                        family.addDesignAnalysisDeclaration(newDesignAnalysis);
                    } else {
                        newDesignAnalysis = family.createDesignAnalysisDeclaration(designAnalysisDec.getName());
                    }
                    dec = newDesignAnalysis;
                    unifiedVariants.put(designAnalysisDec, newDesignAnalysis);
                    localVariants.put(newDesignAnalysis, designAnalysisDec);
                    eventDispatcher.fireDesignAnalysisCreatedEvent(
                            new AcmeDesignAnalysisEvent(AcmeModelEventType.ADD_DESIGN_ANALYSIS, family, newDesignAnalysis));
                    changed();
                } catch (AcmeIllegalNameException e) {}
            }
            // Copies the source analysis into the matched or new declaration on every pass.
            unifyDesignAnalysis(dec, designAnalysisDec);
        }
        
        // Generic element types follow the same pattern as the other element types. Here the
        // pairing of an existing type and its prototype is written out in the else branch.
        for (IAcmeGenericElementType genericElementType : sourceFamily.getGenericElementTypes()) {
            IAcmeType type = family.getType(genericElementType.getName());
            if (type != null) {
                if (type instanceof AcmeGenericElementType) {
                    unencounteredGenericElementTypes.remove(type);
                } else {
                    family.removeType(type);
                    unifiedVariants.remove(localVariants.remove(type));
                    if (type instanceof AcmeElementType) {
                        unifiedVariants.remove(localVariants.remove(((AcmeElementType)type).getPrototype()));
                    }
                    type = null;
                }
            }
            if (type == null) {
                try {
                    AcmeGenericElementType newGenericElementType = (AcmeGenericElementType)getCachedUnifiedObject(genericElementType);
                    if (newGenericElementType != null) {
                        family.addGenericElementType(newGenericElementType);
                    } else {
                        newGenericElementType = family.createGenericElementType(genericElementType.getName());
                    }
                    unifiedVariants.put(genericElementType, newGenericElementType);
                    localVariants.put(newGenericElementType, genericElementType);
                    unifiedVariants.put(genericElementType.getPrototype(), newGenericElementType.getPrototype());
                    localVariants.put(newGenericElementType.getPrototype(), genericElementType.getPrototype());
                    type = newGenericElementType;
                    eventDispatcher.fireGenericElementTypeCreatedEvent(
                        new AcmeGenericElementTypeEvent(AcmeModelEventType.ADD_ELEMENT_TYPE, family, (AcmeGenericElementType)type));
                    changed();
                } catch (AcmeIllegalNameException e) {}
            } else {
                // already existed, put the map entries in place
                AcmeGenericElementType existingType = (AcmeGenericElementType)type;
                unifiedVariants.put(genericElementType, existingType);
                localVariants.put(existingType, genericElementType);
                unifiedVariants.put(genericElementType.getPrototype(), existingType.getPrototype());
                localVariants.put(existingType.getPrototype(), genericElementType.getPrototype());
            }
            // Supertypes and prototype content are unified for both new and existing generic
            // element types.
            unifyGenericElementType((AcmeGenericElementType)type, genericElementType);
        }
        
        
        // Removal loops for types the source no longer has. Each loop removes the type from the
        // family, caches it, drops its pairing, fires a deletion event and marks the pass changed.
        for (AcmeComponentType compType : unencounteredComponentTypes) {
            family.removeComponentType(compType);
            // The cache is filled before the pairing is dropped, because the source used as the
            // cache key is read from localVariants. After the next line that entry is gone.
            cacheRemovedUnifiedObject(localVariants.get(compType), compType);
            // Only the type's own pairing is dropped here. The entries pairing its prototype stay
            // in the maps.
            unifiedVariants.remove(localVariants.remove(compType));
            eventDispatcher.fireComponentTypeDeletedEvent(
                    new AcmeComponentTypeEvent(AcmeModelEventType.REMOVE_COMPONENT_TYPE, family, compType));
            changed();
        }
        
        for (AcmeConnectorType connectorType : unencounteredConnectorTypes) {
            family.removeConnectorType(connectorType);
            cacheRemovedUnifiedObject(localVariants.get(connectorType), connectorType);
            unifiedVariants.remove(localVariants.remove(connectorType));
            eventDispatcher.fireConnectorTypeDeletedEvent(
                    new AcmeConnectorTypeEvent(AcmeModelEventType.REMOVE_CONNECTOR_TYPE, family, connectorType));
            changed();
        }
        
        for (AcmePortType portType : unencounteredPortTypes) {
            family.removePortType(portType);
            cacheRemovedUnifiedObject(localVariants.get(portType), portType);
            unifiedVariants.remove(localVariants.remove(portType));
            eventDispatcher.firePortTypeDeletedEvent(
                    new AcmePortTypeEvent(AcmeModelEventType.REMOVE_PORT_TYPE, family, portType));
            changed();
        }
        
        for (AcmeRoleType roleType : unencounteredRoleTypes) {
            family.removeRoleType(roleType);
            cacheRemovedUnifiedObject(localVariants.get(roleType), roleType);
            unifiedVariants.remove(localVariants.remove(roleType));
            eventDispatcher.fireRoleTypeDeletedEvent(
                    new AcmeRoleTypeEvent(AcmeModelEventType.REMOVE_ROLE_TYPE, family, roleType));
            changed();
        }
        
        for (AcmeGenericElementType genericElementType : unencounteredGenericElementTypes) {
            family.removeGenericElementType(genericElementType);
            cacheRemovedUnifiedObject(localVariants.get(genericElementType), genericElementType);
            unifiedVariants.remove(localVariants.remove(genericElementType));
            eventDispatcher.fireGenericElementTypeDeletedEvent(
                    new AcmeGenericElementTypeEvent(AcmeModelEventType.REMOVE_ELEMENT_TYPE, family, genericElementType));
            changed();
        }
        
        for (AcmePropertyType acmePropertyType : unencounteredPropertyTypes) {
            family.removePropertyType(acmePropertyType);
            cacheRemovedUnifiedObject(localVariants.get(acmePropertyType), acmePropertyType);
            unifiedVariants.remove(localVariants.remove(acmePropertyType));
            eventDispatcher.firePropertyTypeDeletedEvent(
                    new AcmePropertyTypeEvent(AcmeModelEventType.REMOVE_PROPERTY_TYPE, family, acmePropertyType));
            changed();
        }

        for (AcmeDesignAnalysisDeclaration dec : unencounteredDesignAnalysisDeclarations) {
            family.removeDesignAnalysisDeclaration(dec);
            cacheRemovedUnifiedObject(localVariants.get(dec), dec);
            unifiedVariants.remove(localVariants.remove(dec));
            eventDispatcher.fireDesignAnalysisDeletedEvent(
                    new AcmeDesignAnalysisEvent(AcmeModelEventType.REMOVE_DESIGN_ANALYSIS, family, dec));
            changed();
        }

        // With true, as set by setLocalDataSource, the family announces a type-visibility change.
        // With false, it only revalidates its references.
        if (sendTypeNotifications) {
            family.typeVisChanged(new TypeVisibilityEvent(family, family));
        } else {
            family.revalidateReferences();
        }
    }

    // Brings the super types of the type in line with those of the source type, firing an event per change
    private void handleSuperTypes(AcmeElementType<?, ?> type, IAcmeElementType<?, ?> sourceType) {
        // Collects the type's current supertype names. Names also found in the source are struck
        // off, and those left over are removed afterwards.
        Set<String> unencounteredSuperTypes = new HashSet<String>();
        for (IAcmeElementTypeRef<?> ref : type.getSuperTypes()) {
            unencounteredSuperTypes.add(ref.getReferencedName());
        }
        
        // With current {A, B} and source {B, C}, C is added and A is removed. B is kept without an
        // event.
        for (IAcmeElementTypeRef<?> typeRef : sourceType.getSuperTypes()) {
            String ref = typeRef.getReferencedName();
            if (unencounteredSuperTypes.contains(ref)) {
                unencounteredSuperTypes.remove(ref);
            } else {
                // After adding, an event is fired only for component, connector, port and role
                // types. Other categories, such as generic element types, change silently. The
                // event casts the parent to a family.
                type.addSuperType(ref);
                // The switch has no default case, so for other categories the supertype change
                // still happens but no event is sent.
                switch (type.getCategory()) {
                case ACME_COMPONENT_TYPE:
                    eventDispatcher.fireComponentTypeSuperTypeAddedEvent(
                            new AcmeComponentTypeEvent(AcmeModelEventType.ASSIGN_TYPE, (IAcmeFamily)type.getParent(), (IAcmeComponentType)type)
                    );
                    break;
                case ACME_CONNECTOR_TYPE:
                    eventDispatcher.fireConnectorTypeSuperTypeAddedEvent(
                            new AcmeConnectorTypeEvent(AcmeModelEventType.ASSIGN_TYPE, (IAcmeFamily)type.getParent(), (IAcmeConnectorType)type)
                    );
                    break;
                case ACME_PORT_TYPE:
                    eventDispatcher.firePortTypeSuperTypeAddedEvent(
                            new AcmePortTypeEvent(AcmeModelEventType.ASSIGN_TYPE, (IAcmeFamily)type.getParent(), (IAcmePortType)type)
                    );
                    break;
                case ACME_ROLE_TYPE:
                    eventDispatcher.fireRoleTypeSuperTypeAddedEvent(
                            new AcmeRoleTypeEvent(AcmeModelEventType.ASSIGN_TYPE, (IAcmeFamily)type.getParent(), (IAcmeRoleType)type)
                    );
                    break;
                }
            }
        }
        
        // Supertypes the source no longer lists are removed, each with a matching removal event
        // for the four handled categories.
        for (String ref : unencounteredSuperTypes) {
            type.removeSuperType(ref);
            switch (type.getCategory()) {
            case ACME_COMPONENT_TYPE:
                eventDispatcher.fireComponentTypeSuperTypeRemovedEvent(
                        new AcmeComponentTypeEvent(AcmeModelEventType.REMOVE_TYPE, (IAcmeFamily)type.getParent(), (IAcmeComponentType)type)
                );
                break;
            case ACME_CONNECTOR_TYPE:
                eventDispatcher.fireConnectorTypeSuperTypeRemovedEvent(
                        new AcmeConnectorTypeEvent(AcmeModelEventType.REMOVE_TYPE, (IAcmeFamily)type.getParent(), (IAcmeConnectorType)type)
                );
                break;
            case ACME_PORT_TYPE:
                eventDispatcher.firePortTypeSuperTypeRemovedEvent(
                        new AcmePortTypeEvent(AcmeModelEventType.REMOVE_TYPE, (IAcmeFamily)type.getParent(), (IAcmePortType)type)
                );
                break;
            case ACME_ROLE_TYPE:
                eventDispatcher.fireRoleTypeSuperTypeRemovedEvent(
                        new AcmeRoleTypeEvent(AcmeModelEventType.REMOVE_TYPE, (IAcmeFamily)type.getParent(), (IAcmeRoleType)type)
                );
                break;
            }
        }
    }
    
    /**
     * Entry point for one component type. It uses the type's own pairing and fires a structure
     * event afterwards.
     */
    public void unifyComponentType(AcmeComponentType compType) {
        this.unifyComponentType(compType, this.getLocalVariant(compType));
        acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(compType));
    }
    
    private void unifyComponentType(AcmeComponentType compType, IAcmeComponentType sourceType) {
        // Supertypes are synced first, so the gatherSupertypePrototypes call in the next step sees
        // the updated list.
        this.handleSuperTypes(compType, sourceType);
        
        // Requires a non-null source type, since its prototype is read directly. The type's
        // prototype is unified against the source prototype and the prototypes of its satisfied
        // supertypes.
        unifyComponentWithSources(compType.getPrototype(), sourceType.getPrototype(), gatherSupertypePrototypes(compType));
    }
    
    /**
     * Unlike the component, port and role overloads, this one and the connector overload accept a
     * null source type and unify the prototype from inherited sources alone.
     */
    private void unifyGenericElementType(AcmeGenericElementType genericElementType, IAcmeGenericElementType sourceType) {
        this.handleSuperTypes(genericElementType, sourceType);

        // A generic prototype has no child collections to sync, so only the element-level work
        // runs: properties, design rules and representations.
        this.unifyElementInstanceWithSources(genericElementType.getPrototype(), 
                (sourceType != null ? sourceType.getPrototype() : null), gatherSupertypePrototypes(genericElementType));
    }
    
    public void unifyConnectorType(AcmeConnectorType connType) {
        this.unifyConnectorType(connType, this.getLocalVariant(connType));
        acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(connType));
    }
    
    public void unifyPortType(AcmePortType portType) {
        this.unifyPortType(portType, this.getLocalVariant(portType));
        acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(portType));
    }
    
    private void unifyConnectorType(AcmeConnectorType connType, IAcmeConnectorType sourceType) {
        this.handleSuperTypes(connType, sourceType);
        
        // With a null source type, the connector prototype's own roles are matched only against
        // inherited prototypes.
        unifyConnectorWithSources(connType.getPrototype(), (sourceType != null ? sourceType.getPrototype() : null), gatherSupertypePrototypes(connType));
    }
    
    private void unifyPortType(AcmePortType portType, IAcmePortType sourceType) {
        this.handleSuperTypes(portType, sourceType);
        
        unifyPortWithSources(portType.getPrototype(), sourceType.getPrototype(), gatherSupertypePrototypes(portType));
    }
    
    public void unifyRoleType(AcmeRoleType roleType) {
        this.unifyRoleType(roleType, this.getLocalVariant(roleType));
        acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(roleType));
    }
    
    private void unifyRoleType(AcmeRoleType roleType, IAcmeRoleType sourceType) {
        this.handleSuperTypes(roleType, sourceType);
        
        unifyRoleWithSources(roleType.getPrototype(), sourceType.getPrototype(), gatherSupertypePrototypes(roleType));
    }
    
    private void unifyPropertyType(AcmePropertyType propType, IAcmePropertyType sourceType) {
        // Copies the structure from the source every time. The unified property type keeps no
        // structure of its own.
        propType.setTypeStructure(sourceType.getTypeStructure());
    }
    
    
    /**
     * Unifies a representation's system and bindings. The inherited sources passed in are
     * same-named representations from prototypes. Bindings are matched by the pair of outer and
     * inner referenced names.
     */
    private void unifyRepresentationWithSources(AcmeRepresentation representation,
            IAcmeRepresentation sourceRepresentation, Set<IAcmeObject> sources) {

        // No inherited representations with this name arrive as null, which is treated as an empty
        // set.
        if (sources == null) sources = Collections.emptySet();
        // Only the systems of the inherited representations are relevant to unifying this
        // representation's system.
        Set<IAcmeObject> mySources = new LinkedHashSet<IAcmeObject>();
        for (Object source : sources) {
            if (source instanceof IAcmeRepresentation) {
                mySources.add(((IAcmeRepresentation)source).getSystem());
            }
        }
        // A null source representation passes a null system, and unifySystemWithSources stands in
        // an empty system for it.
        this.unifySystemWithSources(representation.getSystem(), 
                (sourceRepresentation != null ? sourceRepresentation.getSystem() : null), mySources);
        
        // Nested map from outer name to inner name to binding. For example, binding (c.p, q) is
        // stored under "c.p" then "q". Entries matched by the source are removed, and what is left
        // is deleted below.
        Map<String, Map<String, AcmeRepresentationBinding>> unencounteredBindings = new HashMap<String, Map<String, AcmeRepresentationBinding>>();
        for (AcmeRepresentationBinding binding : representation.getBindings()) {
            String outer = binding.getOuterReference().getReferencedName();
            String inner = binding.getInnerReference().getReferencedName();
            Map<String, AcmeRepresentationBinding> bindMap = unencounteredBindings.get(outer);
            if (bindMap == null) {
                unencounteredBindings.put(outer, bindMap = new HashMap<String, AcmeRepresentationBinding>());
            }
            bindMap.put(inner, binding);
        }
        
        // A null source representation is treated as having no bindings, so every binding not
        // already removed is deleted below.
        for (IAcmeRepresentationBinding binding : sourceRepresentation == null ? Collections.<IAcmeRepresentationBinding>emptySet() : sourceRepresentation.getBindings()) {
            String outer = binding.getOuterReference().getReferencedName();
            String inner = binding.getInnerReference().getReferencedName();
            
            Map<String, AcmeRepresentationBinding> bindMap = unencounteredBindings.get(outer);
            boolean create = false;
            // create is set when the outer name has no entry at all, or when the outer name exists
            // but the inner name does not.
            if (bindMap == null) {
                create = true;
            } else if (bindMap.containsKey(inner)) {
                // do nothing, they are the same
                bindMap.remove(inner);
                if (bindMap.size() == 0) {
                    unencounteredBindings.remove(outer);
                }
            } else {
                create = true;
            }
            
            if (create) {
                // New bindings are paired with their source. Bindings that already existed are
                // matched but their pairings are not refreshed here.
                AcmeRepresentationBinding newBinding = representation.createBinding(outer, inner);
                localVariants.put(newBinding, binding);
                unifiedVariants.put(binding, newBinding);
                eventDispatcher.fireBindingCreatedEvent(new AcmeBindingEvent(AcmeModelEventType.ADD_BINDING, newBinding, representation));
            }
        }
        
        // Leftover bindings are removed and their pairings dropped. They are not cached.
        for (String outer : unencounteredBindings.keySet()) {
            Map<String, AcmeRepresentationBinding> bindMap = unencounteredBindings.get(outer);
            for (String inner : bindMap.keySet()) {
                AcmeRepresentationBinding binding = bindMap.get(inner);
                representation.removeBinding(binding);
                unifiedVariants.remove(localVariants.remove(binding));
                eventDispatcher.fireBindingDeletedEvent(new AcmeBindingEvent(AcmeModelEventType.REMOVE_BINDING, binding, representation));
            }
        }
    }
    
    
    /**
     * Groups the named children of a scoped source by name, so that all sources for a child name
     * end up in one set. For example, two prototypes that each have a port "p" give {"p": [p1,
     * p2]}.
     */
    private void updateChildSourceNameMap(
            Map<String, Set<IAcmeObject>> map, Object source) {
        if (source instanceof IAcmeScopedObject) {
            // A name gets an entry, possibly an empty set, even when its child is not an
            // IAcmeObject.
            Map<String, Object> kids = ((IAcmeScopedObject)source).getNamedChildren();
            for (String key : kids.keySet()) {
                Set<IAcmeObject> childSources = map.get(key);
                if (childSources == null) {
                    map.put(key, childSources = new LinkedHashSet<IAcmeObject>());
                }
                Object kid = kids.get(key);
                if (kid instanceof IAcmeObject) {
                    childSources.add((IAcmeObject)kid);
                }
            }
            
        }
        
    }
    
    /**
     * Sets a property's inherited sources, nested properties, value and type. The local source
     * wins. Without a local value, the first inherited property with a value is used. Without a
     * local type, or with the default unspecified type, inherited types are used.
     */
    private void unifyPropertyWithSources(AcmeProperty property,
            IAcmeProperty sourceProperty, Set<IAcmeObject> sources) {
        // A property with no same-named inherited sources arrives with null.
        if (sources == null) {
            sources = Collections.emptySet();
        }
        // The inherited sources are recorded before the nested properties are unified against the
        // same set.
        property.setInheritedSources(sources);
        // Properties can bear properties of their own. These are unified with this property's
        // source and inherited properties.
        unifyPropertyBearerWithSources(property, sourceProperty, sources);
        
        IAcmePropertyValue sourceValue = null;
        IAcmeType sourceType = null;
        if (sourceProperty != null) {
            sourceValue = sourceProperty.getValue();
            sourceType = sourceProperty.getType();
        }
        // A local value is copied and marked as not inherited, whatever the inherited sources
        // hold.
        if (sourceValue != null) {
            property.setValue(sourceValue);
            property.setValueInherited(false);
        } else {
            // Sources are iterated in insertion order: instantiated-type prototypes come first,
            // then inherited sources. The first property with a non-null value wins.
            Iterator<IAcmeObject> sourceIterator = sources.iterator();
            boolean valueFound = false;
            while (sourceIterator.hasNext() && !valueFound) {
                Object source = sourceIterator.next();
                if (source instanceof IAcmeProperty) {
                    IAcmeProperty sourceProp = (IAcmeProperty) source;
                    if (sourceProp.getValue() != null) {
                        property.setValue(sourceProp.getValue());
                        property.setValueInherited(true);
                        valueFound = true;
                    }
                }
            }
            // When no source has a value, the current value is left as it is and is only marked as
            // not inherited.
            if (!valueFound) {
                property.setValueInherited(false);
            }
        }
        
        // The default unspecified type counts as no type, so an inherited type can replace it.
        if (sourceType != null && sourceType != DefaultAcmeModel.defaultUnspecifiedType()) {
            property.setPropertyType(sourceType);
            property.setTypeInherited(false);
        } else {
            boolean typeIsInherited = false;
            // The loop does not stop at the first match. Each inherited property with a non-null
            // type overwrites the previous one, so the last one in iteration order ends up set.
            for (Object source : sources) {
                if (source instanceof IAcmeProperty) {
                    IAcmeProperty otherProp = (IAcmeProperty)source;
                    IAcmeType otherTypeRef = otherProp.getType();
                    if (otherTypeRef != null) {
                        property.setPropertyType(otherTypeRef);
                        typeIsInherited = true;
                        sourceType = property.getType();
                        try {
                            IAcmeType type = sourceType;
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // Marked inherited only if some source supplied a type. Otherwise the property keeps
            // whatever type it had.
            property.setTypeInherited(typeIsInherited);
        }
    }

    /**
     * One event per matching interface, with a null third argument. Systems and generic elements
     * match none of the four and get no event.
     */
    private void fireDeclaredTypeAddedEvent(IAcmeElement element) {
        if (element instanceof IAcmeComponent) {
            eventDispatcher.fireComponentDeclaredTypeAddedEvent(
                    new AcmeComponentEvent(AcmeModelEventType.ASSIGN_DECLARED_TYPE, (IAcmeComponent)element, null));
        }
        if (element instanceof IAcmeConnector) {
            eventDispatcher.fireConnectorDeclaredTypeAddedEvent(
                    new AcmeConnectorEvent(AcmeModelEventType.ASSIGN_DECLARED_TYPE, (IAcmeConnector)element, null));
        }
        if (element instanceof IAcmePort) {
            eventDispatcher.firePortDeclaredTypeAddedEvent(
                    new AcmePortEvent(AcmeModelEventType.ASSIGN_DECLARED_TYPE, (IAcmePort)element, null));
        }
        if (element instanceof IAcmeRole) {
            eventDispatcher.fireRoleDeclaredTypeAddedEvent(
                    new AcmeRoleEvent(AcmeModelEventType.ASSIGN_DECLARED_TYPE, (IAcmeRole)element, null));
        }
    }
    
    /**
     * Mirror of fireDeclaredTypeAddedEvent for removals, with REMOVE_DECLARED_TYPE.
     */
    private void fireDeclaredTypeRemovedEvent(IAcmeElement element) {
        if (element instanceof IAcmeComponent) {
            eventDispatcher.fireComponentDeclaredTypeRemovedEvent(
                    new AcmeComponentEvent(AcmeModelEventType.REMOVE_DECLARED_TYPE, (IAcmeComponent)element, null));
        }
        if (element instanceof IAcmeConnector) {
            eventDispatcher.fireConnectorDeclaredTypeRemovedEvent(
                    new AcmeConnectorEvent(AcmeModelEventType.REMOVE_DECLARED_TYPE, (IAcmeConnector)element, null));
        }
        if (element instanceof IAcmePort) {
            eventDispatcher.firePortDeclaredTypeRemovedEvent(
                    new AcmePortEvent(AcmeModelEventType.REMOVE_DECLARED_TYPE, (IAcmePort)element, null));
        }
        if (element instanceof IAcmeRole) {
            eventDispatcher.fireRoleDeclaredTypeRemovedEvent(
                    new AcmeRoleEvent(AcmeModelEventType.REMOVE_DECLARED_TYPE, (IAcmeRole)element, null));
        }
    }
    
    /**
     * Same pattern for instantiated types, with ASSIGN_INSTANTIATED_TYPE.
     */
    private void fireInstantiatedTypeAddedEvent(IAcmeElement element) {
        if (element instanceof IAcmeComponent) {
            eventDispatcher.fireComponentInstantiatedTypeAddedEvent(
                    new AcmeComponentEvent(AcmeModelEventType.ASSIGN_INSTANTIATED_TYPE, (IAcmeComponent)element, null));
        }
        if (element instanceof IAcmeConnector) {
            eventDispatcher.fireConnectorInstantiatedTypeAddedEvent(
                    new AcmeConnectorEvent(AcmeModelEventType.ASSIGN_INSTANTIATED_TYPE, (IAcmeConnector)element, null));
        }
        if (element instanceof IAcmePort) {
            eventDispatcher.firePortInstantiatedTypeAddedEvent(
                    new AcmePortEvent(AcmeModelEventType.ASSIGN_INSTANTIATED_TYPE, (IAcmePort)element, null));
        }
        if (element instanceof IAcmeRole) {
            eventDispatcher.fireRoleInstantiatedTypeAddedEvent(
                    new AcmeRoleEvent(AcmeModelEventType.ASSIGN_INSTANTIATED_TYPE, (IAcmeRole)element, null));
        }
    }
    
    /**
     * Same pattern for removal of instantiated types.
     */
    private void fireInstantiatedTypeRemovedEvent(IAcmeElement element) {
        if (element instanceof IAcmeComponent) {
            eventDispatcher.fireComponentInstantiatedTypeRemovedEvent(
                    new AcmeComponentEvent(AcmeModelEventType.REMOVE_INSTANTIATED_TYPE, (IAcmeComponent)element, null));
        }
        if (element instanceof IAcmeConnector) {
            eventDispatcher.fireConnectorInstantiatedTypeRemovedEvent(
                    new AcmeConnectorEvent(AcmeModelEventType.REMOVE_INSTANTIATED_TYPE, (IAcmeConnector)element, null));
        }
        if (element instanceof IAcmePort) {
            eventDispatcher.firePortInstantiatedTypeRemovedEvent(
                    new AcmePortEvent(AcmeModelEventType.REMOVE_INSTANTIATED_TYPE, (IAcmePort)element, null));
        }
        if (element instanceof IAcmeRole) {
            eventDispatcher.fireRoleInstantiatedTypeRemovedEvent(
                    new AcmeRoleEvent(AcmeModelEventType.REMOVE_INSTANTIATED_TYPE, (IAcmeRole)element, null));
        }
    }
    
    /**
     * Syncs declared and instantiated type names with the local source and the inherited sources.
     * Names found in either are kept or added and then put in encounter order. Names found in
     * neither are removed. Fires one event per added or removed type.
     */
    protected void assignElementInstanceTypes (AcmeElementInstance<?,?> instance, IAcmeElementInstance<?,?> sourceInstance, Set<IAcmeObject> sources) {
        // A null source set is replaced by an empty one. Callers such as the port and role
        // routines rely on this, because they call this method before doing their own null
        // replacement.
        if (sources == null) sources = new HashSet<IAcmeObject>();

        // The insertion-ordered sets record the final order: local source refs first, then each
        // inherited source's refs in turn. Duplicates keep their first position.
        Set<IAcmeElementTypeRef<?>> declaredTypes = new LinkedHashSet<IAcmeElementTypeRef<?>>();
        Set<IAcmeElementTypeRef<?>> instantiatedTypes = new LinkedHashSet<IAcmeElementTypeRef<?>>();
        
        // Current names. Each one found in a source is struck off, and what remains is removed
        // below.
        Set<String> unencounteredInstantiatedTypes = new HashSet<String>();
        Set<String> unencounteredDeclaredTypes = new HashSet<String>();
        
        for (IAcmeElementTypeRef<?> ref : instance.getInstantiatedTypes()) {
            unencounteredInstantiatedTypes.add(ref.getReferencedName());
        }
        for (IAcmeElementTypeRef<?> ref : instance.getDeclaredTypes()) {
            unencounteredDeclaredTypes.add(ref.getReferencedName());
        }
        
        boolean declaredTypesChanged = false;
        // A null source instance skips this block. Types then come only from inherited sources.
        if (sourceInstance != null) {
            for (IAcmeElementTypeRef<?> ref : sourceInstance.getInstantiatedTypes()) {
                // An existing ref is reused so that its identity is kept. Only missing names
                // create a ref and fire an event.
                if (instance.instantiatesType(ref.getReferencedName())) {
                    instantiatedTypes.add(instance.getInstantiatedTypeRef(ref.getReferencedName()));
                    unencounteredInstantiatedTypes.remove(ref.getReferencedName());
                } else {
                    instantiatedTypes.add(instance.addInstantiatedType(ref.getReferencedName()));
                    this.fireInstantiatedTypeAddedEvent(instance);
                }
            }
            for (IAcmeElementTypeRef<?> ref : sourceInstance.getDeclaredTypes()) {
                if (instance.declaresType(ref.getReferencedName())) {
                    declaredTypes.add(instance.getDeclaredTypeRef(ref.getReferencedName()));
                    unencounteredDeclaredTypes.remove(ref.getReferencedName());
                } else {
                    declaredTypes.add(instance.addDeclaredType(ref.getReferencedName()));
                    fireDeclaredTypeAddedEvent(instance);
                    // Tracks declared-type changes, because those can change which types are
                    // visible inside a system.
                    declaredTypesChanged |= true;
                }
            }
        }
        
        // Inherited element instances add their types in the same way. Anything that is not an
        // element instance is skipped.
        for (IAcmeObject source : sources) {
            if (source instanceof IAcmeElementInstance<?,?>) {
                IAcmeElementInstance<?,?> src = (IAcmeElementInstance<?,?>)source;
                for (IAcmeElementTypeRef<?> ref : src.getInstantiatedTypes()) {
                    if (instance.instantiatesType(ref.getReferencedName())) {
                        instantiatedTypes.add(instance.getInstantiatedTypeRef(ref.getReferencedName()));
                        unencounteredInstantiatedTypes.remove(ref.getReferencedName());
                    } else {
                        instantiatedTypes.add(instance.addInstantiatedType(ref.getReferencedName()));
                        this.fireInstantiatedTypeAddedEvent(instance);
                    }
                }
                for (IAcmeElementTypeRef<?> ref : src.getDeclaredTypes()) {
                    if (instance.declaresType(ref.getReferencedName())) {
                        declaredTypes.add(instance.getDeclaredTypeRef(ref.getReferencedName()));
                        unencounteredDeclaredTypes.remove(ref.getReferencedName());
                    } else {
                        declaredTypes.add(instance.addDeclaredType(ref.getReferencedName()));
                        fireDeclaredTypeAddedEvent(instance);
                        declaredTypesChanged |= true;
                    }
                }
            }
        }

        // The order is applied before removals, and only to the refs kept or added. Removed names
        // never appear in these ordered sets.
        instance.reorderDeclaredTypes(declaredTypes);
        instance.reorderInstantiatedTypes(instantiatedTypes);

        for (String ref : unencounteredDeclaredTypes) {
            instance.removeDeclaredType(ref);
            fireDeclaredTypeRemovedEvent(instance);
            declaredTypesChanged |= true;
        }
        for (String ref : unencounteredInstantiatedTypes) {
            instance.removeInstantiatedType(ref);
            fireInstantiatedTypeRemovedEvent(instance);
        }
        
        // Refs added by name are resolved against the now current types.
        instance.revalidateReferences();

        // A declared-type change on a system fires one type-visibility event with a null type,
        // however many types changed.
        if (declaredTypesChanged && instance instanceof IAcmeSystem) {
            this.eventDispatcher.fireTypeVisibilityChangedEvent(new TypeVisibilityEvent((IAcmeElement)instance, (IAcmeType)null));
        }
    }

    
    /**
     * Syncs the properties of a bearer. Properties named by the local source are paired with it,
     * and properties from inherited sources are created but not paired. Each property is then
     * unified, those named by neither are removed, and new ones are announced after their values
     * are set.
     */
    protected void unifyPropertyBearerWithSources (AcmePropertyBearer bearer, IAcmePropertyBearer prototype, Set<IAcmeObject> sources) {
        // Records the property names accounted for by the local or inherited sources. Any bearer
        // property whose name is missing is deleted.
        Map<String, Object> accountedForChildren = new HashMap<String, Object>();
        
        // New properties are announced only after unifyPropertyWithSources has given them a value
        // and type.
        Set<AcmeProperty> propsToAnnounceCreation = new HashSet<AcmeProperty>();
        // A null prototype means no local source. Properties then come only from inherited
        // sources.
        if (prototype != null) {
            for (IAcmeProperty sourceProp : prototype.getProperties()) {
                AcmeProperty prop = bearer.getProperty(sourceProp.getName());
                // The cache first, so a property that was removed earlier comes back as the same
                // instance.
                if (prop == null) {
                    prop = (AcmeProperty)getCachedUnifiedObject(sourceProp);
                    if (prop != null) {
                        bearer.addProperty(prop);
                    } else {
                        prop = bearer.createProperty(sourceProp.getName());
                    }
                    propsToAnnounceCreation.add(prop);
                    changed();
                }
                // Pairing happens for properties from the local source only. Inherited-only
                // properties have no local variant.
                localVariants.put(prop, sourceProp);
                unifiedVariants.put(sourceProp, prop);
                accountedForChildren.put(sourceProp.getName(), sourceProp);
            }
        }
        
        // Per-name groups of inherited child objects. The group for a property's name becomes that
        // property's inherited sources.
        Map<String, Set<IAcmeObject>> childSourcesByName = new HashMap<String, Set<IAcmeObject>>();
        // Null entries in the source set are skipped.
        for (Object source : sources) {
            if (source != null) {
                updateChildSourceNameMap(childSourcesByName, source);
                if (source instanceof IAcmePropertyBearer) {
                    for (IAcmeProperty protoProperty : ((IAcmePropertyBearer)source).getProperties()) {
                        AcmeProperty property = bearer.getProperty(protoProperty.getName());
                        if (property == null) {
                            property = (AcmeProperty)getCachedUnifiedObject(protoProperty);
                            if (property != null) {
                                bearer.addProperty(property);
                            } else {
                                property = bearer.createProperty(protoProperty.getName());
                            }
                            propsToAnnounceCreation.add(property);
                            changed();
                        }
                        // Inherited properties are recorded under their own name, so they are not
                        // removed below.
                        accountedForChildren.put(property.getName(), property);
                    }
                }
            }
        }
        
        List<AcmeProperty> propsToRemove = new ArrayList<AcmeProperty>(2);
        
        // Every current property is unified, including ones about to be removed.
        for (AcmeProperty prop : bearer.getProperties()) {
            // The local source for each property is looked up by name on the prototype. A missing
            // group of inherited sources is null, which unifyPropertyWithSources treats as empty.
            unifyPropertyWithSources(prop, prototype != null ? prototype.getProperty(prop.getName()) : null, childSourcesByName.get(prop.getName()));
            if (!accountedForChildren.containsKey(prop.getName())) {
                propsToRemove.add(prop);
            }
            // Creation events fire after unification, so listeners see the property's value and
            // type.
            if (propsToAnnounceCreation.contains(prop)) {
                eventDispatcher.firePropertyCreatedEvent(
                        new AcmePropertyEvent(AcmeModelEventType.ADD_PROPERTY, bearer, prop));
            }
        }
        // Removal runs after the iteration over bearer.getProperties(), so the collection being
        // iterated is not changed mid-loop.
        for (AcmeProperty property : propsToRemove) {
            // Cached before the pairing is dropped, because the source key comes from
            // localVariants.
            cacheRemovedUnifiedObject(localVariants.get(property), property);
            bearer.removeProperty(property);
            unifiedVariants.remove(localVariants.remove(property));
            eventDispatcher.firePropertyDeletedEvent(
                    new AcmePropertyEvent(AcmeModelEventType.REMOVE_PROPERTY, bearer, property));
            changed();
        }

        // Fired on every call, whether or not anything changed.
        eventDispatcher.fireStructureChangedEvent(new AcmeStructureEvent(bearer));
    }
    
    
    /**
     * Syncs the design rules of an instance. Rules from the local source are matched by name, have
     * their type and expression copied, and are paired. Rules from inherited sources are used only
     * for names the local source does not define. Each rule records which inherited sources
     * supplied it, and rules found nowhere are removed.
     */
    private void unifyDesignRulesFromSources(AcmeElementInstance<?, ?> instance,
            IAcmeElementInstance<?, ?> sourceInstance, Set<IAcmeObject> sources) {
        // Snapshot of the current rules. Each rule matched by name is struck off, and the rest are
        // deleted at the end.
        Set<AcmeDesignRule> unencounteredDesignRules = new HashSet<AcmeDesignRule>(instance.getDesignRules());
        
        if (sourceInstance != null) {
            Set<? extends IAcmeDesignRule> sourceRules = sourceInstance.getDesignRules();
            for (IAcmeDesignRule sourceRule : sourceRules) {
                AcmeDesignRule rule = instance.getDesignRule(sourceRule.getName());
                // Removing a null rule from the set is harmless. The rule is then created just
                // below.
                unencounteredDesignRules.remove(rule);
                // A new rule is paired, its content is copied and it is announced at once.
                if (rule == null) {
                    try {
                        rule = instance.createDesignRule(sourceRule.getName());
                        unifiedVariants.put(sourceRule, rule);
                        localVariants.put(rule, sourceRule);
                        rule.setDesignRuleType(sourceRule.getDesignRuleType());
                        rule.setDesignRuleExpression(sourceRule.getDesignRuleExpression());
                        eventDispatcher.fireDesignRuleCreatedEvent(new AcmeDesignRuleEvent(AcmeModelEventType.ADD_ARMANI_RULE, instance, rule));
                        changed();
                    } catch (AcmeIllegalNameException e) {
                    }
                } else {
                    // An existing rule has its type and expression overwritten from the source on
                    // every pass.
                    rule.setDesignRuleType(sourceRule.getDesignRuleType());
                    rule.setDesignRuleExpression(sourceRule.getDesignRuleExpression());
                }
                // Pairs new and existing rules alike. For a new rule this repeats the pairing made
                // inside the try block.
                unifiedVariants.put(sourceRule, rule);
                localVariants.put(rule, sourceRule);
            }
        }
        // Maps each rule to the inherited sources that define it. Rules with no inherited source
        // end up with an empty set.
        Map<AcmeDesignRule, Set<IAcmeObject>> designRuleSourceMap = new HashMap<AcmeDesignRule, Set<IAcmeObject>>();
        // Rules created from inherited sources are announced only after their inherited sources
        // are set below.
        List<AcmeDesignRule> ruleCreationAnnouncements = new LinkedList<AcmeDesignRule>();
        for (AcmeDesignRule rule : instance.getDesignRules()) {
            designRuleSourceMap.put(rule, new LinkedHashSet<IAcmeObject>());    
        }
        // source happens to be the prototype of, for example, components
        for (IAcmeObject source : sources) {
            if (source instanceof IAcmeElementInstance) {
                for (IAcmeDesignRule sourceRule : ((IAcmeElementInstance<?,?>)source).getDesignRules()) {
                    // first check to see if source rule has already been handled by a source in the direct inheritance chain 
                    if ((sourceInstance == null || sourceInstance.getDesignRule(sourceRule.getName()) == null)) {
                        // Reached only when the local source has no rule with this name. A locally
                        // defined rule is never overwritten by an inherited one.
                        AcmeDesignRule rule = instance.getDesignRule(sourceRule.getName());
                        unencounteredDesignRules.remove(rule);
                        if (rule == null) {
                            try {
                                rule = instance.createDesignRule(sourceRule.getName());
                                gatherSources(instance);
                                rule.setDesignRuleType(sourceRule.getDesignRuleType());
                                rule.setDesignRuleExpression(sourceRule.getDesignRuleExpression());
                                ruleCreationAnnouncements.add(rule);
                                designRuleSourceMap.put(rule, new HashSet<IAcmeObject>());
                                changed();
                            } catch (AcmeIllegalNameException aine) {
                                aine.printStackTrace();
                                rule = instance.getDesignRule(sourceRule.getName());
                            }
                        }
                        // Each inherited source with this name overwrites the type and expression,
                        // so the last such source in iteration order ends up set.
                        rule.setDesignRuleType(sourceRule.getDesignRuleType());
                        rule.setDesignRuleExpression(sourceRule.getDesignRuleExpression());
                        // Each inherited source defining the rule is added to its set, and the set
                        // is passed to setInheritedSources below.
                        Set<IAcmeObject> inheritedSourceSet = designRuleSourceMap.get(rule);
                        if (inheritedSourceSet == null) {
                            designRuleSourceMap.put(rule, inheritedSourceSet = new HashSet<IAcmeObject>());
                        }
                        inheritedSourceSet.add(source);
                    }
                }
            }
        }

        // maintain the map and set the inherited sources appropriately
        for (AcmeDesignRule rule : instance.getDesignRules()) {
            // Every rule present on the instance gets its inherited sources set, possibly to an
            // empty set.
            if (designRuleSourceMap.containsKey(rule)) {
                rule.setInheritedSources(designRuleSourceMap.get(rule));
            } else {
                rule.setInheritedSources(Collections.<IAcmeObject> emptySet());
            }
        }

        // Announcements come after the rules' inherited sources are set.
        for (AcmeDesignRule rule : ruleCreationAnnouncements) {
            eventDispatcher.fireDesignRuleCreatedEvent(new AcmeDesignRuleEvent(AcmeModelEventType.ADD_ARMANI_RULE, instance, rule));
        }
        // Rules named by neither the local source nor any inherited source are removed and their
        // pairings dropped. They are not cached.
        for (AcmeDesignRule rule : unencounteredDesignRules) {
            instance.removeDesignRule(rule);
            unifiedVariants.remove(localVariants.remove(rule));
            eventDispatcher.fireDesignRuleDeletedEvent(new AcmeDesignRuleEvent(AcmeModelEventType.REMOVE_ARMANI_RULE, instance, rule));
            changed();
        }
    }

    /**
     * Unifies what every element instance shares: properties, then design rules, then
     * representations. Representations from the local source are paired, together with their
     * systems. Ones from inherited sources are created unpaired. Each representation that is kept
     * is unified, and the rest are removed.
     */
    private void unifyElementInstanceWithSources (AcmeElementInstance<?,?> instance, IAcmeElementInstance<?,?> sourceInstance, Set<IAcmeObject> sources) {
        // Properties go first, so later steps see the bearer's final property set.
        this.unifyPropertyBearerWithSources(instance, sourceInstance, sources);
        Map<String, Object> accountedForChildren = new HashMap<String, Object>();
        // Design rules use the same sources, including the prototypes of instantiated types that
        // callers put at the front.
        unifyDesignRulesFromSources(instance, sourceInstance, sources);
        
        // A null source instance skips local representations. They then come only from inherited
        // sources.
        if (sourceInstance != null) {
            for (IAcmeRepresentation rep : sourceInstance.getRepresentations()) {
                AcmeRepresentation newRep = instance.getRepresentation(rep.getName());
                boolean fireEvent = false;
                // A cached representation is re-added, otherwise one is created. Either way the
                // creation event fires after pairing.
                if (newRep == null) {
                    fireEvent = true;
                    try {
                        newRep = (AcmeRepresentation)getCachedUnifiedObject(rep);
                        if (newRep != null) {
                            instance.addRepresentation(newRep);
                        } else {
                            newRep = instance.createRepresentation(rep.getName());
                        }
                        changed();
                    } catch (AcmeIllegalNameException e) {}
                }
                // The representation and its system are both paired, so the system can later be
                // found through getLocalVariant.
                localVariants.put(newRep, rep);
                unifiedVariants.put(rep, newRep);
                localVariants.put(newRep.getSystem(), rep.getSystem());
                unifiedVariants.put(rep.getSystem(), newRep.getSystem());
                accountedForChildren.put(rep.getName(), rep);
                if (fireEvent) {
                    eventDispatcher.fireRepresentationCreatedEvent(new AcmeRepresentationEvent(AcmeModelEventType.ADD_REPRESENTATION, instance, newRep));
                }
            }
        }
        
        // Groups of inherited children by name. A representation's group becomes its inherited
        // sources.
        Map<String, Set<IAcmeObject>> childSourcesByName = new HashMap<String, Set<IAcmeObject>>();
        
        for (Object source : sources) {
            if (source != null) {
                // A local source must not appear among the inherited sources. If it did, its
                // children would be counted twice.
                assert source != sourceInstance : "A local source instance was inserted into the gatherd unified source set.";
                // Every inherited source contributes its named children to the groups, whether or
                // not it is a property bearer.
                updateChildSourceNameMap(childSourcesByName, source);
                if (source instanceof IAcmePropertyBearer) {
                    for (IAcmeProperty protoProperty : ((IAcmePropertyBearer)source).getProperties()) {
                        AcmeProperty property = instance.getProperty(protoProperty.getName());
                        if (property == null) {
                            property = (AcmeProperty)getCachedUnifiedObject(protoProperty);
                            if (property != null) {
                                instance.addProperty(property);
                            } else {
                                property = instance.createProperty(protoProperty.getName());
                            }
                        }
                        accountedForChildren.put(property.getName(), property);
                    }
                }
                // Inherited representations are created if missing, but they are not paired or
                // cached here.
                if (source instanceof IAcmeRepresentationBearer) {
                    for (IAcmeRepresentation protoRep : ((IAcmeElementInstance<?,?>)source).getRepresentations()) {
                        AcmeRepresentation representation = instance.getRepresentation(protoRep.getName());
                        if (representation == null) {
                            try {
                                representation = instance.createRepresentation(protoRep.getName());
                            } catch (AcmeIllegalNameException e) {
                            }
                        }
                        accountedForChildren.put(representation.getName(), representation);
                    }
                }
            }
        }
        
        // Removal is collected first, so the representation collection is not changed while it is
        // being iterated.
        List<AcmeRepresentation> repsToRemove = new ArrayList<AcmeRepresentation>(2);
        // Kept representations are unified with the same-named local representation, if any, and
        // the inherited group for that name.
        for (AcmeRepresentation rep : instance.getRepresentations()) {
            if (!accountedForChildren.containsKey(rep.getName())) {
                repsToRemove.add(rep);
            } else {
                // sourceInstance.getRepresentation may return null for a representation that
                // exists only through inheritance.
                this.unifyRepresentationWithSources(rep, sourceInstance == null ? null : sourceInstance.getRepresentation(rep.getName()), childSourcesByName.get(rep.getName()));
            }
        }
        // Removed by name. Only representations that had a pairing are cached, and only then are
        // their map entries dropped.
        for (AcmeRepresentation rep : repsToRemove) {
            instance.removeRepresentation(rep.getName());
            IAcmeRepresentation lv = (IAcmeRepresentation) localVariants.get(rep);
            if (lv != null) {
                unifiedVariants.remove(localVariants.remove(rep));
                cacheRemovedUnifiedObject(lv, rep);
            }
            eventDispatcher.fireRepresentationDeletedEvent(new AcmeRepresentationEvent(AcmeModelEventType.REMOVE_REPRESENTATION, instance, rep));
            changed();
        }
    }

    /**
     * Besides the element-level work, this brings connectors, components and attachments into line
     * with the source system and with the prototypes of the system's satisfied instantiated types.
     * Prototypes of instantiated types are put ahead of the passed sources, so their children are
     * found first. A null sourceSystem (the system of an inherited representation) stands for an
     * empty one.
     */
    protected void unifySystemWithSources(AcmeSystem system,
            IAcmeSystem sourceSystem, Set<IAcmeObject> sources) {
        // A null source, such as the system of an inherited-only representation, is replaced by a
        // fresh empty system. Its loops then find no local children, so only inherited ones
        // survive.
        if (sourceSystem == null) sourceSystem = new AcmeSystem(acmeModel, system.getName());
        // Types are assigned first, because the instantiated types found here decide which
        // prototypes join the sources on the next lines.
        assignElementInstanceTypes(system, sourceSystem, sources);
        
        // Insertion order puts prototypes of satisfied instantiated types ahead of the passed
        // sources, and the set drops duplicates.
        Set<IAcmeObject> mySources = new LinkedHashSet<IAcmeObject>();
        for (IAcmeElementTypeRef<?> ref : system.getInstantiatedTypes()) {
            // to catch system ref types -- this really should be in the ref itself
            if (ref.isSatisfied()) {
                // The type's prototype is used as an inherited source for the whole system.
                mySources.add((IAcmeObject)ref.getElementType().getPrototype());
            }
        }
        mySources.addAll(sources);
        
        // The element-level work uses the extended source set, so the type prototypes' properties,
        // rules and representations are merged too.
        this.unifyElementInstanceWithSources(system, sourceSystem, mySources);
        
        // Names of connectors and components that should exist. Anything else in the system is
        // removed below.
        Map<String, Object> accountedForChildren = new HashMap<String, Object>();
        
        // Local connectors are matched by name, reused from the cache or created, and then paired
        // with their source.
        for (IAcmeConnector conn : sourceSystem.getConnectors()) {
            AcmeConnector connector = system.getConnector(conn.getName());
            if (connector == null) {
                try {
                    // The cache keeps the identity of a connector removed in an earlier pass. Its
                    // creation event still fires, as it does for a new one.
                    connector = (AcmeConnector)getCachedUnifiedObject(conn);
                    if (connector != null) {
                        system.addConnector(connector);
                    } else {
                        connector = system.createConnector(conn.getName());
                    }
                    eventDispatcher.fireConnectorCreatedEvent(new AcmeConnectorEvent(AcmeModelEventType.ADD_CONNECTOR, connector, system));
                    changed();
                } catch (AcmeIllegalNameException e) {
                }
            }
            // Pairs the unified connector with its source. This happens on each pass for existing
            // connectors as well.
            localVariants.put(connector, conn);
            unifiedVariants.put(conn, connector);

            accountedForChildren.put(conn.getName(), conn);
        }
        // Components are handled the same way as connectors, including pairing and an event for
        // cached or created ones.
        for (IAcmeComponent comp : sourceSystem.getComponents()) {
            AcmeComponent component = system.getComponent(comp.getName());
            if (component == null) {
                try {
                    component = (AcmeComponent)getCachedUnifiedObject(comp);
                    if (component != null) {
                        system.addComponent(component);
                    } else {
                        component = system.createComponent(comp.getName());
                    }
                    eventDispatcher.fireComponentCreatedEvent(new AcmeComponentEvent(AcmeModelEventType.ADD_COMPONENT, component, system));
                    changed();
                } catch (AcmeIllegalNameException e) {
                }
            }
            localVariants.put(component, comp);
            unifiedVariants.put(comp, component);
            accountedForChildren.put(comp.getName(), comp);
        }
        
        
        // Groups children of all sources by name, including the instantiated-type prototypes. A
        // child's group becomes its inherited sources.
        Map<String, Set<IAcmeObject>> childSourcesByName = new HashMap<String, Set<IAcmeObject>>();
        // Only systems contribute connectors and components. Any scoped source still contributes
        // named children to the groups.
        for (IAcmeObject source : mySources) {
            updateChildSourceNameMap(childSourcesByName, source);
            if (source instanceof IAcmeSystem) {
                for (IAcmeConnector protoConnector : ((IAcmeSystem)source).getConnectors()) {
                    AcmeConnector connector = system.getConnector(protoConnector.getName());
                    // An inherited connector that is missing is created or reused and paired with
                    // the prototype connector. A reused one gets no creation event, unlike the
                    // local loop.
                    if (connector == null) {
                        try {
                            connector = (AcmeConnector)getCachedUnifiedObject(protoConnector);
                            if (connector != null) {
                                system.addConnector(connector);
                            } else {
                                connector = system.createConnector(protoConnector.getName());
                                eventDispatcher.fireConnectorCreatedEvent(new AcmeConnectorEvent(AcmeModelEventType.ADD_CONNECTOR, connector, system));
                            }
                            changed();
                            // Pairs an inherited connector only when it was just added. An
                            // existing one keeps whatever pairing it already had.
                            localVariants.put(connector, protoConnector);
                            unifiedVariants.put(protoConnector, connector);
                        } catch (AcmeIllegalNameException e) {
                        }
                    }
                    accountedForChildren.put(connector.getName(), connector);
                }
                // Inherited components are created or reused, paired with the prototype component
                // and announced whether new or cached.
                for (IAcmeComponent protoComponent : ((IAcmeSystem)source).getComponents()) {
                    AcmeComponent component = system.getComponent(protoComponent.getName());
                    if (component == null) {
                        try {
                            component = (AcmeComponent)getCachedUnifiedObject(protoComponent);
                            if (component != null) {
                                system.addComponent(component);
                            } else {
                                component = system.createComponent(protoComponent.getName());
                            }
                            // Like connectors, inherited components are paired only when they were
                            // just added.
                            localVariants.put(component, protoComponent);
                            unifiedVariants.put(protoComponent, component);
                            eventDispatcher.fireComponentCreatedEvent(new AcmeComponentEvent(AcmeModelEventType.ADD_COMPONENT, component, system));
                            changed();
                        } catch (AcmeIllegalNameException e) {
                        }
                    }
                    accountedForChildren.put(component.getName(), component);
                }
            }
        }
        
        // Removal lists are filled while iterating and processed afterwards, so the system's
        // collections are not changed during iteration.
        List<AcmeConnector> connectorsToRemove = new ArrayList<AcmeConnector>(2);
        List<AcmeComponent> componentsToRemove = new ArrayList<AcmeComponent>(2);
        // Kept connectors are unified with the same-named local connector, which may be null, and
        // their inherited group.
        for (AcmeConnector connector : system.getConnectors()) {
            if (accountedForChildren.containsKey(connector.getName())) {
                // sourceSystem.getConnector returns null for connectors that exist only through
                // inheritance. Their roles then come from inherited sources alone.
                unifyConnectorWithSources(connector, sourceSystem.getConnector(connector.getName()), childSourcesByName.get(connector.getName()));
            } else {
                connectorsToRemove.add(connector);
            }
        }
        
        // Components are handled the same way, using the same-named local component and their
        // group.
        for (AcmeComponent component : system.getComponents()) {
            if (accountedForChildren.containsKey(component.getName())) {
                unifyComponentWithSources(component, sourceSystem.getComponent(component.getName()),childSourcesByName.get(component.getName()));
            } else {
                componentsToRemove.add(component);
            }
        }
        
        // Each connector is removed by name, then cached under its source before the pairing is
        // dropped.
        for (AcmeConnector conn : connectorsToRemove) {
            for (IAcmeRole role : conn.getRoles()) {
                for (AcmeAttachment att : system.getAttachments(role)) {
                    this.getLocalVariant(att);
                }
            }
            system.removeConnector(conn.getName());
            // The cache key comes from localVariants, which still holds the entry because the
            // pairing is dropped on the next line.
            cacheRemovedUnifiedObject(localVariants.get(conn), conn);
            unifiedVariants.remove(localVariants.remove(conn));
            eventDispatcher.fireConnectorDeletedEvent(new AcmeConnectorEvent(AcmeModelEventType.REMOVE_CONNECTOR, conn, system));
            changed();
        }
        
        for (AcmeComponent comp : componentsToRemove) {
            system.removeComponent(comp.getName());
            cacheRemovedUnifiedObject(localVariants.get(comp), comp);
            unifiedVariants.remove(localVariants.remove(comp));
            eventDispatcher.fireComponentDeletedEvent(new AcmeComponentEvent(AcmeModelEventType.REMOVE_COMPONENT, comp, system));
            changed();
        }
        
        // Nested map from port name to role name to attachment, built from the system's current
        // attachments. Matches are removed, and what is left is deleted.
        Map<String, Map<String, AcmeAttachment>> unencounteredAttachments = new HashMap<String, Map<String, AcmeAttachment>>();
        for (AcmeAttachment att : system.getAttachments()) {
            String key1, key2;
            key1 = att.getReferencedPortName();
            key2 = att.getReferencedRoleName();
            Map<String, AcmeAttachment> atts = unencounteredAttachments.get(key1);
            if (atts == null) {
                unencounteredAttachments.put(key1, atts = new HashMap<String, AcmeAttachment>());
            }
            atts.put(key2, att);
        }
        
        // Source attachments are matched on the pair of referenced port name and role name. For
        // example, ("c.p", "k.r") matches only an attachment with exactly those two names.
        for (IAcmeAttachment iatt : sourceSystem.getAttachments()) {
            String key1, key2;
            key1 = iatt.getReferencedPortName();
            key2 = iatt.getReferencedRoleName();
            Map<String, AcmeAttachment> atts = unencounteredAttachments.get(key1);
            boolean add = false;
            AcmeAttachment unifiedAttachment = null; 
            // add is set when the port name has no entry, or when it has an entry that lacks this
            // role name.
            if (atts != null) {
                if (atts.containsKey(key2)) {
                    unifiedAttachment = atts.remove(key2);
                    if (atts.size() == 0) {
                        unencounteredAttachments.remove(key1);
                    }
                } else {
                    add = true;
                }
            } else {
                add = true;
            }
            // A new attachment is created by name, paired and marked as not the same as inherited,
            // and it gets a creation event.
            if (add) {
                unifiedAttachment = system.createAttachment(key1, key2);
                localVariants.put(unifiedAttachment, iatt);
                unifiedVariants.put(iatt, unifiedAttachment);
                unifiedAttachment.setIsSameAsInherited(false);
                eventDispatcher.fireAttachmentCreatedEvent(new AcmeAttachmentEvent(AcmeModelEventType.ADD_ATTACHMENT, unifiedAttachment, system));                
            }

            // Pairs both matched and new attachments. For new ones this repeats the pairing above.
            localVariants.put(unifiedAttachment, iatt);
            unifiedVariants.put(iatt, unifiedAttachment);
        }
        
        for (IAcmeObject object : mySources) {
            // Attachments from inherited systems are kept (taken out of the unencountered ones) or
            // added, but not paired, because they have no source counterpart.
            if (object instanceof IAcmeSystem && object != sourceSystem) {
                // The attachment is looked up by resolving both names in the system's scope. The
                // lookup assumes these names resolve to a port and a role.
                for (IAcmeAttachment iatt : ((IAcmeSystem)object).getAttachments()) {
                    String key1, key2;
                    key1 = iatt.getReferencedPortName();
                    key2 = iatt.getReferencedRoleName();
                    AcmeAttachment att = (AcmeAttachment)system.getAttachment((IAcmePort)system.lookupName(key1),(IAcmeRole)system.lookupName(key2));
                    // A missing inherited attachment is created, with the inherited attachment as
                    // its only inherited source.
                    if (att == null) {
                        att = system.createAttachment(key1, key2);
                        eventDispatcher.fireAttachmentCreatedEvent(new AcmeAttachmentEvent(AcmeModelEventType.ADD_ATTACHMENT, att, system));
                        att.setInheritedSources(Collections.<IAcmeObject>singleton(iatt));
                        changed();
                    } else if (unencounteredAttachments.containsKey(att.getReferencedPortName())) {
                        unencounteredAttachments.get(att.getReferencedPortName()).remove(att.getReferencedRoleName());
                    }
                }
            }
        }
        // Attachments matched by neither the local system nor an inherited system are removed.
        // Their pairings are left in the maps and they are not cached.
        for (String key1 : unencounteredAttachments.keySet()) {
            Map<String, AcmeAttachment> atts = unencounteredAttachments.get(key1);
            for (String key2 : atts.keySet()) {
                AcmeAttachment att = atts.get(key2);
                system.removeAttachment(att);
                eventDispatcher.fireAttachmentDeletedEvent(
                        new AcmeAttachmentEvent(AcmeModelEventType.REMOVE_ATTACHMENT, att, system));
                changed();
            }
        }
        // Records the caller's sources, without the instantiated-type prototypes that were added
        // to mySources.
        system.setInheritedSources(sources);
    }
    
    /**
     * Mirrors the component version, adding instantiated-type prototypes only for satisfied
     * type references.
     */
    private void unifyGenericElementInstanceWithSources(
            AcmeGenericElementInstance genericElementInstance,
            IAcmeGenericElementInstance sourceGenericElementInstance,
            Set<IAcmeObject> sources) {
        
        // Generic instances have no child collections, so after assigning types they only need the
        // element-level work.
        if (sources == null) sources = Collections.emptySet();
        assignElementInstanceTypes(
                genericElementInstance, sourceGenericElementInstance, sources);
        
        // Satisfied instantiated types contribute their prototypes ahead of the passed sources, as
        // in the system and component routines.
        Set<IAcmeObject> mySources = new LinkedHashSet<IAcmeObject>();
        for (IAcmeElementTypeRef<?> ref : genericElementInstance.getInstantiatedTypes()) {
            if (ref.isSatisfied()) {
                mySources.add((IAcmeObject)ref.getElementType().getPrototype());
            }
        }
        mySources.addAll(sources);
        
        // Properties, design rules and representations are unified from the local source and the
        // extended source set.
        this.unifyElementInstanceWithSources(genericElementInstance, sourceGenericElementInstance, mySources);
        Map<String, Object> accountedForChildren = new HashMap<String, Object>();
    }

    /**
     * Syncs a component's types, element-level content and ports. Ports from the local source are
     * paired, and ports from inherited prototypes are added. Each port is unified with its paired
     * source and its inherited group, and ports with no source are removed. Finally the
     * component's inherited sources are set.
     */
    private void unifyComponentWithSources (AcmeComponent component, IAcmeComponent sourceComponent, Set<IAcmeObject> sources) {
        if (sources == null) sources = Collections.emptySet();
        // Types are assigned first, because instantiated-type prototypes are read from the result.
        assignElementInstanceTypes(component, sourceComponent, sources);
        
        // Insertion-ordered: prototypes of satisfied instantiated types come before the passed
        // sources.
        Set<IAcmeObject> mySources = new LinkedHashSet<IAcmeObject>();
        for (IAcmeElementTypeRef<?> ref : component.getInstantiatedTypes()) {
            // to catch component ref types -- this really should be in the ref itself
            if (ref.isSatisfied()) {
                mySources.add((IAcmeObject)ref.getElementType().getPrototype());
            }
        }
        mySources.addAll(sources);
        
        // Properties, rules and representations are merged from the local source and all inherited
        // sources.
        this.unifyElementInstanceWithSources(component, sourceComponent, mySources);
        Map<String, Object> accountedForChildren = new HashMap<String, Object>();
        
        // Local ports are matched by name. A cached port is re-added silently, while a new one is
        // announced and marks the pass changed.
        if (sourceComponent != null) {
            for (IAcmePort port : sourceComponent.getPorts()) {
                AcmePort newPort = component.getPort(port.getName());
                if (newPort == null) {
                    try {
                        newPort = (AcmePort)getCachedUnifiedObject(port);
                        if (newPort != null) {
                            component.addPort(newPort);
                        } else {
                            newPort = component.createPort(port.getName());
                            eventDispatcher.firePortCreatedEvent(new AcmePortEvent(AcmeModelEventType.ADD_PORT, newPort, component));
                            changed();
                        }
                    } catch (AcmeIllegalNameException e) {}
                }
                // Pairs matched, cached and new ports with their source on each pass.
                localVariants.put(newPort, port);
                unifiedVariants.put(port, newPort);
                accountedForChildren.put(port.getName(), port);
            }
        }
        
        
        // Groups children of every source by name. A port's group becomes its inherited sources.
        Map<String, Set<IAcmeObject>> childSourcesByName = new HashMap<String, Set<IAcmeObject>>();
        for (IAcmeObject source : mySources) {
            updateChildSourceNameMap(childSourcesByName, source);
            if (source instanceof IAcmeComponent) {
                for (IAcmePort protoPort : ((IAcmeComponent)source).getPorts()) {
                    AcmePort port = component.getPort(protoPort.getName());
                    // An inherited port that is missing is reused or created and announced, but it
                    // is not paired.
                    if (port == null) {
                        try {
                            port = (AcmePort)getCachedUnifiedObject(protoPort);
                            if (port != null) {
                                component.addPort(port);
                            } else {
                                port = component.createPort(protoPort.getName());
                            }
                            changed();
                            accountedForChildren.put(port.getName(), port);
                            eventDispatcher.firePortCreatedEvent(new AcmePortEvent(AcmeModelEventType.ADD_PORT, port, component));
                        } catch (AcmeIllegalNameException e) {
                        }   
                    }
                    accountedForChildren.put(port.getName(), port);
                }
            }
        }

        // Collected for removal after the loop, so the port collection is not changed while it is
        // being iterated.
        List<AcmePort> portsToRemove = new ArrayList<AcmePort>(2);
        for (AcmePort port : component.getPorts()) {
            // Each port is unified with its paired source from localVariants. Ports that exist
            // only through inheritance have none and use their group alone.
            this.unifyPortWithSources(port, (IAcmePort)localVariants.get(port), childSourcesByName.get(port.getName()));
            // Ports whose name came from neither the local component nor any inherited component
            // are removed below.
            if (!accountedForChildren.containsKey(port.getName())) {
                portsToRemove.add(port);
            }
        }
        
        // Removed by name, cached under the source before the pairing is dropped, then announced.
        for (AcmePort port : portsToRemove) {
            component.removePort(port.getName());
            cacheRemovedUnifiedObject(this.getLocalVariant(port), port);
            unifiedVariants.remove(localVariants.remove(port));
            eventDispatcher.firePortDeletedEvent(new AcmePortEvent(AcmeModelEventType.REMOVE_PORT, port, component));
            changed();
        }
        // Stores the caller's sources, not the extended set with type prototypes.
        component.setInheritedSources(sources);
    }
    
    private void unifyPortWithSources(AcmePort port, IAcmePort sourcePort, Set<IAcmeObject> sources) {
        // Called before the null check on the next line. assignElementInstanceTypes does its own
        // null replacement.
        assignElementInstanceTypes(port, sourcePort, sources);
        
        // A null group means the port has no inherited counterparts.
        if (sources == null) sources = Collections.emptySet();
        
        Set<IAcmeObject> mySources = new LinkedHashSet<IAcmeObject>();
        for (IAcmeElementTypeRef<?> ref : port.getInstantiatedTypes()) {
            // to catch port ref types -- this really should be in the ref itself
            if (ref.isSatisfied()) {
                mySources.add((IAcmeObject)ref.getElementType().getPrototype());
            }
        }
        mySources.addAll(sources);
        
        // Ports have no child collections, so only the element-level work follows.
        this.unifyElementInstanceWithSources(port, sourcePort, mySources);

        port.setInheritedSources(sources);
    }
    
    private void unifyConnectorWithSources(AcmeConnector connector, IAcmeConnector sourceConnector, Set<IAcmeObject> sources) {
        // Same order as the other instances: types first, then the extended source set is built
        // from them.
        assignElementInstanceTypes(connector, sourceConnector, sources);
        
        
        Set<IAcmeObject> mySources = new LinkedHashSet<IAcmeObject>();
        if (sources == null) sources = Collections.emptySet();
        for (IAcmeElementTypeRef<?> ref : connector.getInstantiatedTypes()) {
            // to catch the connector ref types -- this really should be in the ref itself
            if (ref.isSatisfied()) {
                mySources.add((IAcmeObject)ref.getElementType().getPrototype());
            }
        }
        mySources.addAll(sources);
        
        // Properties, rules and representations come from the local source and all inherited
        // sources.
        this.unifyElementInstanceWithSources(connector, sourceConnector, mySources);
        Map<String, IAcmeObject> accountedForChildren = new HashMap<String, IAcmeObject>();

        // Local roles are matched by name, reused or created, announced and paired.
        if (sourceConnector != null) {
            for (IAcmeRole sourceRole : sourceConnector.getRoles()) {
                AcmeRole newRole = connector.getRole(sourceRole.getName());
                if (newRole == null) {
                    try {
                        newRole = (AcmeRole)getCachedUnifiedObject(sourceRole);
                        if (newRole != null) {
                            connector.addRole(newRole);
                        } else {
                            newRole = connector.createRole(sourceRole.getName());
                        }
                        changed();
                        localVariants.put(newRole, sourceRole);
                        unifiedVariants.put(sourceRole, newRole);
                        eventDispatcher.fireRoleCreatedEvent(new AcmeRoleEvent(AcmeModelEventType.ADD_ROLE, newRole, connector));
                    } catch (AcmeIllegalNameException e) {}
                }
                localVariants.put(newRole, sourceRole);
                unifiedVariants.put(sourceRole, newRole);
                accountedForChildren.put(sourceRole.getName(), sourceRole);
            }
        }
        // Groups children of every source by name. A role's group becomes its inherited sources.
        Map<String, Set<IAcmeObject>> childSourcesByName = new HashMap<String, Set<IAcmeObject>>();
        for (IAcmeObject source : mySources) {
            updateChildSourceNameMap(childSourcesByName, source);
            if (source instanceof IAcmeConnector) {
                for (IAcmeRole protoRole : ((IAcmeConnector)source).getRoles()) {
                    AcmeRole role = connector.getRole(protoRole.getName());
                    if (role == null) {
                        try {
                            role = (AcmeRole)getCachedUnifiedObject(protoRole);
                            if (role != null) {
                                connector.addRole(role);
                            } else {
                                role = connector.createRole(protoRole.getName());
                            }
                            eventDispatcher.fireRoleCreatedEvent(new AcmeRoleEvent(AcmeModelEventType.ADD_ROLE, role, connector));
                            changed();
                        } catch (AcmeIllegalNameException e) {
                        }
                    }
                    accountedForChildren.put(role.getName(), role);
                }
            }
        }

        // Collected first, because removing roles during iteration would change the collection
        // being iterated.
        List<AcmeRole> rolesToRemove = new ArrayList<AcmeRole>(2);
        for (AcmeRole role : connector.getRoles()) {
            // Each role is unified with its paired source, which is null for inherited-only roles,
            // and its group.
            this.unifyRoleWithSources(role, (IAcmeRole)localVariants.get(role), childSourcesByName.get(role.getName()));
            if (!accountedForChildren.containsKey(role.getName())) {
                rolesToRemove.add(role);
            }
        }
        // Removed by name, cached under the source before the pairing is dropped, then announced.
        for (AcmeRole role : rolesToRemove) {
            connector.removeRole(role.getName());
            cacheRemovedUnifiedObject(localVariants.get(role), role);
            unifiedVariants.remove(localVariants.remove(role));
            eventDispatcher.fireRoleDeletedEvent(new AcmeRoleEvent(AcmeModelEventType.REMOVE_ROLE, role, connector));
            changed();
        }
        // Stores the caller's sources, not the extended set with type prototypes.
        connector.setInheritedSources(sources);
    }

    
    /**
     * Fully unifies the model by ensuring that its 1st-order children are
     *  correctly populated according to what is in the local data
     *  source (as set by {@link #setLocalDataSource(IAcmeModel)}), and
     *  delegating further unification responsibility to recursive 
     *  sub-calls of the unification routines.  This essentially serves
     *  as a launching point for the entire unification process.
     *  <br/>
     *  This method is called automatically by
     *  {@link #setLocalDataSource(IAcmeModel)} when a new local data source
     *  is set, and it may be called at any other time to start a full
     *  unification cycle.
     */
    public void unify(boolean sendTypeNotifications) {
        // Repeats whole passes until one completes without calling changed(). For example, a first
        // pass that creates a family and its types sets the flag, and a second pass that finds
        // everything already present ends the loop. The flag is thread-local, so the loop must run
        // on one thread.
        do {
            // Resets the flag before each pass, which also satisfies isChanged's need for a value
            // set on this thread.
            this.setChanged(false);
            unifyLocal(sendTypeNotifications);
        } while (isChanged());
        
        // have now unified everything, resolve references
        try {
            // Reference revalidation runs once, after the structure has stopped changing.
            // Exceptions are printed and not passed to the caller.
            acmeModel.visit(rrv , null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * One unification pass over the model's top level: model references, then families, then
     * systems, followed by removal of leftover families and systems and one structure event.
     */
    private void unifyLocal(boolean sendTypeNotifications) {
        // References to other models are settled first, before families and systems are unified.
        unifyModelReferences();
        
        // Snapshots of the current families and systems. Each one met by name is struck off, and
        // the rest are removed below.
        Set<AcmeFamily> unencounteredFamilies = new HashSet<AcmeFamily>(acmeModel.getFamilies());
        Set<AcmeSystem> unencounteredSystems = new HashSet<AcmeSystem>(acmeModel.getSystems());
        
        for (IAcmeFamily family : localDataSourceModel.getFamilies()) {
            AcmeFamily fam = acmeModel.getFamily(family.getName());
            if (fam == null) {
                // A cached family is re-added with its identity intact. Either way the creation is
                // announced and the pass is marked changed.
                fam = (AcmeFamily)getCachedUnifiedObject(family);
                if (fam != null) {
                    acmeModel.addFamily(fam);
                } else {
                    fam = acmeModel.createFamily(family.getName());
                }
                eventDispatcher.fireFamilyCreatedEvent(new AcmeFamilyEvent(AcmeModelEventType.ADD_FAMILY, fam));
                changed();
            } else {
                unencounteredFamilies.remove(fam);
            }
            // The family and its prototype are both paired before unifyFamily runs, so lookups
            // made during it find them.
            localVariants.put(fam, family);
            unifiedVariants.put(family, fam);
            
            localVariants.put(fam.getPrototype(), family.getPrototype());
            unifiedVariants.put(family.getPrototype(), fam.getPrototype());
            // Passes the caller's flag on, deciding between a type-visibility event and a plain
            // reference revalidation.
            unifyFamily(fam, family, sendTypeNotifications);
        }
        // Top-level systems are matched by name, reused or created, and paired.
        for (IAcmeSystem system : localDataSourceModel.getSystems()) {
            AcmeSystem sys = acmeModel.getSystem(system.getName());
            if (sys == null) {
                sys = (AcmeSystem)getCachedUnifiedObject(system);
                if (sys != null) {
                    acmeModel.addSystem(sys);
                } else {
                    sys = acmeModel.createSystem(system.getName());
                }
                eventDispatcher.fireSystemCreatedEvent(new AcmeSystemEvent(sys, AcmeModelEventType.ADD_SYSTEM));
                changed();
            } else {
                unencounteredSystems.remove(sys);
            }
            localVariants.put(sys, system);
            unifiedVariants.put(system, sys);
            // Top-level systems have no inherited sources. Their instantiated-type prototypes are
            // added inside unifySystemWithSources.
            this.unifySystemWithSources(sys, system, Collections.<IAcmeObject>emptySet());
        }
        // Each family is cached under its source before the pairing is dropped. The pairing of its
        // prototype is dropped as well.
        for (AcmeFamily fam : unencounteredFamilies) {
            acmeModel.removeFamily(fam);
            cacheRemovedUnifiedObject(localVariants.get(fam), fam);
            unifiedVariants.remove(localVariants.remove(fam));
            unifiedVariants.remove(localVariants.remove(fam.getPrototype()));
            eventDispatcher.fireFamilyDeletedEvent(new AcmeFamilyEvent(AcmeModelEventType.REMOVE_FAMILY, fam));
            changed();
        }
        // Leftover systems are removed, cached and announced in the same way as families.
        for (AcmeSystem sys : unencounteredSystems) {
            acmeModel.removeSystem(sys);
            cacheRemovedUnifiedObject(localVariants.get(sys), sys);
            unifiedVariants.remove(localVariants.remove(sys));
            eventDispatcher.fireSystemDeletedEvent(new AcmeSystemEvent(sys, AcmeModelEventType.REMOVE_SYSTEM));
            changed();
        }
        
        // A single structure event for the model at the end of each pass.
        acmeModel.getEventDispatcher().
                fireStructureChangedEvent(new AcmeStructureEvent(acmeModel));
    }
    
    private void unifyRoleWithSources (AcmeRole role, IAcmeRole sourceRole, Set<IAcmeObject> sources) {
        assignElementInstanceTypes(role, sourceRole, sources);

        if (sources == null) {
            sources = Collections.emptySet();
        }
        Set<IAcmeObject> mySources = new LinkedHashSet<IAcmeObject>();
        for (IAcmeElementTypeRef<?> ref : role.getInstantiatedTypes()) {
            // to catch the role ref types -- this really should be in the ref itself
            if (ref.isSatisfied()) {
                mySources.add((IAcmeObject)ref.getElementType().getPrototype());
            }
        }
        mySources.addAll(sources);
        
        this.unifyElementInstanceWithSources(role, sourceRole, mySources);
        
        role.setInheritedSources(sources);
    }
    
    /**
     * Only unified objects can have a local variant. Any other object yields null without a
     * lookup.
     */
    public IAcmeObject getLocalVariant(IAcmeObject object) {
        if ((object instanceof AcmeObject)) {
            return this.getLocalVariant((AcmeObject)object);
        } else {
            return null;
        }
    }
    
    /**
     * The typed getters cast the shared lookup result. Each one expects the pairing stored for
     * that kind of object.
     */
    public IAcmeFamily getLocalVariant(AcmeFamily family) {
        return (IAcmeFamily)getLocalVariant((AcmeObject)family);
    }
    
    public AcmeFamily getUnifiedVariant(IAcmeFamily family) {
        return (AcmeFamily)getUnifiedVariant((IAcmeObject)family);
    }
    
    public IAcmeDesignAnalysisDeclaration getLocalVariant(AcmeDesignAnalysisDeclaration designAnalysis) {
        return (IAcmeDesignAnalysisDeclaration)getLocalVariant((AcmeObject)designAnalysis);
    }
    
    public AcmeDesignAnalysisDeclaration getUnifiedVariant(IAcmeDesignAnalysisDeclaration designAnalysis) {
        return (AcmeDesignAnalysisDeclaration)getUnifiedVariant((IAcmeObject)designAnalysis);
    }
    
    public IAcmeDesignRule getLocalVariant(AcmeDesignRule designRule) {
        return (IAcmeDesignRule)getLocalVariant((AcmeObject)designRule);
    }
    
    public AcmeDesignRule getUnifiedVariant(IAcmeDesignRule designRule) {
        return (AcmeDesignRule)getUnifiedVariant((IAcmeObject)designRule);
    }
    
    public IAcmeComponentType getLocalVariant(AcmeComponentType componentType) {
        return (IAcmeComponentType)getLocalVariant((AcmeObject)componentType);
    }
    
    public AcmeComponentType getUnifiedVariant(IAcmeComponentType componentType) {
        return (AcmeComponentType)getUnifiedVariant((IAcmeObject)componentType);
    }
    
    public IAcmeGenericElementInstance getLocalVariant(AcmeGenericElementInstance genericElement) {
        return (IAcmeGenericElementInstance)getLocalVariant((AcmeObject)genericElement);
    }
    
    public AcmeGenericElementInstance getUnifiedVariant(IAcmeGenericElementInstance genericElement) {
        return (AcmeGenericElementInstance)getUnifiedVariant((IAcmeObject)genericElement);
    }
    
    public IAcmeGenericElementType getLocalVariant(AcmeGenericElementType genericElementType) {
        return (IAcmeGenericElementType)getLocalVariant((AcmeObject)genericElementType);
    }
    
    public AcmeGenericElementType getUnifiedVariant(IAcmeGenericElementType genericElementType) {
        return (AcmeGenericElementType)getUnifiedVariant((IAcmeObject)genericElementType);
    }
    
    public IAcmeSystem getLocalVariant(AcmeSystem system) {
        return (IAcmeSystem)getLocalVariant((AcmeObject)system);
    }
    
    public AcmeSystem getUnifiedVariant(IAcmeSystem system) {
        return (AcmeSystem)getUnifiedVariant((IAcmeObject)system);
    }
    
    public IAcmePort getLocalVariant(AcmePort port) {
        return (IAcmePort)getLocalVariant((AcmeObject)port);
    }
    
    public AcmePort getUnifiedVariant(IAcmePort port) {
        return (AcmePort)getUnifiedVariant((IAcmeObject)port);
    }
    
    public IAcmeRepresentation getLocalVariant(AcmeRepresentation rep) {
        return (IAcmeRepresentation)getLocalVariant((AcmeObject)rep);
    }
    
    public AcmeRepresentation getUnifiedVariant(IAcmeRepresentation rep) {
        return (AcmeRepresentation)getUnifiedVariant((IAcmeObject)rep);
    }
    
    public IAcmeRepresentationBinding getLocalVariant(AcmeRepresentationBinding rep) {
        return (IAcmeRepresentationBinding)getLocalVariant((AcmeObject)rep);
    }
    
    public AcmeRepresentationBinding getUnifiedVariant(IAcmeRepresentationBinding rep) {
        return (AcmeRepresentationBinding)getUnifiedVariant((IAcmeObject)rep);
    }
    
    public IAcmeComponent getLocalVariant(AcmeComponent component) {
        return (IAcmeComponent)getLocalVariant((AcmeObject)component);
    }
    
    public AcmeComponent getUnifiedVariant(IAcmeComponent component) {
        return (AcmeComponent)getUnifiedVariant((IAcmeObject)component);
    }
    
    public IAcmeConnector getLocalVariant(AcmeConnector connector) {
        return (IAcmeConnector)getLocalVariant((AcmeObject)connector);
    }
    
    public AcmeConnector getUnifiedVariant(IAcmeConnector connector) {
        return (AcmeConnector)getUnifiedVariant((IAcmeObject)connector);
    }
    
    public IAcmeRole getLocalVariant(AcmeRole role) {
        return (IAcmeRole)getLocalVariant((AcmeObject)role);
    }
    
    public AcmeRole getUnifiedVariant(IAcmeRole role) {
        return (AcmeRole)getUnifiedVariant((IAcmeObject)role);
    }
    
    public IAcmeConnectorType getLocalVariant(AcmeConnectorType connectorType) {
        return (IAcmeConnectorType)getLocalVariant((AcmeObject)connectorType);
    }
    
    public IAcmePortType getLocalVariant(AcmePortType portType) {
        return (IAcmePortType)getLocalVariant((AcmeObject)portType);
    }
    
    public IAcmeProperty getLocalVariant(AcmeProperty prop) {
        return (IAcmeProperty)getLocalVariant((AcmeObject)prop);
    }
    
    public AcmeProperty getUnifiedVariant(IAcmeProperty prop) {
        return (AcmeProperty)getUnifiedVariant((IAcmeObject)prop);
    }
    
    public IAcmePropertyType getLocalVariant(AcmePropertyType prop) {
        return (IAcmePropertyType)getLocalVariant((AcmeObject)prop);
    }
    
    public AcmePropertyType getUnifiedVariant(IAcmePropertyType prop) {
        return (AcmePropertyType)getUnifiedVariant((IAcmeObject)prop);
    }
    
    public IAcmeRoleType getLocalVariant(AcmeRoleType roleType) {
        return (IAcmeRoleType)getLocalVariant((AcmeObject)roleType);
    }
    
    public AcmeConnectorType getUnifiedVariant(IAcmeConnectorType connectorType) {
        return (AcmeConnectorType)getUnifiedVariant((IAcmeObject)connectorType);
    }
    
    public AcmePortType getUnifiedVariant(IAcmePortType portType) {
        return (AcmePortType)getUnifiedVariant((IAcmeObject)portType);
    }
    
    public AcmeRoleType getUnifiedVariant(IAcmeRoleType roleType) {
        return (AcmeRoleType)getUnifiedVariant((IAcmeObject)roleType);
    }

    /**
     * Looks up the provided object in the {@link #unifiedObjectCache}
     *  cache of objects and, if found, removes and returns the cached
     *  unified object that was created from the source object.  If none is
     *  found, <code>null</code> is returned.
     *  
     * @param object
     *  An {@link IAcmeObject} for which a cached unified object should be
     *  returned.
     * 
     * @return
     *  The unified object that was created from the provided source if it
     *  exists in the cache, or <code>null</code> if it is not found. 
     */
    AcmeObject getCachedUnifiedObject(IAcmeObject object) {
        // remove rather than get, so a cached object can be handed out only once. A later request
        // for the same source creates a new object.
        return unifiedObjectCache.remove(object);
    }

    
    /**
     * Methods which cause a removal of a locally promoted
     * unified object should call this method so it is placed
     * in the cache for potential future reuse.
     * 
     * @param localObject
     *  the source object the unified object was created from
     * @param unifiedObject
     *  the removed unified object
     */
    public void cacheRemovedUnifiedObject(IAcmeObject localObject,
            AcmeObject unifiedObject) {
        // A later put for the same source replaces the earlier cached object.
        unifiedObjectCache.put(localObject, unifiedObject);
    }
    
    /**
     * Collects inherited counterparts of an element by name. It walks up through parent element
     * instances and searches prototypes of super families, supertypes or instantiated types for
     * the dotted path of names. Returns them in the order found.
     */
    private static Set<IAcmeObject> gatherSources(IAcmeElement element)
    {
        Set<IAcmeObject> sources = new LinkedHashSet<IAcmeObject>();
        // Path of names, built from the element up to the current ancestor. Each level adds its
        // name at the front.
        LinkedList<String> name = new LinkedList<String>();
        gatherSources(sources, element, name);
        return sources;
    }
    
    /**
     * One step of the upward walk. The recursion continues only through element-instance parents,
     * so a family, system or type parent ends the walk after its lookup.
     */
    private static void gatherSources(Set<IAcmeObject> sources, IAcmeElement element, LinkedList<String> name)
    {
        // A top-level element has no parent and adds nothing.
        IAcmeElement parent = element.getParent();
        if (parent != null) {
            // For example, port p of component c in system s: at p the path is [p], and at c it
            // becomes [c, p].
            name.addFirst(element.getName());
            StringBuffer sb = new StringBuffer("");
            for (int i = 0; i < name.size(); i++) {
                if (i > 0) {
                    sb.append(".");
                }
                sb.append(name.get(i));
            }
            String fullName = sb.toString();            
            
            // The path is looked up from the prototype of each super family of the family, so
            // every super family that has it contributes a source.
            if (parent instanceof IAcmeFamily) {
                Set<? extends IAcmeFamily> fams = ModelHelper.gatherSuperFamilies((IAcmeFamily)parent);
                for (IAcmeFamily family : fams) {
                    IAcmeObject obj = (IAcmeObject) ModelHelper.getNamedDescendant(family.getPrototype(), name);
                    if (obj != null) {
                        sources.add(obj);
                    }
                }
                
            } else if (parent instanceof IAcmeSystem) {
                // A system's super families are searched in the same way, starting from each
                // family prototype.
                Set<? extends IAcmeFamily> fams = ModelHelper.gatherSuperFamilies((IAcmeSystem)parent);
                for (IAcmeFamily family : fams) {
                    IAcmeObject obj = (IAcmeObject) ModelHelper.getNamedDescendant(family.getPrototype(), name);
                    if (obj != null) {
                        sources.add(obj);
                    }
                }
                
            } else if (parent instanceof IAcmeElementType<?, ?>) {
                // Basically what this does is to determine if the fullName
                // corresponds to a near peer element of any direct supertype
                // of the tip type in the name and if so, add it to the
                // overall set of source objects.
                // Behaves differently if the fullName starts with "prototype."
                String tmpFullName = fullName;
                // Names inside a type's prototype begin with "prototype.". Stripping those 10
                // characters lets the rest be looked up from a supertype prototype. For example,
                // "prototype.p1" becomes "p1".
                if (tmpFullName.startsWith("prototype.")) {
                    tmpFullName = tmpFullName.substring(10);
                }

                // Each satisfied supertype's prototype is searched for the name, and every hit is
                // added.
                for (IAcmeObject prototype : gatherSupertypePrototypes((IAcmeElementType<?, ?>)parent)) {
                    if (prototype instanceof IAcmeScopedObject) {
                        Object o = ((IAcmeScopedObject) prototype).lookupName(tmpFullName);
                        if (o instanceof IAcmeObject) {
                            sources.add((IAcmeObject)o);
                            continue;
                        }
                    }
                }
                
            } else if (parent instanceof IAcmeElementInstance<?, ?>) {
                // Inside an instance, the full dotted name is looked up in each instantiated-type
                // prototype. Then the walk goes one level up with the longer path.
                for (IAcmeObject ob : gatherInstantiatedTypePrototypes((IAcmeElementInstance<?, ?>)parent)) {
                    if ((ob instanceof IAcmeScopedObject)) {
                        IAcmeObject o = (IAcmeObject) ((IAcmeScopedObject)ob).lookupName(fullName);
                        if (o != null) {
                            sources.add(o);
                            continue;
                        }
                    }
                }
                // Recurses with the shared path list, so the parent's name is added in front at
                // the next level.
                gatherSources(sources, (IAcmeElementInstance<?, ?>)parent, name);
            }
        }
    }
    
    
    /**
     * Prototypes of the satisfied supertypes, in supertype order. Unsatisfied refs are skipped. A
     * satisfied type with a null prototype is reported on standard error and skipped.
     */
    private static Set<IAcmeObject> gatherSupertypePrototypes(IAcmeElementType<?, ?> type) {
        Set<IAcmeObject> result = new LinkedHashSet<IAcmeObject>();
        
        for (IAcmeElementTypeRef<?> ref : type.getSuperTypes()) {
            // An unsatisfied ref names a type that does not resolve. It contributes nothing.
            if (ref.isSatisfied()) {
                IAcmeElementType<?, ?> sType = ref.getElementType();
                IAcmeObject prototype = (IAcmeObject) sType.getPrototype();
                if (prototype != null) {
                    result.add(prototype);
                } else {
                    System.err.println("Encountered a " + sType.getCategory().toPrettyString() + " (" + sType.getQualifiedName() + ") with a null prototype.");
                }
            }
        }
        return result;
    }
    
    /**
     * Same as gatherSupertypePrototypes, but over the instance's instantiated types.
     */
    private static Set<IAcmeObject> gatherInstantiatedTypePrototypes(IAcmeElementInstance<?, ?> instance) {
        Set<IAcmeObject> result = new LinkedHashSet<IAcmeObject>();
        
        for (IAcmeElementTypeRef<?> ref : instance.getInstantiatedTypes()) {
            if (ref.isSatisfied()) {
                IAcmeElementType<?, ?> sType = ref.getElementType();
                IAcmeObject prototype = (IAcmeObject) sType.getPrototype();
                if (prototype != null) {
                    result.add(prototype);
                } else {
                    System.err.println("Encountered a " + sType.getCategory().toPrettyString() + " (" + sType.getQualifiedName() + ") with a null prototype.");
                }
            }
        }
        return result;
    }
    
    /**
     * Copies the analysis from the source declaration on each pass. Requires a non-null source.
     */
    private void unifyDesignAnalysis(AcmeDesignAnalysisDeclaration designAnalysisDeclaration, IAcmeDesignAnalysisDeclaration sourceDeclaration) {
        designAnalysisDeclaration.setDesignAnalysis(sourceDeclaration.getDesignAnalysis());
    }
    
    public void monitorReference(IAcmeReference ref) {
        
    }

    /**
     * Called after each addition, reuse or removal, so that unify runs one more pass.
     */
    private void changed() {
        changes.set(Boolean.TRUE);
    }
    
    private void setChanged(Boolean changed) {
        this.changes.set(changed);
    }
    
    /**
     * Unboxes the thread's value, so it requires a prior setChanged or changed() call on the same
     * thread. unify makes that call before each pass.
     */
    private boolean isChanged() {
        return this.changes.get().booleanValue();
    }
    
    public void dispose() {
        
    }
}
