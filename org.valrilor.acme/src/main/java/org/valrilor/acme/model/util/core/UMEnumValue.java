package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.type.IAcmeEnumValue;

/**
 * A free-standing enumeration value.
 */
public class UMEnumValue extends UMPropertyValue implements IAcmeEnumValue {

    private final String m_value;

    /**
     * @param value the enumeration literal
     */
    public UMEnumValue(String value) {
        // Not checked against any enum type here; AcmeTypeHelper checks membership.
        m_value = value;
    }

    @Override
    public String getValue() {
        return m_value;
    }
}
