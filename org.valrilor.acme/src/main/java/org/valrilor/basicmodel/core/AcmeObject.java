package org.valrilor.basicmodel.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.type.IAcmeInheritable;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * Base of every object of a basic model. It knows the model it belongs to and, in a unified model,
 * the source objects it inherits from (empty for an object declared where it is).
 */
public abstract class AcmeObject implements IAcmeObject, IAcmeInheritable {

    private final AcmeModel m_model;
    /**
     * Empty by default, so an object is not inherited until sources are set.
     */
    private Set<IAcmeObject> m_inheritedSources = Collections.emptySet();

    protected AcmeObject(AcmeModel model) {
        m_model = model;
    }

    /**
     * Returns the model the object belongs to.
     */
    public AcmeModel getModel() {
        return m_model;
    }

    /**
     * Records the objects of types, super types or families this object inherits from.
     */
    public void setInheritedSources(Set<IAcmeObject> sources) {
        // Copied, so later changes to the argument do not reach this object; the order is kept,
        // duplicates are dropped, and callers get a read-only set. A null argument throws.
        m_inheritedSources = Collections.unmodifiableSet(new LinkedHashSet<IAcmeObject>(sources));
    }

    /**
     * Returns the objects recorded by {@link #setInheritedSources(Set)}.
     */
    public Set<IAcmeObject> getInheritedSources() {
        return m_inheritedSources;
    }

    /**
     * Whether the object comes from something it inherits from.
     */
    @Override
    public boolean isInherited() {
        return !m_inheritedSources.isEmpty();
    }

    /**
     * Tells the model that its content changed, so that name references resolve again.
     */
    protected void markChanged() {
        m_model.markChanged();
    }
}
