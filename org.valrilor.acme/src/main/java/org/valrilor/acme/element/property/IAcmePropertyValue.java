package org.valrilor.acme.element.property;

import org.valrilor.acme.core.IAcmeType;

/**
 * The value of a property.
 */
public interface IAcmePropertyValue {

    /**
     * Returns the type of the value, or null if it is not known.
     */
    IAcmeType getType();

    /**
     * Whether the value is the default value rather than one given to the property.
     */
    boolean getIsDefaultValue();

    /**
     * Returns the property the value belongs to, or null.
     */
    IAcmeProperty getEnclosingProperty();
}
