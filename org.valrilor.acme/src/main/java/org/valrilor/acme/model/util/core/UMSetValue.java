/*
 * Holds a fixed set of member values outside any model, copied once at construction.
 */
package org.valrilor.acme.model.util.core;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import org.valrilor.acme.core.type.IAcmeSetValue;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A free-standing set value.
 */
public class UMSetValue extends UMPropertyValue implements IAcmeSetValue {

    private final Set<IAcmePropertyValue> m_values;

    /**
     * @param values the members; the set is copied
     */
    public UMSetValue(Set<? extends IAcmePropertyValue> values) {
        // LinkedHashSet keeps the order in which the given set iterated, so getValues returns
        // members in that order; later changes to the caller's set do not show here.
        m_values = Collections.unmodifiableSet(new LinkedHashSet<IAcmePropertyValue>(values));
    }

    @Override
    public Set<? extends IAcmePropertyValue> getValues() {
        return m_values;
    }
}
