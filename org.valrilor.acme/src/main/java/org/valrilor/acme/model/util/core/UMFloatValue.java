/*
 * Holds an immutable float property value outside any model; the no-argument constructor passes 0f
 * to the one-argument constructor.
 */
package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.type.IAcmeFloatValue;

/**
 * A free-standing float property value.
 */
public class UMFloatValue extends UMPropertyValue implements IAcmeFloatValue {

    private final float m_value;

    /**
     * Creates the value 0.0.
     */
    public UMFloatValue() {
        this(0f);
    }

    public UMFloatValue(float value) {
        m_value = value;
    }

    @Override
    public float getValue() {
        return m_value;
    }
}
