package org.valrilor.acme.core.type;

import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * An int property value.
 */
public interface IAcmeIntValue extends IAcmePropertyValue {

    /**
     * Returns the value.
     */
    int getValue();
}
