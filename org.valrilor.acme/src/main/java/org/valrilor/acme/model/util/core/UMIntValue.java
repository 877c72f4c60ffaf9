/*
 * Holds an immutable int property value outside any model, taking its type from the enclosing
 * property.
 */
package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.type.IAcmeIntValue;

/**
 * A free-standing int property value.
 */
public class UMIntValue extends UMPropertyValue implements IAcmeIntValue {

    private final int m_value;

    public UMIntValue(int value) {
        m_value = value;
    }

    @Override
    public int getValue() {
        return m_value;
    }
}
