package org.valrilor.acme.core.type;

import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A float property value.
 */
public interface IAcmeFloatValue extends IAcmePropertyValue {

    /**
     * Returns the value.
     */
    float getValue();
}
