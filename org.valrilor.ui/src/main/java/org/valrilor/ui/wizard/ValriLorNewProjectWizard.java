/*
 * Runs a two-page wizard. The first page takes the project's name and an optional location, and
 * the second takes a resource provider extension. On finish it checks that a provider is available
 * and builds the project description. It then creates and sets up the project in one workspace
 * operation, run through the wizard container. A failure is shown on the first page and keeps the
 * wizard open; success selects the new project.
 */
package org.valrilor.ui.wizard;

import java.lang.reflect.InvocationTargetException;

import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.valrilor.ui.resource.AcmeResourceProviderManager;
import org.valrilor.ui.wizard.page.ValriLorNewProjectResourceProviderPage;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.actions.WorkspaceModifyOperation;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

/**
 * File &gt; New &gt; ValriLor Project: creates a project with the ValriLor nature, the resource
 * provider chosen on the second page, and the sub-folder that holds the project's families.
 */
public class ValriLorNewProjectWizard extends BasicNewResourceWizard
{
    /** Page for the project's name and location. */
    private WizardNewProjectCreationPage _projectPage;

    /** Page for the project's resource provider. */
    private ValriLorNewProjectResourceProviderPage _providerPage;

    public ValriLorNewProjectWizard()
    {
        setWindowTitle("New ValriLor Project");
        setNeedsProgressMonitor(true);
    }

    @Override
    public void addPages()
    {
        _projectPage = new WizardNewProjectCreationPage("ValriLorProjectPage");
        _projectPage.setTitle("ValriLor Project");
        _projectPage.setDescription("Create a new ValriLor project");
        addPage(_projectPage);
        _providerPage = new ValriLorNewProjectResourceProviderPage("ValriLorResourceProviderPage");
        _providerPage.setTitle("Resource Provider");
        _providerPage.setDescription("Choose how the project's designs are loaded and saved");
        addPage(_providerPage);
    }

    @Override
    public boolean performFinish()
    {
        // Returning false keeps the wizard open with the message on the provider page, before
        // anything is created.
        if (!_providerPage.hasAtLeastOneAvailableResourceProvider()) {
            _providerPage.setErrorMessage("No resource provider is available");
            return false;
        }
        final IProject project = _projectPage.getProjectHandle();
        final IProjectDescription description = ResourcesPlugin.getWorkspace().newProjectDescription(project.getName());
        // A location is set only when the user left the default, so otherwise the workspace's
        // default location applies.
        if (!_projectPage.useDefaults()) {
            description.setLocationURI(_projectPage.getLocationURI());
        }
        // Read here so that the anonymous operation below captures the page's choice as a final
        // local.
        final IExtension provider = _providerPage.getSelectedResourceProviderExtension();
        WorkspaceModifyOperation op = new WorkspaceModifyOperation() {
            @Override
            protected void execute(IProgressMonitor monitor) throws CoreException
            {
                // The project must be created and opened before the steps below, since a folder
                // cannot be created in a closed project.
                project.create(description, monitor);
                project.open(monitor);
                AcmeUIPlugin.addValriLorNature(project);
                AcmeResourceProviderManager.setResourceProviderForProject(project, provider);
                String familyFolder = AcmeUIPlugin.getResourceString("ValriLor.family.subdir");
                // The folder name comes from the plug-in's resource strings, and local = true also
                // makes the folder on disk.
                project.getFolder(familyFolder).create(false, true, monitor);
            }
        };
        try {
            // Runs on the calling thread (fork false) with no cancel button, inside the workspace
            // change the operation wraps.
            getContainer().run(false, false, op);
        }
        catch (InvocationTargetException e) {
            // A CoreException from any step arrives wrapped here, so its cause is logged and its
            // message shown, and false lets the user try again.
            Debug.errorln(e.getCause());
            _projectPage.setErrorMessage("The project could not be created: " + e.getCause().getMessage());
            return false;
        }
        catch (InterruptedException e) {
            return false;
        }
        selectAndReveal(project);
        return true;
    }
}
