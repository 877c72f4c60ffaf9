package org.valrilor.basicmodel.core;

import org.valrilor.acme.element.IAcmeReference;
import org.valrilor.basicmodel.element.AcmeElement;

/**
 * A reference by name, resolved in the scope of an element. The target is kept until the model
 * changes, then looked up again; {@link #revalidate()} looks it up at once.
 */
public class AcmeReference implements IAcmeReference {

    private final AcmeElement m_scope;
    private final String m_referencedName;
    private Object m_target;
    /**
     * Starts at -1 so the first getTarget resolves, unless the model's generation is -1 itself.
     */
    private long m_generation = -1;

    /**
     * @param scope the element the name is resolved from
     * @param referencedName the name as written, simple or dotted
     */
    public AcmeReference(AcmeElement scope, String referencedName) {
        m_scope = scope;
        m_referencedName = referencedName;
    }

    @Override
    public String getReferencedName() {
        return m_referencedName;
    }

    @Override
    public boolean isSatisfied() {
        // Resolves the name first if the model has changed.
        return getTarget() != null;
    }

    @Override
    public Object getTarget() {
        // Any difference, not only an increase, leads to a new lookup.
        if (m_generation != m_scope.getModel().getGeneration()) {
            revalidate();
        }
        return m_target;
    }

    /**
     * Resolves the name again.
     */
    public void revalidate() {
        m_target = resolve(m_scope, m_referencedName);
        // A null result is kept too, so an unresolved name stays null until the generation
        // changes.
        m_generation = m_scope.getModel().getGeneration();
    }

    /**
     * Returns the object the name stands for in the scope, or null; by default any name visible
     * from the scope.
     */
    protected Object resolve(AcmeElement scope, String name) {
        // Subclasses override this to narrow what the name may stand for.
        return scope.lookupName(name, true);
    }

    /**
     * Returns the element the name is resolved from.
     */
    protected AcmeElement getScope() {
        return m_scope;
    }
}
