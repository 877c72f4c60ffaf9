/*
 * Keeps a family's element types, property types and design analyses, each kind in its own set,
 * along with the super-family names it inherits from AcmeElementType and a prototype system built
 * in the constructor. The create methods check the name against every named child before they
 * build and attach the new object. The add methods and addChild attach without any check. Type
 * lookup uses getType for the family's own types and ownVisibleType, which walks the super
 * families depth first by name. typeVisChanged re-resolves the whole model's references and then
 * fires the visibility event.
 */
package org.valrilor.basicmodel.element;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeSystemType;
import org.valrilor.acme.model.event.TypeVisibilityEvent;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.property.AcmePropertyType;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A family: its element types, property types and design analyses, which share one namespace,
 * its super families, by name, and its prototype system. The types of the super families are
 * visible in the family.
 */
public class AcmeFamily extends AcmeElementType<IAcmeSystem, IAcmeSystemType> implements IAcmeFamily {

    /**
     * Built once, in the constructor, under the name prototype with this family as its parent. The
     * inherited collectChildren lists it under that name, so checkNewName refuses prototype as a
     * name for any created type.
     */
    private final AcmeSystem m_prototype;
    /**
     * There is one set per kind. getTypes and collectChildren merge them, so checkNewName treats
     * the kinds and the design analyses as one namespace. That holds only for the create methods,
     * since the add methods do not check names.
     */
    private final Set<AcmeComponentType> m_componentTypes = new ChildSet<AcmeComponentType>();
    private final Set<AcmeConnectorType> m_connectorTypes = new ChildSet<AcmeConnectorType>();
    private final Set<AcmePortType> m_portTypes = new ChildSet<AcmePortType>();
    private final Set<AcmeRoleType> m_roleTypes = new ChildSet<AcmeRoleType>();
    private final Set<AcmeGenericElementType> m_genericElementTypes =
            new ChildSet<AcmeGenericElementType>();
    private final Set<AcmePropertyType> m_propertyTypes = new ChildSet<AcmePropertyType>();
    private final Set<AcmeDesignAnalysisDeclaration> m_designAnalyses =
            new ChildSet<AcmeDesignAnalysisDeclaration>();

    public AcmeFamily(AcmeModel model, String name) {
        super(model, name);
        // adoptPrototype only sets the parent. The prototype is not put into any of the type sets,
        // so getTypes and getType never return it.
        m_prototype = adoptPrototype(new AcmeSystem(model, PROTOTYPE));
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_FAMILY;
    }

    @Override
    public AcmeSystem getPrototype() {
        return m_prototype;
    }

    @Override
    public Set<AcmeElementTypeRef<IAcmeSystemType>> getSuperFamilies() {
        // Super families are the super types of the family, kept as references by name. The result
        // is a copy in declaration order, so it does not follow later additions.
        return getSuperTypes();
    }

    /**
     * Adds a super family by name.
     */
    public void addSuperFamily(String familyName) {
        addSuperType(familyName);
    }

    /**
     * Removes the super family of the given name, if any.
     */
    public void removeSuperFamily(String familyName) {
        removeSuperType(familyName);
    }

    @Override
    public Set<AcmeComponentType> getComponentTypes() {
        // This is an unmodifiable view, not a copy. It follows later additions and removals, but
        // callers cannot change the family through it.
        return Collections.unmodifiableSet(m_componentTypes);
    }

    @Override
    public Set<AcmeConnectorType> getConnectorTypes() {
        return Collections.unmodifiableSet(m_connectorTypes);
    }

    @Override
    public Set<AcmePortType> getPortTypes() {
        return Collections.unmodifiableSet(m_portTypes);
    }

    @Override
    public Set<AcmeRoleType> getRoleTypes() {
        return Collections.unmodifiableSet(m_roleTypes);
    }

    @Override
    public Set<AcmeGenericElementType> getGenericElementTypes() {
        return Collections.unmodifiableSet(m_genericElementTypes);
    }

    @Override
    public Set<AcmePropertyType> getPropertyTypes() {
        return Collections.unmodifiableSet(m_propertyTypes);
    }

    @Override
    public Set<AcmeDesignAnalysisDeclaration> getDesignAnalyses() {
        return Collections.unmodifiableSet(m_designAnalyses);
    }

