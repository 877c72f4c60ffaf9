/*
 * Holds an ordered, fixed list of member values outside any model, with the type taken from the
 * enclosing property.
 */
package org.valrilor.acme.model.util.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.valrilor.acme.core.type.IAcmeSequenceValue;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A free-standing sequence value.
 */
public class UMSequenceValue extends UMPropertyValue implements IAcmeSequenceValue {

    private final List<IAcmePropertyValue> m_values;

    /**
     * @param values the members in order; the list is copied
     */
    public UMSequenceValue(List<? extends IAcmePropertyValue> values) {
        // The copy keeps order and duplicates, and later changes to the caller's list do not show
        // here; a null list throws from the ArrayList copy.
        m_values = Collections.unmodifiableList(new ArrayList<IAcmePropertyValue>(values));
    }

    @Override
    public List<? extends IAcmePropertyValue> getValues() {
        return m_values;
    }
}
