package org.valrilor.ui.wizard;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.valrilor.acme.core.exception.AcmeIllegalNameException;
import org.valrilor.armani.language.AcmeTextWriter;
import org.valrilor.basicmodel.element.AcmeSystem;
import org.valrilor.basicmodel.model.AcmeModel;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * File &gt; New &gt; Acme Design: creates &lt;name&gt;.acme in a project folder, holding a system of
 * that name that declares the families chosen on the second page and imports the files that hold
 * them, and opens it in its editor.
 */
public class ValriLorNewDesignWizard extends BasicNewResourceWizard
{
    /** Page for the folder and the name of the design. */
    private DesignPage _designPage;

    /** Page for the families the new system declares. */
    private AssignFamilyWizardPage _familyPage;

    /**
     * Needed so the workspace operation in performFinish can report progress in the dialog.
     */
    public ValriLorNewDesignWizard()
    {
        setWindowTitle("New Acme Design");
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages()
    {
        _designPage = new DesignPage(getSelection());
        addPage(_designPage);
        _familyPage = new AssignFamilyWizardPage(getSelection());
        _familyPage.setTitle("Families");
        addPage(_familyPage);
        // registered before the pages' controls exist, so the family page hears the first project too
        _designPage.addPropertyChangeListener(_familyPage);
    }

    @Override
    public boolean performFinish()
    {
        String name = _designPage.getFileName();
        AcmeModel model = new AcmeModel();
        try {
            model.checkNewName(name, null);
        }
        catch (AcmeIllegalNameException e) {
            // Finish may be pressed on the family page: the refusal shows on the name's page,
            // which stays the first one
            getContainer().showPage(_designPage);
            _designPage.setPreviousPage(null);
            getContainer().updateButtons();
            _designPage.setErrorMessage(e.getMessage());
            // Returning false keeps the wizard open, with the refusal shown on the name's page.
            return false;
        }
        AcmeSystem system = model.createSystem(name);
        // Paths already imported are skipped, so a file holding several chosen families is
        // imported once, while every family is still declared on the system.
        Set<String> imported = new HashSet<String>();
        for (FamilyListMember member : _familyPage.getChosenFamilies()) {
            if (imported.add(member.pathToResource)) {
                model.addModelReference(member.pathToResource);
            }
            system.addDeclaredType(member.familyName);
        }
        // The text is built and encoded before the workspace operation, which only writes these
        // bytes.
        final byte[] text = AcmeTextWriter.modelToString(model).getBytes(StandardCharsets.UTF_8);
        // the page let Finish on only for a container that exists
        IContainer container = (IContainer) AcmeUIPlugin.getRoot().findMember(_designPage.getContainerName());
        final IFile file = container.getFile(new Path(name + ".acme"));
        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor monitor) throws CoreException
            {
                // A CoreException here, such as one for a file that already exists, comes back
                // from run wrapped in InvocationTargetException.
                file.create(new ByteArrayInputStream(text), false, monitor);
            }
        };
        try {
            // Not forked and not cancelable, so the operation runs on the UI thread and the dialog
            // offers no Cancel while it runs.
            getContainer().run(false, false, op);
        }
        catch (InvocationTargetException e) {
            Debug.errorln(e.getCause());
            _designPage.setErrorMessage("The design could not be created: " + e.getCause().getMessage());
            return false;
        }
        catch (InterruptedException e) {
            return false;
        }
        selectAndReveal(file);
        try {
            IDE.openEditor(getWorkbench().getActiveWorkbenchWindow().getActivePage(), file, true);
        }
        catch (PartInitException e) {
            // The file exists by this point, so an editor that fails to open is only logged and
            // Finish still succeeds.
            Debug.errorln(e);
        }
        return true;
    }

    /**
     * The first page: the container and the name of the new design.
     */
    private static class DesignPage extends ValriLorNewWizardPage
    {
        DesignPage(ISelection selection)
        {
            super(selection);
            setTitle("Acme Design");
        }

        @Override
        protected void updateDescription()
        {
            _description = "Create a new Acme design in a project folder";
        }
    }
}
