package org.valrilor.acme.model.event;

import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;

/**
 * A property was added or removed, or its type or value was set.
 */
public class AcmePropertyEvent extends AcmeEvent {

    private final IAcmePropertyBearer m_bearer;
    private final IAcmeProperty m_property;

    /**
     * One class covers creation, deletion and type or value changes; the type tells which, and the
     * bearer stays known after a deletion.
     */
    public AcmePropertyEvent(AcmeModelEventType type, IAcmePropertyBearer bearer,
            IAcmeProperty property) {
        super(type);
        m_bearer = bearer;
        m_property = property;
    }

    /**
     * Returns the object the property belongs to.
     */
    public IAcmePropertyBearer getBearer() {
        return m_bearer;
    }

    /**
     * Returns the property.
     */
    public IAcmeProperty getProperty() {
        return m_property;
    }
}
