package org.valrilor.acme.core.type;

import java.util.Collection;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A record property value.
 */
public interface IAcmeRecordValue extends IAcmePropertyValue {

    /**
     * Returns the field of the given name, or null if the record has none.
     */
    IAcmeRecordField getField(String name);

    /**
     * Returns all fields in order.
     */
    Collection<? extends IAcmeRecordField> getFields();
}
