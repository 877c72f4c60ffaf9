package org.valrilor.acme.core.type;

import java.util.List;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A sequence property value.
 */
public interface IAcmeSequenceValue extends IAcmePropertyValue {

    /**
     * Returns the members in order.
     */
    List<? extends IAcmePropertyValue> getValues();
}
