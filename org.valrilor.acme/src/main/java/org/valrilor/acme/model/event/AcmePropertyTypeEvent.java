package org.valrilor.acme.model.event;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.property.IAcmePropertyType;

/**
 * A property type was added or removed.
 */
public class AcmePropertyTypeEvent extends AcmeEvent {

    private final IAcmeFamily m_family;
    private final IAcmePropertyType m_propertyType;

    /**
     * The family is held apart from the property type, so listeners get it even for a deletion,
     * when the type may no longer lead back to it.
     */
    public AcmePropertyTypeEvent(AcmeModelEventType type, IAcmeFamily family,
            IAcmePropertyType propertyType) {
        super(type);
        m_family = family;
        m_propertyType = propertyType;
    }

    /**
     * Returns the family the type is declared in.
     */
    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the property type.
     */
    public IAcmePropertyType getPropertyType() {
        return m_propertyType;
    }
}
