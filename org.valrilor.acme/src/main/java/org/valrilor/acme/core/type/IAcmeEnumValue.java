package org.valrilor.acme.core.type;

import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A value of an enumeration type.
 */
public interface IAcmeEnumValue extends IAcmePropertyValue {

    /**
     * Returns the enumeration literal.
     */
    String getValue();
}
