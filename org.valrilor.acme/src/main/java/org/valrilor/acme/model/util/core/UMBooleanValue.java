/*
 * Holds a fixed boolean property value outside any model; the enclosing property and the type come
 * from UMPropertyValue, and the value never changes after construction.
 */
package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.type.IAcmeBooleanValue;

/**
 * A free-standing boolean property value.
 */
public class UMBooleanValue extends UMPropertyValue implements IAcmeBooleanValue {

    private final boolean m_value;

    /**
     * Creates the value false.
     */
    public UMBooleanValue() {
        this(false);
    }

    public UMBooleanValue(boolean value) {
        m_value = value;
    }

    @Override
    public boolean getValue() {
        return m_value;
    }
}
