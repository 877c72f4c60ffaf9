package org.valrilor.acme.core.type;

import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A boolean property value.
 */
public interface IAcmeBooleanValue extends IAcmePropertyValue {

    /**
     * Returns the value.
     */
    boolean getValue();
}
