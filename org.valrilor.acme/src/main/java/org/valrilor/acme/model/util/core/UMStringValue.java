package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.type.IAcmeStringValue;

/**
 * A free-standing string property value.
 */
public class UMStringValue extends UMPropertyValue implements IAcmeStringValue {

    private final String m_value;

    /**
     * Creates the value the empty string.
     */
    public UMStringValue() {
        // The default is the empty string, not null, so getValue returns no null for this
        // constructor.
        this("");
    }

    public UMStringValue(String value) {
        m_value = value;
    }

    @Override
    public String getValue() {
        return m_value;
    }
}
