package org.valrilor.acme.core.type;

import java.util.Set;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * A set property value.
 */
public interface IAcmeSetValue extends IAcmePropertyValue {

    /**
     * Returns the members.
     */
    Set<? extends IAcmePropertyValue> getValues();
}
