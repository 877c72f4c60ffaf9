package org.valrilor.basicmodel.model;

import org.valrilor.acme.model.IAcmeModelRef;

/**
 * A reference by name to a model that a model imports, with the imported model once it is
 * resolved (see {@link AcmeModel#resolveModelReference(AcmeModelRef, AcmeModel)}).
 */
public class AcmeModelRef implements IAcmeModelRef {

    private final String m_referencedName;
    /**
     * Null until the reference is resolved. The setter is package-private, so only this package
     * can set it; outside code can only read it.
     */
    private AcmeModel m_referencedModel;

    public AcmeModelRef(String referencedName) {
        m_referencedName = referencedName;
    }

    @Override
    public String getReferencedName() {
        return m_referencedName;
    }

    @Override
    public AcmeModel getReferencedModel() {
        return m_referencedModel;
    }

    void setReferencedModel(AcmeModel referencedModel) {
        m_referencedModel = referencedModel;
    }
}
