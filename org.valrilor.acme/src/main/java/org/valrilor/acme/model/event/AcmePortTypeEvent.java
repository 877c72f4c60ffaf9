package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmePortType;

/**
 * A port type was added or removed, or its super types changed.
 */
public class AcmePortTypeEvent extends AcmeEvent {

    private final IAcmeFamily m_family;
    private final IAcmePortType m_portType;

    /**
     * The family is held apart from the port type, so listeners get it even for a removal, when
     * the type may no longer lead back to it.
     */
    public AcmePortTypeEvent(AcmeModelEventType type, IAcmeFamily family, IAcmePortType portType) {
        super(type);
        m_family = family;
        m_portType = portType;
    }

    /**
     * Returns the family the type is declared in.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the port type.
     */
    public IAcmePortType getPortType() {
        return m_portType;
    }
}
