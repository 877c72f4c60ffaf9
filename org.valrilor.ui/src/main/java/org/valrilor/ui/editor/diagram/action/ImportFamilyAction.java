package org.valrilor.ui.editor.diagram.action;

import java.io.InputStream;

import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.armani.language.AcmeResource;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.IAcmeEditorPart;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.resource.AcmeResourceProviderManager;
import org.valrilor.ui.resource.WorkspaceResourceProvider;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Imports a family file into the design of an Acme editor: the user picks an .acme file of the
 * workspace, and the design imports it by its workspace path (through the model's command, on the
 * editor's command stack), with the file's own imports resolved, so that the families the file
 * holds, and those they extend, can be assigned. A file that an open design imports already is not
 * read again: the designs share its model.
 */
public class ImportFamilyAction extends WorkbenchPartAction
{
    public ImportFamilyAction(IWorkbenchPart part)
    {
        super(part);
        setText("Import Family...");
    }

    @Override
    protected boolean calculateEnabled()
    {
        // run casts the part to IAcmeEditorPart and reads its system, which this check guarantees
        // while the action is enabled.
        return getWorkbenchPart() instanceof IAcmeEditorPart
                && ((IAcmeEditorPart) getWorkbenchPart()).getSystem() != null;
    }

    @Override
    public void run()
    {
        Shell shell = getWorkbenchPart().getSite().getShell();
        ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(shell, new WorkbenchLabelProvider(),
                new BaseWorkbenchContentProvider());
        dialog.setTitle("Import Family");
        dialog.setMessage("Choose the .acme file that holds the families:");
        dialog.setInput(ResourcesPlugin.getWorkspace().getRoot());
        dialog.setAllowMultiple(false);
        dialog.addFilter(new ViewerFilter() {
            @Override
            public boolean select(Viewer viewer, Object parent, Object element)
            {
                // Folders stay visible so the tree can be opened down to files; the extension test
                // is case-sensitive, so "x.ACME" is hidden.
                return element instanceof IContainer
                        || element instanceof IFile && "acme".equals(((IFile) element).getFileExtension());
            }
        });
        // OK only for a single file, so a folder cannot be confirmed.
        dialog.setValidator(selection -> selection.length == 1 && selection[0] instanceof IFile
                ? Status.OK_STATUS : new Status(IStatus.ERROR, AcmeUIPlugin.PLUGIN_ID, "Choose an .acme file"));
        if (dialog.open() != Window.OK) {
            return;
        }
        IFile file = (IFile) dialog.getFirstResult();
        IAcmeModel model = ((IAcmeEditorPart) getWorkbenchPart()).getSystem().getContext().getModel();
        // With true, the file is read even when out of sync with the file system; the stream is
        // closed on every path.
        try (InputStream in = file.getContents(true)) {
            // The full workspace path, as "/project/families.acme", names the import in the model.
            String name = file.getFullPath().toString();
            // Assumes the file's provider is a WorkspaceResourceProvider; otherwise the
            // ClassCastException goes to the error dialog.
            AcmeResource.ImportOpener opener = ((WorkspaceResourceProvider) AcmeResourceProviderManager
                    .resourceProviderForResource(file)).importOpener(file);
            WrapperCommand command = new WrapperCommand(model.getCommandFactory().modelReferenceAddCommand(
                    name, AcmeResource.readImport(model, name, in, opener, WorkspaceResourceProvider.getHandlers())));
            execute(command);
            command.checkError();
        } catch (Exception e) {
            // String.valueOf shows "null" for an exception without a message.
            MessageDialog.openError(shell, "Import Family", String.valueOf(e.getMessage()));
        }
    }
}
