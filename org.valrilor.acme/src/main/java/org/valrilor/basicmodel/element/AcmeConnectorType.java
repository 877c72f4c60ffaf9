/*
 * A connector type whose prototype is an AcmeConnector made once, in the constructor, and named
 * PROTOTYPE.
 */
package org.valrilor.basicmodel.element;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeConnectorType;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A connector type.
 */
public class AcmeConnectorType extends AcmeElementType<IAcmeConnector, IAcmeConnectorType> implements IAcmeConnectorType {

    private final AcmeConnector m_prototype;

    public AcmeConnectorType(AcmeModel model, String name) {
        super(model, name);
        // The prototype kept is the one adoptPrototype returns, and getPrototype hands back that
        // same object on every call.
        m_prototype = adoptPrototype(new AcmeConnector(model, PROTOTYPE));
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_CONNECTOR_TYPE;
    }

    @Override
    public AcmeConnector getPrototype() {
        return m_prototype;
    }
}
