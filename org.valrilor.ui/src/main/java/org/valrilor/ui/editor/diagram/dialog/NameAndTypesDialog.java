/*
 * Builds a title-area dialog with a name field and a checklist of type names, and validates the
 * name on every edit. When OK is pressed, it copies the entered name and the checked types into
 * fields, so getName and getCheckedTypes can read them after the widgets are gone. Subclasses
 * supply the title, prompt, default name, list label and names, and add their own rule through
 * checkName. validate consults checkName only after the empty and keyword checks pass.
 */
package org.valrilor.ui.editor.diagram.dialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import org.valrilor.acme.core.globals.AcmeLanguageConfig;
import org.valrilor.ui.util.Listeners;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog that asks for the name of a new element and the types (or families) it declares. A
 * name that is empty, an Acme keyword or already taken is refused.
 */
abstract class NameAndTypesDialog extends TitleAreaDialog
{
    private final String m_title;

    private final String m_message;

    private final String m_typesLabel;

    private final String[] m_typeNames;

    /**
     * Holds the default name until OK, then the trimmed name that was entered. Before
     * confirmation, getName returns the default.
     */
    private String m_name;

    /**
     * Stays empty until OK, so a cancelled dialog reports no checked types.
     */
    private List<String> m_checked = new ArrayList<String>();

    private Text m_nameText;

    private CheckboxTableViewer m_types;

    NameAndTypesDialog(Shell shell, String title, String message, String defaultName, String typesLabel,
            Collection<String> typeNames)
    {
        super(shell);
        m_title = title;
        m_message = message;
        m_name = defaultName;
        m_typesLabel = typesLabel;
        // A TreeSet sorts the names and removes duplicates, so names Web, Db, Web are listed as
        // Db, Web. A null name in the collection would make the TreeSet throw.
        m_typeNames = new TreeSet<String>(typeNames).toArray(new String[0]);
    }

    /**
     * Returns why the name cannot be used besides being empty or a keyword, or null when it can.
     */
    protected abstract String checkName(String name);

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(m_title);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        // Title and message are set before the area is built. While an error stands,
        // setErrorMessage shows it in place of the message.
        setTitle(m_title);
        setMessage(m_message);
        Composite area = (Composite) super.createDialogArea(parent);
        Composite composite = new Composite(area, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));
        new Label(composite, SWT.NONE).setText("Name:");
        m_nameText = new Text(composite, SWT.BORDER);
        m_nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // The text is set before the modify listener is added, so no validation runs here. The
        // first check waits for createButtonsForButtonBar.
        m_nameText.setText(m_name);
        // Typed text passes through the verify listener before it reaches the field, so the
        // listener can reject edits. validate then runs on each accepted change.
        m_nameText.addVerifyListener(Listeners.VERIFY_ACMEID);
        m_nameText.addModifyListener(event -> validate());
        Label typesLabel = new Label(composite, SWT.NONE);
        typesLabel.setText(m_typesLabel);
        typesLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        m_types = CheckboxTableViewer.newCheckList(composite, SWT.BORDER);
        m_types.setContentProvider(ArrayContentProvider.getInstance());
        m_types.setInput(m_typeNames);
        GridData typesData = new GridData(GridData.FILL_BOTH);
        // A 120-pixel height hint stops the checklist from sizing itself to fit every name; longer
        // lists scroll.
        typesData.heightHint = 120;
        m_types.getTable().setLayoutData(typesData);
        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        super.createButtonsForButtonBar(parent);
        // validate can only disable OK once the button exists, so the first check runs after the
        // buttons are built. For example, a default name that is already taken shows its error and
        // a disabled OK as soon as the dialog opens.
        validate();
    }

    private void validate()
    {
        // Trimming means a name of only spaces counts as empty, and " Foo " is checked as "Foo".
        String name = m_nameText.getText().trim();
        // Checks run in order: empty, then a keyword of either language, then the subclass rule.
        // The first reason found wins.
        String error = name.isEmpty() ? "Enter a name"
                : AcmeLanguageConfig.isAcmeKeyword(name) || AcmeLanguageConfig.isArmaniKeyword(name)
                        ? name + " is a keyword of the language" : checkName(name);
        setErrorMessage(error);
        // getButton returns null before the button bar is built, and this guard lets validate run
        // in that state.
        if (getButton(IDialogConstants.OK_ID) != null) {
            getButton(IDialogConstants.OK_ID).setEnabled(error == null);
        }
    }

    @Override
    protected void okPressed()
    {
        // The values are read while the widgets still exist, because super.okPressed closes the
        // dialog and disposes them.
        m_name = m_nameText.getText().trim();
        // A new list is made on each OK, so a list returned earlier by getCheckedTypes is not
        // changed.
        m_checked = new ArrayList<String>();
        for (Object checked : m_types.getCheckedElements()) {
            m_checked.add((String) checked);
        }
        super.okPressed();
    }

    /**
     * Returns the name given, once the dialog was confirmed.
     */
    String getName()
    {
        return m_name;
    }

    /**
     * Returns the names of the checked types, once the dialog was confirmed.
     */
    List<String> getCheckedTypes()
    {
        return m_checked;
    }
}
