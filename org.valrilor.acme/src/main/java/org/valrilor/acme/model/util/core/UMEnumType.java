package org.valrilor.acme.model.util.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.valrilor.acme.core.type.IAcmeEnumType;

/**
 * A free-standing enumeration type, e.g. one defined in the property type editor.
 */
public class UMEnumType implements IAcmeEnumType {

    private final List<String> m_values;

    /**
     * @param values the literals in order; the list is copied
     */
    public UMEnumType(List<String> values) {
        // Copied, so later changes to the caller's list do not reach the type; order and
        // duplicates are kept.
        m_values = Collections.unmodifiableList(new ArrayList<String>(values));
    }

    @Override
    public List<String> getValues() {
        return m_values;
    }

    /**
     * Returns the Acme notation of the type, e.g. "enum {red, green}".
     */
    @Override
    public String getName() {
        // An empty list gives "enum {}".
        return "enum {" + String.join(", ", m_values) + "}";
    }
}
