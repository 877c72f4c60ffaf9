package org.valrilor.basicmodel.element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * An element type: its super types, by name, and its prototype, the instance named "prototype"
 * that carries what every instance of the type gets.
 *
 * @param <I> the kind of its instances
 * @param <T> the kind of the type itself
 */
public abstract class AcmeElementType<I extends IAcmeElementInstance, T extends IAcmeElementType>
        extends AcmeElement implements IAcmeElementType<I, T> {

    /** The name of every prototype. */
    public static final String PROTOTYPE = "prototype";

    /**
     * A list, so super types keep the order in which they were named.
     */
    private final List<AcmeElementTypeRef<T>> m_superTypes = new ArrayList<AcmeElementTypeRef<T>>();

    protected AcmeElementType(AcmeModel model, String name) {
        super(model, name);
    }

    /**
     * Makes this type the parent of its new prototype.
     */
    protected <E extends AcmeElementInstance<?, ?>> E adoptPrototype(E prototype) {
        // The prototype is in no child collection. It is found only through getPrototype, which
        // collectChildren lists.
        prototype.setParent(this);
        return prototype;
    }

    @Override
    public Set<AcmeElementTypeRef<T>> getSuperTypes() {
        return Collections.unmodifiableSet(new LinkedHashSet<AcmeElementTypeRef<T>>(m_superTypes));
    }

    /**
     * Adds a super type by name, after the others; a super type already named is kept.
     */
    public void addSuperType(String typeName) {
        // An exact name already present is skipped, with no change marked.
        for (AcmeElementTypeRef<T> ref : m_superTypes) {
            if (ref.getReferencedName().equals(typeName)) {
                return;
            }
        }
        m_superTypes.add(new AcmeElementTypeRef<T>(this, typeName));
        markChanged();
    }

    /**
     * Removes the super type of the given name, if any.
     */
    public void removeSuperType(String typeName) {
        // Every reference with that name is removed. A change is marked even when there is none.
        m_superTypes.removeIf(ref -> ref.getReferencedName().equals(typeName));
        markChanged();
    }

    @Override
    public void revalidateReferences() {
        for (AcmeElementTypeRef<T> ref : m_superTypes) {
            ref.revalidate();
        }
    }

    @Override
    protected void collectChildren(Map<String, Object> children) {
        super.collectChildren(children);
        // Put after the inherited children, so under "prototype" the prototype wins, and
        // checkNewName refuses that name for any new child.
        children.put(PROTOTYPE, getPrototype());
    }
}
