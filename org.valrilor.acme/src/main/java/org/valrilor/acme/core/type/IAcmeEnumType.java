package org.valrilor.acme.core.type;

import java.util.List;
import org.valrilor.acme.core.IAcmeType;

/**
 * An enumeration property type, e.g. enum {red, green}.
 */
public interface IAcmeEnumType extends IAcmeType {

    /**
     * Returns the enumeration literals in declaration order.
     */
    List<String> getValues();
}
