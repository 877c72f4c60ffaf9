/*
 * Shows three label and value rows for a view, with a single Close button. setEditPart and setView
 * must both be called before the dialog opens, because createDialogArea reads both fields.
 */
package org.valrilor.ui.editor.diagram.dialog;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows the properties of a view: its name, the system that holds it and the system shown in the
 * diagram through it.
 */
public class InspectViewPropertiesDialog extends Dialog
{
    /**
     * The model of this edit part supplies the System row.
     */
    private SystemEditPart m_editPart;

    private IAcmeView m_view;

    public InspectViewPropertiesDialog(Shell shell)
    {
        super(shell);
    }

    public void setEditPart(SystemEditPart editPart)
    {
        m_editPart = editPart;
    }

    public void setView(IAcmeView view)
    {
        m_view = view;
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText("View Properties");
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite rows = new Composite(area, SWT.NONE);
        // Two columns, label then value, so each addRow call fills exactly one row.
        rows.setLayout(new GridLayout(2, false));
        rows.setLayoutData(new GridData(GridData.FILL_BOTH));
        addRow(rows, "Name:", m_view.getName());
        // A view with no parent shows an empty Owner rather than failing.
        addRow(rows, "Owner:", m_view.getParent() == null ? "" : m_view.getParent().getQualifiedName());
        // The edit part's model is cast to IAcmeElement, so the edit part must show an Acme
        // element.
        addRow(rows, "System:", ((IAcmeElement) m_editPart.getModel()).getQualifiedName());
        return area;
    }

    private static void addRow(Composite rows, String label, String value)
    {
        new Label(rows, SWT.NONE).setText(label);
        new Label(rows, SWT.NONE).setText(value);
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        // Replaces the default buttons with a single Close button that returns OK. Nothing is
        // edited, so there is no Cancel.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
    }
}
