/*
 * Gathers a name and a set of super types on two pages, and on finish builds the new type of the
 * chosen category inside a family of a new AcmeModel, named like the edited family, so the edited
 * family itself is not changed. The name page checks the name against the edited family, and the
 * super type page offers the given available types, sorted by name. After a successful finish
 * getNewType hands the built type to the caller.
 */
package org.valrilor.ui.editor.family.wizard;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.basicmodel.element.AcmeElementType;
import org.valrilor.basicmodel.element.AcmeFamily;
import org.valrilor.basicmodel.model.AcmeModel;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.util.Utils;
import org.valrilor.ui.util.Listeners;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Asks for the name of a new element type of one category and the types it extends, and builds
 * that type apart from the family, in a model of its own, ready to be copied into the family.
 */
public class NewElementTypeWizard extends Wizard {

    /**
     * Read only for its name and to check for a name clash; this wizard never changes it.
     */
    private final IAcmeFamily m_family;

    private final AcmeCategory m_category;

    /**
     * The candidates for super types; the set is copied for display and not changed.
     */
    private final Set<IAcmeElementType> m_availableTypes;

    private NamePage m_namePage;

    private SuperTypePage m_superTypePage;

    private IAcmeElementType m_newType;

    public NewElementTypeWizard(IAcmeFamily family, AcmeCategory category, Set<IAcmeElementType> availableTypes) {
        m_family = family;
        m_category = category;
        m_availableTypes = availableTypes;
        setWindowTitle("New " + category.toString());
    }

    @Override
    public void addPages() {
        // The name page comes first, then the super type page.
        m_namePage = new NamePage();
        addPage(m_namePage);
        m_superTypePage = new SuperTypePage();
        addPage(m_superTypePage);
    }

    /**
     * Called as Next leaves the name page: the super type page names the type being defined.
     */
    public void nextPressed() {
        // With the name Client the description reads "The types Client extends".
        m_superTypePage.setDescription("The types " + m_namePage.getTypeName() + " extends");
    }

    @Override
    public boolean performFinish() {
        try {
            // A new model for every attempt, so pressing Finish again after an error starts from
            // an empty family.
            AcmeFamily scratch = new AcmeModel().createFamily(m_family.getName());
            String name = m_namePage.getTypeName();
            AcmeElementType<?, ?> type;
            // Any category other than the four named ones, ACME_ELEMENT_TYPE among them, gives a
            // generic element type.
            switch (m_category) {
            case ACME_COMPONENT_TYPE:
                type = scratch.createComponentType(name);
                break;
            case ACME_CONNECTOR_TYPE:
                type = scratch.createConnectorType(name);
                break;
            case ACME_PORT_TYPE:
                type = scratch.createPortType(name);
                break;
            case ACME_ROLE_TYPE:
                type = scratch.createRoleType(name);
                break;
            default:
                type = scratch.createGenericElementType(name);
                break;
            }
            // Super types are added by name, since the checked types belong to the edited family's
            // model and the new type to the new one; with nothing checked the type extends
            // nothing.
            for (Object superType : m_superTypePage.m_viewer.getCheckedElements()) {
                type.addSuperType(((IAcmeElementType) superType).getName());
            }
            // Set only on success, so after a failed finish getNewType still returns null.
            m_newType = type;
            return true;
        } catch (AcmeException e) {
            // The failure is logged and its message shown on the name page; returning false keeps
            // the wizard open.
            Debug.errorln(e);
            m_namePage.setErrorMessage(e.getMessage());
            return false;
        }
    }

    /** Returns the type built when the wizard finished, or null before. */
    public IAcmeElementType getNewType() {
        return m_newType;
    }

    /** The page asking for the type's name, which must be new in the family. */
    private class NamePage extends WizardPage {

        private Text m_nameText;

        NamePage() {
            super("name", "New " + m_category.toString(), null);
            setDescription("The name of the new type in " + m_family.getName());
            // Next and Finish stay disabled until a valid name is typed, since validate runs only
            // when the text changes.
            setPageComplete(false);
        }

        public void createControl(Composite parent) {
            Composite composite = new Composite(parent, SWT.NONE);
            composite.setLayout(new GridLayout(2, false));
            new Label(composite, SWT.NONE).setText("Name:");
            m_nameText = new Text(composite, SWT.SINGLE | SWT.BORDER);
            m_nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            // The verify listener sees each edit before the modify listener validates the result.
            m_nameText.addVerifyListener(Listeners.VERIFY_ACMEID);
            m_nameText.addModifyListener(e -> validate());
            setControl(composite);
        }

        String getTypeName() {
            return m_nameText.getText();
        }

        private void validate() {
            String name = getTypeName();
            // An empty name and a name the family already has are the two errors; either keeps the
            // page incomplete.
            String error = name.isEmpty() ? "A name must be entered for the type"
                    : m_family.getType(name) != null ? "The family already has a type " + name : null;
            setErrorMessage(error);
            setPageComplete(error == null);
        }
    }

    /** The page choosing among the family's suitable types those the new type extends. */
    private class SuperTypePage extends WizardPage {

        private CheckboxTableViewer m_viewer;

        SuperTypePage() {
            super("superTypes", "Super types", null);
        }

        public void createControl(Composite parent) {
            // One row with a check box for each available type.
            m_viewer = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
            m_viewer.setContentProvider(ArrayContentProvider.getInstance());
            m_viewer.setLabelProvider(new LabelProvider() {
                @Override
                public String getText(Object element) {
                    return ((IAcmeElementType) element).getName();
                }
            });
            // The set has no order, so it is copied into a list and sorted by name before display.
            List<IAcmeElementType> types = new ArrayList<IAcmeElementType>(m_availableTypes);
            types.sort(new Utils.AcmeElementNameComparator());
            m_viewer.setInput(types);
            setControl(m_viewer.getControl());
        }
    }
}
