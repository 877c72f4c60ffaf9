package org.valrilor.basicmodel.model;

import org.valrilor.acme.model.IAcmeModelRef;

/**
 * A reference by name to a model that a model imports.
 */
public class AcmeModelRef implements IAcmeModelRef {

    private final String m_referencedName;

    public AcmeModelRef(String referencedName) {
        m_referencedName = referencedName;
    }

    @Override
    public String getReferencedName() {
        return m_referencedName;
    }
}
