package org.valrilor.acme.model.util.core;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.core.type.IAcmeRecordValue;

/**
 * A free-standing record value.
 */
public class UMRecordValue extends UMPropertyValue implements IAcmeRecordValue {

    private final Map<String, IAcmeRecordField> m_fields;

    /**
     * @param fields the fields with their values, keyed by field name; the map is copied and its
     *            order kept
     */
    public UMRecordValue(Map<String, ? extends IAcmeRecordField> fields) {
        // The copy shields the value from later changes to the caller's map.
        m_fields = Collections.unmodifiableMap(new LinkedHashMap<String, IAcmeRecordField>(fields));
    }

    @Override
    public IAcmeRecordField getField(String name) {
        // Null for a name the record has no field of; the type checks read that as a missing
        // field.
        return m_fields.get(name);
    }

    @Override
    public Collection<? extends IAcmeRecordField> getFields() {
        return m_fields.values();
    }
}
