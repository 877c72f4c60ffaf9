package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.acme.element.IAcmeGenericElementInstance;
import org.valrilor.acme.element.IAcmeGenericElementType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * An instance of a generic element type; such instances are the prototypes of generic element types.
 */
public class AcmeGenericElementInstance extends AcmeElementInstance<IAcmeFamily, IAcmeGenericElementType> implements IAcmeGenericElementInstance {

    public AcmeGenericElementInstance(AcmeModel model, String name) {
        super(model, name);
    }

    /**
     * Generic instances report the plain element category; their type, AcmeGenericElementType,
     * reports ACME_ELEMENT_TYPE.
     */
    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_ELEMENT;
    }
}
