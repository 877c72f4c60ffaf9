package org.valrilor.basicmodel.element.property;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.property.IAcmePropertyType;
import org.valrilor.basicmodel.core.AcmeObject;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A named property type of a family, e.g. "Property Type Rate = int;".
 */
public class AcmePropertyType extends AcmeObject implements IAcmePropertyType {

    private final String m_name;
    private IAcmeType m_typeStructure;

    /**
     * @param structure the type the name stands for, or null; a type that is its own structure
     *            (a primitive type) passes null and returns itself from {@link #getTypeStructure()}
     */
    public AcmePropertyType(AcmeModel model, String name, IAcmeType structure) {
        super(model);
        m_name = name;
        m_typeStructure = structure;
    }

    @Override
    public String getName() {
        return m_name;
    }

    @Override
    public IAcmeType getTypeStructure() {
        // The null test comes first, so a structure set later wins even for a primitive. A
        // non-primitive with no structure returns null.
        return m_typeStructure == null && isPrimitive() ? this : m_typeStructure;
    }

    /**
     * Sets the type the name stands for.
     */
    public void setTypeStructure(IAcmeType structure) {
        m_typeStructure = structure;
    }

    /**
     * Whether the type is a primitive of the language (int, string, ...), its own structure.
     */
    protected boolean isPrimitive() {
        // Returning false here means this class is never its own structure; only an override
        // returning true makes getTypeStructure fall back to this object.
        return false;
    }

    @Override
    public String toString() {
        return "Property Type " + m_name;
    }
}
