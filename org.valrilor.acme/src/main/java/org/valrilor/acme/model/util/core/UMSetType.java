package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.type.IAcmeSetType;

/**
 * A free-standing set type, e.g. one defined in the property type editor.
 */
public class UMSetType implements IAcmeSetType {

    /**
     * Not final: setSetParameterType changes it in place, so getName and subtype checks change for
     * every holder.
     */
    private IAcmeType m_memberType;

    /**
     * @param memberType the type of the members, or null for a set of any values
     */
    public UMSetType(IAcmeType memberType) {
        m_memberType = memberType;
    }

    /**
     * Sets the type of the members; null stands for any values.
     */
    public void setSetParameterType(IAcmeType memberType) {
        m_memberType = memberType;
    }

    @Override
    public IAcmeType getSetType() {
        return m_memberType;
    }

    /**
     * Returns the Acme notation of the type, e.g. "set {int}", or "set" for a set of any values.
     */
    @Override
    public String getName() {
        return m_memberType == null ? "set" : "set {" + m_memberType.getName() + "}";
    }
}
