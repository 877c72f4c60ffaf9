package org.valrilor.acme.model.util.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.valrilor.acme.core.type.IAcmeRecordField;
import org.valrilor.acme.core.type.IAcmeRecordType;

/**
 * A free-standing record type, e.g. one built in the record type editor.
 */
public class UMRecordType implements IAcmeRecordType {

    private final List<IAcmeRecordField> m_fields;

    /**
     * @param fields the fields keyed by name, in the order of the map
     */
    public UMRecordType(Map<String, ? extends IAcmeRecordField> fields) {
        // Copies the fields in the map's iteration order: a LinkedHashMap gives its insertion
        // order, a HashMap an unspecified one.
        m_fields = Collections.unmodifiableList(new ArrayList<IAcmeRecordField>(fields.values()));
    }

    @Override
    public List<? extends IAcmeRecordField> getFields() {
        return m_fields;
    }

    /**
     * Returns the Acme notation of the type, e.g. "record [x : int; y : float; ]"; a field
     * without a type is written by its name alone.
     */
    @Override
    public String getName() {
        StringBuilder name = new StringBuilder("record [");
        for (IAcmeRecordField field : m_fields) {
            name.append(field.getName());
            if (field.getType() != null) {
                name.append(" : ").append(field.getType().getName());
            }
            // Every field, the last too, ends in "; ", so a record type without fields gives
            // "record []".
            name.append("; ");
        }
        return name.append("]").toString();
    }
}
