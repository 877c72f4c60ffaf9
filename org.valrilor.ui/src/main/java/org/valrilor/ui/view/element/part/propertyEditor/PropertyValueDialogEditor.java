package org.valrilor.ui.view.element.part.propertyEditor;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.core.type.IAcmeRecordType;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * A cell editor for a record, sequence or set value: it shows the value as Acme text and edits it
 * in a dialog that subclasses open. The type a dialog should edit comes from the enclosing
 * property, or, for a value that does not parse, from {@link #setDesiredType(IAcmeType)}.
 */
public abstract class PropertyValueDialogEditor extends DialogCellEditor {

    protected final IAcmeLanguageHelper m_helper;

    protected IAcmeProperty m_property;

    protected IAcmeRecordType m_desiredType;

    public PropertyValueDialogEditor(Composite parent, IAcmeLanguageHelper helper, IAcmeProperty property) {
        super(parent);
        m_helper = helper;
        m_property = property;
    }

    /**
     * Takes the type a value without a parsed form is edited as.
     */
    protected abstract void setDesiredType(IAcmeType type);

    public void setPropertyValue(IAcmePropertyValue value) {
        setValue(value);
    }

    @Override
    protected void doSetValue(Object value) {
        // An unparsed value carries its own type, which wins over the property's type. When
        // neither applies, the desired type set earlier is kept.
        if (value instanceof AcmeErroneousPropertyValue) {
            setDesiredType(((AcmeErroneousPropertyValue) value).getType());
        } else if (m_property != null) {
            setDesiredType(m_property.getType());
        }
        // The desired type is set first because the superclass stores the value and then calls
        // updateContents to show it.
        super.doSetValue(value);
    }

    @Override
    protected void updateContents(Object value) {
        // An unparsed value shows its raw text and a parsed one its Acme text. Anything else, null
        // included, goes to the superclass unchanged.
        if (value instanceof AcmeErroneousPropertyValue) {
            value = ((AcmeErroneousPropertyValue) value).getValue();
        } else if (value instanceof IAcmePropertyValue) {
            value = m_helper.propertyValueToString((IAcmePropertyValue) value, null);
        }
        super.updateContents(value);
    }
}
