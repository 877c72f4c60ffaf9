package org.valrilor.acme.core.type;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A field of a record type or of a record value.
 */
public interface IAcmeRecordField {

    /**
     * Returns the field name.
     */
    String getName();

    /**
     * Returns the declared type of the field, or null if it has none.
     */
    IAcmeType getType();

    /**
     * Returns the value of the field in a record value, or null in a record type.
     */
    IAcmePropertyValue getValue();
}
