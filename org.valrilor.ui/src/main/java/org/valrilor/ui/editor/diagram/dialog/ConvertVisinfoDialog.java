package org.valrilor.ui.editor.diagram.dialog;

import org.valrilor.acme.element.IAcmeSystem;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Confirms the conversion of a system's old vis-x, vis-y, vis-width, vis-height and vis-bendpoints
 * properties into layout information, and asks whether the old properties are deleted afterwards.
 */
public class ConvertVisinfoDialog extends Dialog
{
    private final IAcmeSystem m_system;

    private Button m_deleteButton;

    private boolean m_deleteOldProperties;

    public ConvertVisinfoDialog(Shell shell, IAcmeSystem system)
    {
        super(shell);
        m_system = system;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText("Convert Visinfo");
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        new Label(area, SWT.WRAP).setText("Move the vis-x, vis-y, vis-width, vis-height and vis-bendpoints properties"
                + " of the elements of " + m_system.getName() + " into their layout.");
        m_deleteButton = new Button(area, SWT.CHECK);
        m_deleteButton.setText("Delete the old properties");
        return area;
    }

    @Override
    protected void okPressed()
    {
        // The check box is read before super.okPressed closes the dialog and disposes its widgets;
        // afterwards only the field holds the choice.
        m_deleteOldProperties = m_deleteButton.getSelection();
        super.okPressed();
    }

    /**
     * Returns whether the old properties are deleted once converted.
     */
    public boolean getDeleteOldProperties()
    {
        // This is false when the dialog was cancelled, since only okPressed sets it.
        return m_deleteOldProperties;
    }
}
