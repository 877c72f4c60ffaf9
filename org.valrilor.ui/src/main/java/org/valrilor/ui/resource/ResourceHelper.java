/*
 * Helps the user interface find the project being worked in and the families its designs declare.
 * getActiveAcmeProject prefers the project of the active ValriLor editor and otherwise takes the
 * one of the first selected resource. buildFamilyList collects the project's .acme files, gets
 * each design from the project's resource provider, loading and later releasing those not already
 * open, and makes one FamilyListMember for each family that is not excluded.
 */
package org.valrilor.ui.resource;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.core.resource.IAcmeResource;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.wizard.FamilyListMember;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Finds the ValriLor project the user works in and the families its designs declare.
 */
public class ResourceHelper
{
    /**
     * Returns the project of the design in the active ValriLor editor or, failing that, of the
     * resource selected in the active window; null when there is neither.
     */
    public static IProject getActiveAcmeProject()
    {
        // The editor's project wins; the selection is asked only when there is none and the
        // workbench runs.
        IProject project = EclipseHelper.getCurrentAcmeProject();
        if (project == null && PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // With no active window the selection is null, and so is the result.
            ISelection selection = window == null ? null : window.getSelectionService().getSelection();
            if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
                // Only the first selected element counts; adapted to a resource, a selected file
                // or folder gives its project.
                IResource resource = Adapters.adapt(((IStructuredSelection) selection).getFirstElement(), IResource.class);
                project = resource == null ? null : resource.getProject();
            }
        }
        return project;
    }

    /**
     * Lists the families declared in the .acme files of the project, except those named in the
     * exclude set. Files that cannot be loaded are skipped.
     */
    public static List<FamilyListMember> buildFamilyList(IProject project, IProgressMonitor monitor,
            Set<String> exclude) throws CoreException
    {
        List<FamilyListMember> families = new ArrayList<FamilyListMember>();
        // A null or closed project gives an empty list without asking for a provider.
        if (project == null || !project.isOpen()) {
            return families;
        }
        // A provider that is not installed throws here to the caller, unlike a file that fails to
        // load.
        IASResourceProvider provider = AcmeResourceProviderManager.resourceProviderForProject(project);
        List<IFile> files = new ArrayList<IFile>();
        // Returning true makes the visitor descend into every folder; the extension test is
        // case-sensitive, so x.ACME is not listed.
        project.accept(resource -> {
            if (resource instanceof IFile && "acme".equals(resource.getFileExtension())) {
                files.add((IFile) resource);
            }
            return true;
        });
        for (IFile file : files) {
            // An open design is reused rather than loaded into a second model; wasOpen tells
            // whether this method must release it.
            IAcmeResource resource = provider.acmeResourceForResource(file);
            boolean wasOpen = resource != null;
            try {
                if (!wasOpen) {
                    resource = provider.loadAcmeResource(file, monitor);
                }
                for (IAcmeFamily family : resource.getModel().getFamilies()) {
                    // Exclusion is by name; two files declaring the same family name give two
                    // members.
                    if (!exclude.contains(family.getName())) {
                        FamilyListMember member = new FamilyListMember();
                        member.familyName = family.getName();
                        // For /proj/fam/x.acme the location description is fam/x.acme.
                        member.pathToResource = file.getFullPath().toString();
                        member.locationDescription = file.getProjectRelativePath().toString();
                        member.family = family;
                        families.add(member);
                    }
                }
            } catch (CoreException e) {
                // A file that cannot be loaded is logged and skipped, and the remaining files are
                // still listed.
                Debug.warnln(file.getFullPath() + " is skipped: " + e.getMessage());
            } finally {
                // Releases only a design this method loaded; resource stays null when loading
                // threw.
                if (!wasOpen && resource != null) {
                    provider.releaseAcmeResource(resource);
                }
            }
        }
        return families;
    }
}