    /**
     * Returns the design analysis of the given name, or null.
     */
    public AcmeDesignAnalysisDeclaration getDesignAnalysis(String name) {
        // A linear scan by exact name that returns null when none matches. Design analyses are not
        // in getTypes, so getType never finds them.
        for (AcmeDesignAnalysisDeclaration analysis : m_designAnalyses) {
            if (analysis.getName().equals(name)) {
                return analysis;
            }
        }
        return null;
    }

    @Override
    public Set<IAcmeType> getTypes() {
        // The insertion order decides which entry getType returns when two types of different
        // kinds share a name. Component types are checked first and property types last.
        Set<IAcmeType> types = new LinkedHashSet<IAcmeType>();
        types.addAll(m_componentTypes);
        types.addAll(m_connectorTypes);
        types.addAll(m_portTypes);
        types.addAll(m_roleTypes);
        types.addAll(m_genericElementTypes);
        types.addAll(m_propertyTypes);
        return types;
    }

    @Override
    public IAcmeType getType(String name) {
        // The merged set is rebuilt on every call, so each lookup costs time in proportion to the
        // total number of types.
        for (IAcmeType type : getTypes()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public AcmeComponentType createComponentType(String name) throws AcmeIllegalNameException {
        // The name is checked before anything is constructed, so a refused name throws
        // AcmeIllegalNameException and leaves the family unchanged. Passing null as renamed makes
        // any existing child of that name count as a clash.
        checkNewName(name, null);
        AcmeComponentType type = new AcmeComponentType(getModel(), name);
        addComponentType(type);
        return type;
    }

    public AcmeConnectorType createConnectorType(String name) throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmeConnectorType type = new AcmeConnectorType(getModel(), name);
        addConnectorType(type);
        return type;
    }

    public AcmePortType createPortType(String name) throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmePortType type = new AcmePortType(getModel(), name);
        addPortType(type);
        return type;
    }

