package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeComponentType;
import org.valrilor.acme.element.IAcmeFamily;

/**
 * A component type was added or removed, or its super types changed.
 */
public class AcmeComponentTypeEvent extends AcmeEvent {

    private final IAcmeFamily m_family;
    private final IAcmeComponentType m_componentType;

    /**
     * The family comes before the type here, unlike element events, where the element comes before
     * its system. Serves created, deleted and super type events.
     */
    public AcmeComponentTypeEvent(AcmeModelEventType type, IAcmeFamily family,
            IAcmeComponentType componentType) {
        super(type);
        m_family = family;
        m_componentType = componentType;
    }

    /**
     * Returns the family the type is declared in.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the component type.
     */
    public IAcmeComponentType getComponentType() {
        return m_componentType;
    }
}
