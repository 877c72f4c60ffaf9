/*
 * Shows one structured value editor inside a modal JFace dialog. Call setValue before the dialog
 * opens, because createDialogArea builds the editor's widgets and then loads the stored value into
 * them. On OK, the editor's current value is copied back into the dialog so getValue can return
 * it.
 */
package org.valrilor.ui.view.element.part.propertyEditor;

import org.valrilor.acme.core.IAcmeType;
import org.valrilor.acme.element.property.IAcmePropertyValue;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Simple dialog window to contain a (complex) property editor.
 */
public class ComplexValueEditorDialog extends Dialog {
    private ComplexPropertyValueEditor m_editor;
    private IAcmePropertyValue m_value;
    private IAcmeType m_type;

    public ComplexValueEditorDialog(Shell parentShell, IAcmeType type, ComplexPropertyValueEditor editor) {
        super(parentShell);
        m_type = type;
        m_editor = editor;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        area.setLayout(new GridLayout());
        // The editor widget is set to fill the dialog, with a preferred height of 200 pixels.
        Composite edComp = m_editor.createContents(area, m_type);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.heightHint = 200;
        edComp.setLayoutData(gridData);

        // This must come after createContents, because the editor needs its widgets to exist
        // before it can show the value.
        m_editor.setValue(m_value, m_type);

        return area;
    }

    public Object getValue() {
        // The editor's value wins when it is not null. Otherwise the value given to setValue, or
        // saved on OK, is returned.
        if (m_editor.getValue() != null)
            return m_editor.getValue();
        return m_value;
    }

    @Override
    protected void okPressed() {
        // The value is read before super.okPressed closes the dialog and disposes the editor's
        // widgets.
        m_value = m_editor.getValue();
        super.okPressed();
    }

    public void setValue(IAcmePropertyValue value) {
        m_value = value;
    }
}