    public AcmeRoleType createRoleType(String name) throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmeRoleType type = new AcmeRoleType(getModel(), name);
        addRoleType(type);
        return type;
    }

    public AcmeGenericElementType createGenericElementType(String name) throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmeGenericElementType type = new AcmeGenericElementType(getModel(), name);
        addGenericElementType(type);
        return type;
    }

    /**
     * Creates a property type.
     * @param structure the type the name stands for (int, a record type, ...), or null
     */
    public AcmePropertyType createPropertyType(String name, IAcmeType structure)
            throws AcmeIllegalNameException {
        checkNewName(name, null);
        // structure may be null.
        AcmePropertyType type = new AcmePropertyType(getModel(), name, structure);
        addPropertyType(type);
        return type;
    }

    /**
     * Creates a design analysis without body.
     */
    public AcmeDesignAnalysisDeclaration createDesignAnalysisDeclaration(String name)
            throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmeDesignAnalysisDeclaration analysis = new AcmeDesignAnalysisDeclaration(getModel(), name);
        addDesignAnalysisDeclaration(analysis);
        return analysis;
    }

    public void addComponentType(AcmeComponentType type) {
        adopt(m_componentTypes, type);
    }

    public void addConnectorType(AcmeConnectorType type) {
        adopt(m_connectorTypes, type);
    }

    public void addPortType(AcmePortType type) {
        adopt(m_portTypes, type);
    }

    public void addRoleType(AcmeRoleType type) {
        adopt(m_roleTypes, type);
    }

    public void addGenericElementType(AcmeGenericElementType type) {
        adopt(m_genericElementTypes, type);
    }

    public void addPropertyType(AcmePropertyType type) {
        m_propertyTypes.add(type);
        markChanged();
    }

    public void addDesignAnalysisDeclaration(AcmeDesignAnalysisDeclaration analysis) {
        m_designAnalyses.add(analysis);
        markChanged();
    }

    public void removeComponentType(AcmeComponentType type) {
        drop(m_componentTypes, type);
    }

    public void removeConnectorType(AcmeConnectorType type) {
        drop(m_connectorTypes, type);
    }

    public void removePortType(AcmePortType type) {
        drop(m_portTypes, type);
    }

    public void removeRoleType(AcmeRoleType type) {
        drop(m_roleTypes, type);
    }

    public void removeGenericElementType(AcmeGenericElementType type) {
        drop(m_genericElementTypes, type);
    }

    public void removePropertyType(AcmePropertyType type) {
        drop(m_propertyTypes, type);
    }

    /**
     * Removes a design analysis.
     */
    public void removeDesignAnalysisDeclaration(AcmeDesignAnalysisDeclaration analysis) {
        drop(m_designAnalyses, analysis);
    }

    /**
     * Removes a type of any kind.
     */
    public void removeType(IAcmeType type) {
        // Arguments that are not AcmeObject are ignored silently. An AcmeObject of a kind the
        // family does not hold falls through removeChild to AcmeElement, which throws
        // IllegalArgumentException.
        if (type instanceof AcmeObject) {
            removeChild((AcmeObject) type);
        }
    }

    /**
     * Announces that the types visible in the family changed: references resolve again, then the
     * event goes to the listeners.
     */
    public void typeVisChanged(TypeVisibilityEvent event) {
        // References are revalidated before the event fires, so listeners see targets that match
        // the new visibility.
        getModel().revalidateReferences();
        getModel().getEventDispatcher().fireTypeVisibilityChangedEvent(event);
    }

    @Override
    protected IAcmeType ownVisibleType(String name) {
        // A fresh seen set is made per lookup so that a cycle of super families ends. For example,
        // if F names G and G names F, the walk goes F, then G, then back to F; seen.add fails
        // there, that branch yields null, and the lookup ends.
        return typeInHierarchy(name, new HashSet<AcmeFamily>());
    }

    private IAcmeType typeInHierarchy(String name, Set<AcmeFamily> seen) {
        if (!seen.add(this)) {
            return null;
        }
        // The family's own types take precedence over anything inherited. If one is found, the
        // loop below breaks before it resolves any super family.
        IAcmeType type = getType(name);
        for (AcmeElementTypeRef<IAcmeSystemType> ref : getSuperTypes()) {
            if (type != null) {
                break;
            }
            // The super family is found by the written name through the model, not through the
            // reference's resolved target. A name that names no family is skipped. The seen set is
            // shared across branches, so a family reached by two paths is searched only once.
            AcmeFamily superFamily = getModel().getFamily(ref.getReferencedName());
            type = superFamily == null ? null : superFamily.typeInHierarchy(name, seen);
        }
        return type;
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        // The prototype is entered first. Types and then analyses follow in getTypes order, and a
        // later put with the same name replaces the earlier entry in the map.
        super.collectChildren(children);
        for (IAcmeType type : getTypes()) {
            children.put(type.getName(), type);
        }
        for (AcmeDesignAnalysisDeclaration analysis : m_designAnalyses) {
            children.put(analysis.getName(), analysis);
        }
    }

    @Override
    public void addChild(AcmeObject child) {
        // Each kind is routed to its own add method. Anything else reaches AcmeElement.addChild,
        // which throws IllegalArgumentException.
        if (child instanceof AcmeComponentType) {
            addComponentType((AcmeComponentType) child);
        } else if (child instanceof AcmeConnectorType) {
            addConnectorType((AcmeConnectorType) child);
        } else if (child instanceof AcmePortType) {
            addPortType((AcmePortType) child);
        } else if (child instanceof AcmeRoleType) {
            addRoleType((AcmeRoleType) child);
        } else if (child instanceof AcmeGenericElementType) {
            addGenericElementType((AcmeGenericElementType) child);
        } else if (child instanceof AcmePropertyType) {
            addPropertyType((AcmePropertyType) child);
        } else if (child instanceof AcmeDesignAnalysisDeclaration) {
            addDesignAnalysisDeclaration((AcmeDesignAnalysisDeclaration) child);
        } else {
            super.addChild(child);
        }
    }

    @Override
    public void removeChild(AcmeObject child) {
        // This mirrors addChild. An object of an unknown kind throws IllegalArgumentException from
        // AcmeElement.removeChild.
        if (child instanceof AcmeComponentType) {
            removeComponentType((AcmeComponentType) child);
        } else if (child instanceof AcmeConnectorType) {
            removeConnectorType((AcmeConnectorType) child);
        } else if (child instanceof AcmePortType) {
            removePortType((AcmePortType) child);
        } else if (child instanceof AcmeRoleType) {
            removeRoleType((AcmeRoleType) child);
        } else if (child instanceof AcmeGenericElementType) {
            removeGenericElementType((AcmeGenericElementType) child);
        } else if (child instanceof AcmePropertyType) {
            removePropertyType((AcmePropertyType) child);
        } else if (child instanceof AcmeDesignAnalysisDeclaration) {
            removeDesignAnalysisDeclaration((AcmeDesignAnalysisDeclaration) child);
        } else {
            super.removeChild(child);
        }
    }
}
