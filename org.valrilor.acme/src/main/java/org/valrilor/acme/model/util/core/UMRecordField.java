package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A field of a free-standing record type or record value.
 */
public class UMRecordField implements IAcmeRecordField {

    private final String m_name;
    private final IAcmeType m_type;
    /**
     * One class serves record types (value null) and record values; the type checks take a null
     * type as accepting any value.
     */
    private final IAcmePropertyValue m_value;

    /**
     * @param name the field name
     * @param type the field type, or null
     * @param value the field value, or null in a record type
     */
    public UMRecordField(String name, IAcmeType type, IAcmePropertyValue value) {
        m_name = name;
        m_type = type;
        m_value = value;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public IAcmeType getType() {
        return m_type;
    }

    @Override
    public IAcmePropertyValue getValue() {
        return m_value;
    }
}
