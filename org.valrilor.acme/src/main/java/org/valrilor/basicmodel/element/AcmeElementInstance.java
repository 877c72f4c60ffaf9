package org.valrilor.basicmodel.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeElementTypeRef;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.element.representation.AcmeRepresentation;
import org.valrilor.basicmodel.core.ChildSet;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * An instance element: it declares types (": T"), is instantiated from types ("= new T"), and
 * holds properties, design rules and representations.
 *
 * @param <P> the kind of scope its types come from
 * @param <T> the kind of its types
 */
public abstract class AcmeElementInstance<P, T extends IAcmeElementType> extends AcmePropertyBearer
        implements IAcmeElementInstance<P, T> {

    /**
     * Lists keep the order of declaration for the reorder methods. The getters copy them into
     * ordered sets.
     */
    private final List<AcmeElementTypeRef<T>> m_declaredTypes = new ArrayList<AcmeElementTypeRef<T>>();
    private final List<AcmeElementTypeRef<T>> m_instantiatedTypes =
            new ArrayList<AcmeElementTypeRef<T>>();
    private final Set<AcmeDesignRule> m_designRules = new ChildSet<AcmeDesignRule>();
    private final Set<AcmeRepresentation> m_representations = new ChildSet<AcmeRepresentation>();

    protected AcmeElementInstance(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public Set<AcmeElementTypeRef<T>> getDeclaredTypes() {
        // A snapshot. Later changes to the element do not show in the returned set.
        return Collections.unmodifiableSet(new LinkedHashSet<AcmeElementTypeRef<T>>(m_declaredTypes));
    }

    @Override
    public Set<AcmeElementTypeRef<T>> getInstantiatedTypes() {
        return Collections.unmodifiableSet(
                new LinkedHashSet<AcmeElementTypeRef<T>>(m_instantiatedTypes));
    }

    @Override
    public boolean declaresType(String typeName) {
        return findRef(m_declaredTypes, typeName) != null;
    }

    /**
     * Whether the element is instantiated from the type of the given name.
     */
    public boolean instantiatesType(String typeName) {
        return findRef(m_instantiatedTypes, typeName) != null;
    }

    /**
     * Returns the reference to the declared type of the given name, or null.
     */
    public AcmeElementTypeRef<T> getDeclaredTypeRef(String typeName) {
        return findRef(m_declaredTypes, typeName);
    }

    /**
     * Returns the reference to the instantiated type of the given name, or null.
     */
    public AcmeElementTypeRef<T> getInstantiatedTypeRef(String typeName) {
        return findRef(m_instantiatedTypes, typeName);
    }

    /**
     * Adds a declared type by name, after the others; a type already declared is kept as it is.
     * @return the reference to the type
     */
    public AcmeElementTypeRef<T> addDeclaredType(String typeName) {
        return addRef(m_declaredTypes, typeName);
    }

    /**
     * Adds a type the element is instantiated from, after the others.
     * @return the reference to the type
     */
    public AcmeElementTypeRef<T> addInstantiatedType(String typeName) {
        return addRef(m_instantiatedTypes, typeName);
    }

    /**
     * Removes the declared type of the given name, if any.
     */
    public void removeDeclaredType(String typeName) {
        // An unknown name finds null, which the list does not hold, so nothing is removed but a
        // change is still marked.
        m_declaredTypes.remove(findRef(m_declaredTypes, typeName));
        markChanged();
    }

    /**
     * Removes the instantiated type of the given name, if any.
     */
    public void removeInstantiatedType(String typeName) {
        m_instantiatedTypes.remove(findRef(m_instantiatedTypes, typeName));
        markChanged();
    }

    /**
     * Puts the declared types in the order of the given references (which must be references of
     * this element); types not given stay, after them.
     */
    public void reorderDeclaredTypes(Set<IAcmeElementTypeRef<?>> order) {
        reorder(m_declaredTypes, order);
    }

    /**
     * Puts the instantiated types in the order of the given references; types not given stay,
     * after them.
     */
    public void reorderInstantiatedTypes(Set<IAcmeElementTypeRef<?>> order) {
        reorder(m_instantiatedTypes, order);
    }

    /**
     * Adding "Client" twice returns the same reference. A change is marked only when one is added.
     */
    private AcmeElementTypeRef<T> addRef(List<AcmeElementTypeRef<T>> refs, String typeName) {
        AcmeElementTypeRef<T> ref = findRef(refs, typeName);
        if (ref == null) {
            ref = new AcmeElementTypeRef<T>(this, typeName);
            refs.add(ref);
            markChanged();
        }
        return ref;
    }

    private static <R extends AcmeElementTypeRef<?>> R findRef(List<R> refs, String typeName) {
        for (R ref : refs) {
            // Names are compared exactly, so "Fam.T" and "T" are separate entries.
            if (ref.getReferencedName().equals(typeName)) {
                return ref;
            }
        }
        return null;
    }

    private static <R extends AcmeElementTypeRef<?>> void reorder(List<R> refs,
            Set<IAcmeElementTypeRef<?>> order) {
        // [A, B, C] with order {C, A} gives [C, A, B]. References in the order that this list
        // lacks are skipped. The iteration order of the given set decides the result.
        List<R> rest = new ArrayList<R>(refs);
        List<R> ordered = new ArrayList<R>();
        for (IAcmeElementTypeRef<?> ref : order) {
            if (rest.remove(ref)) {
                @SuppressWarnings("unchecked")
                R own = (R) ref;
                ordered.add(own);
            }
        }
        // The list is refilled in place, not replaced.
        refs.clear();
        refs.addAll(ordered);
        refs.addAll(rest);
    }

    @Override
    public void revalidateReferences() {
        for (AcmeElementTypeRef<T> ref : m_declaredTypes) {
            ref.revalidate();
        }
        for (AcmeElementTypeRef<T> ref : m_instantiatedTypes) {
            ref.revalidate();
        }
    }

    @Override
    public Set<AcmeDesignRule> getDesignRules() {
        return Collections.unmodifiableSet(m_designRules);
    }

    @Override
    public AcmeDesignRule getDesignRule(String name) {
        return find(m_designRules, name);
    }

    /**
     * Creates a design rule without expression, an invariant until told otherwise.
     * @throws AcmeIllegalNameException if the name is illegal or taken
     */
    public AcmeDesignRule createDesignRule(String name) throws AcmeIllegalNameException {
        // The name is checked against every named child, not only the rules.
        checkNewName(name, null);
        AcmeDesignRule rule = new AcmeDesignRule(getModel(), name);
        adopt(m_designRules, rule);
        return rule;
    }

    /**
     * Detaches a design rule.
     */
    public void removeDesignRule(AcmeDesignRule rule) {
        drop(m_designRules, rule);
    }

    @Override
    public Set<AcmeRepresentation> getRepresentations() {
        return Collections.unmodifiableSet(m_representations);
    }

    @Override
    public AcmeRepresentation getRepresentation(String name) {
        return find(m_representations, name);
    }

    @Override
    public int getNumberOfReps() {
        return m_representations.size();
    }

    /**
     * Creates a representation with an empty system of the same name.
     * @throws AcmeIllegalNameException if the name is illegal or taken
     */
    public AcmeRepresentation createRepresentation(String name) throws AcmeIllegalNameException {
        checkNewName(name, null);
        AcmeRepresentation representation = new AcmeRepresentation(getModel(), name);
        addRepresentation(representation);
        return representation;
    }

    /**
     * Attaches a representation.
     */
    public void addRepresentation(AcmeRepresentation representation) {
        adopt(m_representations, representation);
    }

    /**
     * Detaches the representation of the given name, if any.
     */
    public void removeRepresentation(String name) {
        drop(m_representations, getRepresentation(name));
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        // Rules and then representations are put after the inherited children, so on a shared name
        // the later one wins.
        super.collectChildren(children);
        for (AcmeDesignRule rule : m_designRules) {
            children.put(rule.getName(), rule);
        }
        for (AcmeRepresentation representation : m_representations) {
            children.put(representation.getName(), representation);
        }
    }

    @Override
    public void addChild(AcmeObject child) {
        // Rules are adopted directly. Unhandled kinds go up the chain.
        if (child instanceof AcmeDesignRule) {
            adopt(m_designRules, (AcmeDesignRule) child);
        } else if (child instanceof AcmeRepresentation) {
            addRepresentation((AcmeRepresentation) child);
        } else {
            super.addChild(child);
        }
    }

    @Override
    public void removeChild(AcmeObject child) {
        if (child instanceof AcmeDesignRule) {
            removeDesignRule((AcmeDesignRule) child);
        } else if (child instanceof AcmeRepresentation) {
            drop(m_representations, (AcmeRepresentation) child);
        } else {
            super.removeChild(child);
        }
    }
}
