package org.valrilor.acme.model.util.core;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyValue;

/**
 * Base of the property values that exist on their own, outside a model: values typed in an
 * editor or read from text. A value takes its type from the property it is given to.
 */
public abstract class UMPropertyValue implements IAcmePropertyValue {

    /**
     * Null until setEnclosingProperty is called; until then getType returns null too.
     */
    private IAcmeProperty m_enclosingProperty;
    /**
     * False until set.
     */
    private boolean m_isDefaultValue;

    /**
     * Sets the property the value belongs to.
     */
    public void setEnclosingProperty(IAcmeProperty property) {
        m_enclosingProperty = property;
    }

    @Override
    public IAcmeProperty getEnclosingProperty() {
        return m_enclosingProperty;
    }

    /**
     * Returns the type of the enclosing property, or null if the value belongs to no property or
     * the property has no type.
     */
    @Override
    public IAcmeType getType() {
        // Read on each call, so the value's type follows whatever type the property has now.
        return m_enclosingProperty == null ? null : m_enclosingProperty.getType();
    }

    /**
     * Marks the value as a default value (one the property has without being given it) or not.
     */
    public void setIsDefaultValue(boolean isDefaultValue) {
        m_isDefaultValue = isDefaultValue;
    }

    @Override
    public boolean getIsDefaultValue() {
        return m_isDefaultValue;
    }
}
