package org.valrilor.acme.element.property;

import org.valrilor.acme.core.IAcmeType;

/**
 * A named property type declared in a family.
 */
public interface IAcmePropertyType extends IAcmeType {

    /**
     * Returns the type the name stands for, e.g. the record type of "Property Type T = record
     * [...]".
     */
    IAcmeType getTypeStructure();
}
