package org.valrilor.acme.rule;

import org.valrilor.acme.core.IAcmeType;

/**
 * The type of a set in an Armani expression: a set of the members of one type (restricted), or
 * a set whose member type is not known (unrestricted, written plain <code>set</code>).
 */
public class SetType implements IAcmeType {

    /**
     * Typed Object; getName only reads it as an IAcmeType.
     */
    private final Object m_reference;

    /**
     * @param reference the type of the members, or null for an unrestricted set
     */
    public SetType(Object reference) {
        m_reference = reference;
    }

    /**
     * Whether the members may be of any type.
     */
    public boolean isUnrestricted() {
        return m_reference == null;
    }

    /**
     * Returns the type of the members (an IAcmeType), or null for an unrestricted set.
     */
    public Object getReference() {
        return m_reference;
    }

    @Override
    public String getName() {
        // Written without a space, e.g. "set{int}"; a reference that is not an IAcmeType is
        // written as plain "set".
        return m_reference instanceof IAcmeType ? "set{" + ((IAcmeType) m_reference).getName() + "}"
                : "set";
    }
}
