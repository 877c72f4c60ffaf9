/*
 * Opens a workspace Acme file, gets the provider's resource for it, and edits the first family its
 * model declares on two form pages. init must run before addPages, because it sets the file,
 * provider, resource and family and registers the actions that pages fetch through getAction.
 * Dirty state follows m_commandStack: a listener calls editorDirtyStateChanged on each stack
 * change, isDirty asks the stack, and a successful save marks the save location. dispose releases
 * the resource and then undoes the stack back to that mark.
 */
package org.valrilor.ui.editor.family;

import java.util.HashMap;
import java.util.Map;

import org.valrilor.acme.core.globals.AcmeCategory;
import org.valrilor.acme.core.resource.IAcmeLanguageHelper;
import org.valrilor.acme.core.resource.IAcmeResource;
import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.ui.Debug;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.family.command.NewElementTypeAction;
import org.valrilor.ui.editor.family.command.NewPropertyTypeAction;
import org.valrilor.ui.editor.family.part.ElementTypesPage;
import org.valrilor.ui.editor.family.part.PropertyTypesPage;
import org.valrilor.ui.resource.AcmeResourceProviderManager;
import org.valrilor.ui.resource.IASResourceProvider;
import org.valrilor.ui.util.LanguagePackHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.part.MultiPageSelectionProvider;

/**
 * The form editor of a family: opened on an Acme file (Open With › ValriLor Family Editor), it
 * edits the first family the file declares, with a page of its element types and a page of its
 * property types. Changes run through the editor's command stack, so they can be undone and make
 * the editor dirty until saved.
 */
public class FamilyEditor extends FormEditor {

    public static final String ID = "org.valrilor.ui.editor.family.FamilyEditor";

    private IFile m_file;

    private IASResourceProvider m_provider;

    private IAcmeResource m_resource;

    private IAcmeFamily m_family;

    private final CommandStack m_commandStack = new CommandStack();

    private final Map<String, IAction> m_actions = new HashMap<String, IAction>();

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // Only workspace files are accepted, since m_file, the provider and the resource are all
        // derived from an IFile.
        if (!(input instanceof IFileEditorInput)) {
            throw new PartInitException("The family editor opens files of the workspace only");
        }
        super.init(site, input);
        setPartName(input.getName());
        m_file = ((IFileEditorInput) input).getFile();
        try {
            m_provider = AcmeResourceProviderManager.resourceProviderForResource(m_file);
            // A resource the provider already holds for the file is reused; the file is loaded
            // only when none is held.
            m_resource = m_provider.acmeResourceForResource(m_file);
            if (m_resource == null) {
                m_resource = m_provider.loadAcmeResource(m_file, new NullProgressMonitor());
            }
        } catch (Exception e) {
            // Any failure while finding the provider or loading is rethrown as PartInitException,
            // so the workbench does not open the editor.
            throw new PartInitException(m_file.getFullPath() + " could not be loaded: " + e.getMessage(), e);
        }
        // Before failing, the resource obtained above is released, as dispose does for an open
        // editor.
        if (m_resource.getModel().getFamilies().isEmpty()) {
            m_provider.releaseAcmeResource(m_resource);
            throw new PartInitException(m_file.getFullPath() + " declares no family");
        }
        // Only the first family in the collection's iteration order is edited; any others in the
        // file are left alone.
        m_family = m_resource.getModel().getFamilies().iterator().next();
        setPartName(m_family.getName());
        // Execute, undo, redo and markSaveLocation all notify this listener, which makes the
        // workbench ask isDirty again.
        m_commandStack.addCommandStackListener(event -> editorDirtyStateChanged());
        addAction(new NewPropertyTypeAction(this, m_family));
        // Together with the property type action this registers six actions, each keyed by its own
        // id.
        for (AcmeCategory category : new AcmeCategory[] { AcmeCategory.ACME_COMPONENT_TYPE,
                AcmeCategory.ACME_CONNECTOR_TYPE, AcmeCategory.ACME_PORT_TYPE, AcmeCategory.ACME_ROLE_TYPE,
                AcmeCategory.ACME_ELEMENT_TYPE }) {
            addAction(new NewElementTypeAction(this, category, m_family));
        }
    }

    private void addAction(SelectionAction action) {
        // update is called before registering, so each action's enabled state is computed before
        // any page shows it.
        action.update();
        m_actions.put(action.getId(), action);
    }

    @Override
    protected void addPages() {
        try {
            addPage(new ElementTypesPage(this, "elementTypes", "Element Types"));
            addPage(new PropertyTypesPage(this, "propertyTypes", "Property Types"));
        } catch (PartInitException e) {
            Debug.errorln(e);
        }
        // pages is FormEditor's list of added pages; entries that are not FamilyEditorPage get no
        // key bindings.
        for (Object page : pages) {
            if (page instanceof FamilyEditorPage) {
                ((FamilyEditorPage) page).registerKeyBindings();
            }
        }
    }

    public IAcmeFamily getFamily() {
        return m_family;
    }

    /**
     * Returns the editor's action with the id: "NewPropType", or an element type category's name.
     */
    public IAction getAction(String id) {
        return m_actions.get(id);
    }

    /**
     * Tells the workbench's selection listeners (e.g. the Properties view) what a page selected.
     */
    public void dispatchNewSelection(ISelection selection) {
        // MultiPageEditorPart installs a MultiPageEditorSelectionProvider, a subclass of
        // MultiPageSelectionProvider, on its site during init, which this cast relies on.
        MultiPageSelectionProvider provider = (MultiPageSelectionProvider) getSite().getSelectionProvider();
        provider.fireSelectionChanged(new SelectionChangedEvent(provider, selection));
    }

    /** Whether the family may be changed: its file is not read-only. */
    public boolean isEditable() {
        return !m_file.isReadOnly();
    }

    public IAcmeLanguageHelper getLanguageHelper() {
        return LanguagePackHelper.defaultLanguageHelper();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // Pages and actions that adapt the editor get this stack, so their commands count toward
        // isDirty and the save location.
        if (adapter == CommandStack.class) {
            return adapter.cast(m_commandStack);
        }
        return super.getAdapter(adapter);
    }

    @Override
    public boolean isDirty() {
        return m_commandStack.isDirty();
    }

    @Override
    public void doSave(IProgressMonitor monitor) {
        try {
            m_provider.saveAcmeResource(m_resource, monitor);
            // The save location is marked only after saveAcmeResource returns; on failure the
            // stack stays dirty and an error dialog is shown.
            m_commandStack.markSaveLocation();
        } catch (Exception e) {
            Debug.errorln(e);
            MessageDialog.openError(getSite().getShell(), "Save", m_file.getFullPath() + " could not be saved: "
                    + e.getMessage());
        }
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void dispose() {
        // m_resource is still null when init ended before a resource was obtained, and then
        // nothing is released.
        if (m_resource != null) {
            m_provider.releaseAcmeResource(m_resource);
        }
        super.dispose();
        // Closed unsaved, the family is undone back to its last save, as the open designs that
        // import its file share its model.
        EclipseHelper.undoToSave(m_commandStack);
    }
}
