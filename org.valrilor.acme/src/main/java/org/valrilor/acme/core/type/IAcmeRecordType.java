package org.valrilor.acme.core.type;

import java.util.List;
import org.valrilor.acme.core.IAcmeType;

/**
 * A record property type, e.g. record [x : int; y : int;].
 */
public interface IAcmeRecordType extends IAcmeType {

    /**
     * Returns the fields in declaration order; their values are null.
     */
    List<? extends IAcmeRecordField> getFields();
}
