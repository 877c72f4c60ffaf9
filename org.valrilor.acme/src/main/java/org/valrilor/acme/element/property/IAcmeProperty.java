package org.valrilor.acme.element.property;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.IAcmeElement;

/**
 * A property: a name, a type and a value. Properties can have properties of their own (meta
 * properties).
 */
public interface IAcmeProperty extends IAcmeElement, IAcmePropertyBearer {

    /**
     * Returns the object the property belongs to.
     */
    IAcmePropertyBearer getBearer();

    /**
     * Returns the type of the property, or null if it has none.
     */
    IAcmeType getType();

    /**
     * Returns the value, or null if it has none.
     */
    IAcmePropertyValue getValue();
}
