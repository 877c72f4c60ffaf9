/*
 * Carries a property value that is kept only as its raw string, together with the type and the
 * property it was meant for. It lets such text stand where an IAcmePropertyValue is expected
 * without being parsed.
 */
package org.valrilor.ui.view.element.part.propertyEditor;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyValue;

public class AcmeErroneousPropertyValue implements IAcmePropertyValue {
    private final String m_value;
    private final IAcmeType m_type;
    private final IAcmeProperty m_property;

    public AcmeErroneousPropertyValue(String value, IAcmeType type, IAcmeProperty property) {
        this.m_value = value;
        this.m_type = type;
        this.m_property = property;
    }

    @Override
    public IAcmeType getType() {
        return this.m_type;
    }

    @Override
    public boolean getIsDefaultValue() {
        // Such a value is never reported as a default, whatever its type or property.
        return false;
    }

    @Override
    public IAcmeProperty getEnclosingProperty() {
        return this.m_property;
    }

    public String getValue() {
        return this.m_value;
    }
}
