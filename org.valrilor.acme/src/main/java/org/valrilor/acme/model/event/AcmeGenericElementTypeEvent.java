package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeGenericElementType;

/**
 * A generic element type was added or removed, or its super types changed.
 */
public class AcmeGenericElementTypeEvent extends AcmeEvent {

    private final IAcmeFamily m_family;
    private final IAcmeGenericElementType m_genericElementType;

    /**
     * The family is held apart from the type, so listeners get it even for a removal, when the
     * type may no longer lead back to it.
     */
    public AcmeGenericElementTypeEvent(AcmeModelEventType type, IAcmeFamily family,
            IAcmeGenericElementType genericElementType) {
        super(type);
        m_family = family;
        m_genericElementType = genericElementType;
    }

    /**
     * Returns the family the type is declared in.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the generic element type.
     */
    public IAcmeGenericElementType getGenericElementType() {
        return m_genericElementType;
    }
}
