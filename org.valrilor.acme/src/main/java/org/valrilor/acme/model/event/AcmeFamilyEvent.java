package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeFamily;

/**
 * A family was added, removed or renamed, or its super families changed.
 */
public class AcmeFamilyEvent extends AcmeEvent {

    private final IAcmeFamily m_family;

    /**
     * The type says which of the changes above happened; it is not checked against them.
     */
    public AcmeFamilyEvent(AcmeModelEventType type, IAcmeFamily family) {
        super(type);
        m_family = family;
    }

    /**
     * Returns the family.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }
}
