package org.valrilor.acme.model.util;

import org.valrilor.acme.element.IAcmeReference;

/**
 * A reference that is resolved when it is made: it names a given object, or nothing.
 */
public class UMReference implements IAcmeReference {

    private final String m_referencedName;
    private final Object m_target;

    /**
     * @param referencedName the name the reference is written with
     * @param target the object named, or null for an unsatisfied reference
     */
    public UMReference(String referencedName, Object target) {
        m_referencedName = referencedName;
        m_target = target;
    }

    @Override
    public String getReferencedName() {
        return m_referencedName;
    }

    @Override
    public boolean isSatisfied() {
        // Satisfaction depends on the target alone: a reference can carry a name and still be
        // unsatisfied, as the inner end of an unbound UMBinding is.
        return m_target != null;
    }

    @Override
    public Object getTarget() {
        return m_target;
    }
}
