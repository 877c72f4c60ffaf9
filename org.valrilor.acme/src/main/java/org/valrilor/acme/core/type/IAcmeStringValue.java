package org.valrilor.acme.core.type;

import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A string property value.
 */
public interface IAcmeStringValue extends IAcmePropertyValue {

    /**
     * Returns the value, without quotes.
     */
    String getValue();
}
