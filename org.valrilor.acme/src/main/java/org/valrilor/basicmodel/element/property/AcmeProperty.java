package org.valrilor.basicmodel.element.property;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyBearer;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.acme.model.util.core.UMPropertyValue;
import org.valrilor.basicmodel.element.AcmePropertyBearer;
import org.valrilor.basicmodel.model.AcmeModel;

/**
 * A property: a type (a property type, a primitive or an anonymous type structure) and a value,
 * either of which may be missing. In a unified model the type and the value may be inherited.
 */
public class AcmeProperty extends AcmePropertyBearer implements IAcmeProperty {

    private IAcmeType m_type;
    private IAcmePropertyValue m_value;
    /**
     * The two flags are kept apart from the type and the value, and setting a type or value never
     * changes them.
     */
    private boolean m_typeInherited;
    private boolean m_valueInherited;

    public AcmeProperty(AcmeModel model, String name) {
        super(model, name);
    }

    @Override
    public AcmeCategory getCategory() {
        return AcmeCategory.ACME_PROPERTY;
    }

    @Override
    public IAcmePropertyBearer getBearer() {
        // The parent must be a property bearer, else the cast throws ClassCastException; with no
        // parent this returns null.
        return (IAcmePropertyBearer) getParent();
    }

    @Override
    public IAcmeType getType() {
        return m_type;
    }

    /**
     * Sets the type; null leaves the property untyped.
     */
    public void setPropertyType(IAcmeType type) {
        m_type = type;
    }

    @Override
    public IAcmePropertyValue getValue() {
        return m_value;
    }

    /**
     * Sets the value; null leaves the property without value. A free-standing value that belongs
     * to no property yet comes to belong to this one.
     */
    public void setValue(IAcmePropertyValue value) {
        // Only a value owned by no property yet is claimed. A value that already has an enclosing
        // property keeps that one, even though this property then holds it too.
        if (value instanceof UMPropertyValue && value.getEnclosingProperty() == null) {
            ((UMPropertyValue) value).setEnclosingProperty(this);
        }
        m_value = value;
    }

    /**
     * Marks the type as inherited or declared here.
     */
    public void setTypeInherited(boolean typeInherited) {
        m_typeInherited = typeInherited;
    }

    /**
     * Whether the type is inherited.
     */
    public boolean isTypeInherited() {
        return m_typeInherited;
    }

    /**
     * Marks the value as inherited or given here.
     */
    public void setValueInherited(boolean valueInherited) {
        m_valueInherited = valueInherited;
    }

    /**
     * Whether the value is inherited.
     */
    public boolean isValueInherited() {
        return m_valueInherited;
    }
}
