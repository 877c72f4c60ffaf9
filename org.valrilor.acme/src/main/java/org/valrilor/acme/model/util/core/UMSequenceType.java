package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeSequenceType;

/**
 * A free-standing sequence type, e.g. one defined in the property type editor.
 */
public class UMSequenceType implements IAcmeSequenceType {

    /**
     * Not final: setSequenceParameterType changes it in place, so getName and subtype checks
     * change for every holder of this instance.
     */
    private IAcmeType m_memberType;

    /**
     * @param memberType the type of the members, or null for a sequence of any values
     */
    public UMSequenceType(IAcmeType memberType) {
        m_memberType = memberType;
    }

    /**
     * Sets the type of the members; null stands for any values.
     */
    public void setSequenceParameterType(IAcmeType memberType) {
        m_memberType = memberType;
    }

    @Override
    public IAcmeType getSequenceType() {
        return m_memberType;
    }

    /**
     * Returns the Acme notation of the type, e.g. "sequence &lt;int&gt;", or "sequence" for a
     * sequence of any values.
     */
    @Override
    public String getName() {
        return m_memberType == null ? "sequence" : "sequence <" + m_memberType.getName() + ">";
    }
}
