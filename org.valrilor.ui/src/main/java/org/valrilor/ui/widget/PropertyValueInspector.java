package org.valrilor.ui.widget;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.core.type.IAcmeStringValue;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.property.IAcmeProperty;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.valrilor.ui.view.element.part.propertyEditor.AcmeErroneousPropertyValue;
import org.valrilor.ui.view.element.part.propertyEditor.ComplexPropertyValueEditor;
import org.valrilor.ui.view.element.part.propertyEditor.PropertyValueCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Shows and edits the value of a property under a chosen type, through a
 * {@link PropertyValueCellEditor} that picks its page from that type, and the property's
 * description, kept as its "description" meta property.
 */
public class PropertyValueInspector extends Composite {

    /** Name of the meta property holding a property's description. */
    private static final String DESCRIPTION = "description";

    private final IAcmeProperty m_property;

    private final IAcmeLanguageHelper m_helper;

    private final PropertyValueCellEditor m_valueEditor;

    private final Text m_descriptionText;

    private IAcmeType m_type;

    private IAcmeElement m_context;

    public PropertyValueInspector(Composite parent, int style, IAcmeProperty property,
            IAcmeLanguageHelper helper, ComplexPropertyValueEditor[] editors) {
        super(parent, style);
        m_property = property;
        m_helper = helper;
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        new Label(this, SWT.RIGHT).setText("Value:");
        m_valueEditor = new PropertyValueCellEditor(this, helper, editors);
        m_valueEditor.getControl().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Cell editor controls are created hidden, since a viewer normally shows them only while a
        // cell is edited. Here the control is a permanent field, so it is shown explicitly.
        m_valueEditor.getControl().setVisible(true);
        new Label(this, SWT.RIGHT).setText("Description:");
        m_descriptionText = new Text(this, SWT.SINGLE | SWT.BORDER);
        m_descriptionText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        IAcmeProperty description = property.getProperty(DESCRIPTION);
        // A missing description, or one whose value is not a string, leaves the field empty.
        if (description != null && description.getValue() instanceof IAcmeStringValue) {
            m_descriptionText.setText(((IAcmeStringValue) description.getValue()).getValue());
        }
    }

    public void setContext(IAcmeElement context) {
        m_context = context;
    }

    /**
     * Shows the value editor's page for the type, keeping the text entered so far.
     */
    public void setType(IAcmeType type) {
        m_type = type;
        // Wrapping the text in an unparsed value makes the editor take its page from this type
        // rather than from a property.
        m_valueEditor.setValue(new AcmeErroneousPropertyValue(currentText(), type, null));
    }

    /**
     * Shows the property's value; a property without one shows an empty field of the current type.
     */
    public void inspectValue(IAcmeProperty property) {
        IAcmePropertyValue value = property.getValue();
        // The parsed value is shown only while no type is chosen or the chosen type is the same
        // object as the property's type. Otherwise its text is shown under the chosen type.
        if (value != null && (m_type == null || m_type == property.getType())) {
            m_valueEditor.setValue(value);
        } else {
            // A property without a value shows as empty text.
            String text = value == null ? "" : m_helper.propertyValueToString(value, null);
            m_valueEditor.setValue(new AcmeErroneousPropertyValue(text, m_type, null));
        }
    }

    /**
     * Returns the value entered, parsed in the context element.
     * @throws AcmeException if the text entered is not a value
     */
    public IAcmePropertyValue getPropertyValue() throws AcmeException {
        Object value = m_valueEditor.getValue();
        if (value instanceof AcmeErroneousPropertyValue) {
            // The text is parsed in m_context, which stays null until setContext is called.
            return m_helper.propertyValueFromString(((AcmeErroneousPropertyValue) value).getValue(), m_context);
        }
        // A null from the editor is reported as an error, never returned.
        if (value == null) {
            throw new AcmeException("Not a value: " + currentText());
        }
        return (IAcmePropertyValue) value;
    }

    /**
     * Returns the meta properties of the property, apart from its description.
     */
    public List<IAcmeProperty> getMetaProperties() {
        // The list is copied so that removing the description leaves the property's own list
        // untouched.
        List<IAcmeProperty> metaProperties = new ArrayList<IAcmeProperty>(m_property.getProperties());
        metaProperties.remove(m_property.getProperty(DESCRIPTION));
        return metaProperties;
    }

    public String getDescription() {
        return m_descriptionText.getText();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The state is set on each child as well, so each child's own enabled state follows the
        // inspector.
        m_valueEditor.getControl().setEnabled(enabled);
        m_descriptionText.setEnabled(enabled);
    }

    /** The text shown by the value editor's current page. */
    private String currentText() {
        Object value = m_valueEditor.getValue();
        if (value instanceof AcmeErroneousPropertyValue) {
            return ((AcmeErroneousPropertyValue) value).getValue();
        }
        if (value instanceof IAcmePropertyValue) {
            String text = m_helper.propertyValueToString((IAcmePropertyValue) value, null);
            // One pair of enclosing quotes is stripped so a string shows as its bare text: "abc"
            // in quotes becomes abc. A lone quote, of length 1, is kept as it is.
            return text.startsWith("\"") && text.endsWith("\"") && text.length() > 1
                    ? text.substring(1, text.length() - 1) : text;
        }
        return "";
    }
}
