package org.valrilor.ui.editor;

import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.valrilor.ui.view.designBrowser.DesignBrowser;
import org.valrilor.acme.core.resource.IAcmeResource;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.environment.AcmeEnvironment;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.OverviewHolder;
import org.valrilor.ui.resource.AcmeResourceProviderManager;
import org.valrilor.ui.resource.IASResourceProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.MultiPageEditorPart;

/**
 * The editor of .acme designs. Its diagram page shows one system of the design at a time,
 * starting with the first; a design that cannot be loaded opens to a page that says why.
 */
public class ValriLorMultiPageEditor extends MultiPageEditorPart
{
    private IFile m_file;

    private IASResourceProvider m_provider;

    private IAcmeResource m_resource;

    /** Why the design could not be loaded, or null when it was. */
    private String m_loadError;

    private DiagramEditor m_diagramEditor;

    private OverviewHolder m_overview;

    /** The editor's page of the Outline view, made when first asked for. */
    private DesignBrowser m_designBrowser;

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        // Checked before super.init, so no site is set up for an input that is rejected.
        if (!(input instanceof IFileEditorInput)) {
            throw new PartInitException("The ValriLor editor opens files of the workspace only");
        }
        super.init(site, input);
        setPartName(input.getName());
        m_file = ((IFileEditorInput) input).getFile();
        try {
            m_provider = AcmeResourceProviderManager.resourceProviderForResource(m_file);
            // A resource the provider already holds is reused; the file is loaded only when there
            // is none.
            m_resource = m_provider.acmeResourceForResource(m_file);
            if (m_resource == null) {
                m_resource = m_provider.loadAcmeResource(m_file, new NullProgressMonitor());
            }
            // The resource is kept and the model is still opened here. Only the error page is
            // shown, and dispose still closes and releases the model.
            if (m_resource.getModel().getSystems().isEmpty()) {
                m_loadError = "The design holds no system to show.";
            }
            // Paired with closeModel in dispose.
            AcmeEnvironment.openModel(m_resource.getModel());
        } catch (Exception e) {
            Debug.errorln(e);
            // From here on, a null resource makes doSave, the outline adapter and dispose skip it.
            m_resource = null;
            // Falls back to toString for exceptions without a message, so the error page gets some
            // text: SWT rejects null text.
            m_loadError = e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    @Override
    protected void createPages()
    {
        if (m_loadError == null) {
            // A null load error means init kept a resource holding at least one system, so next()
            // cannot fail.
            IAcmeSystem system = m_resource.getModel().getSystems().iterator().next();
            m_diagramEditor = new DiagramEditor(this, system);
            try {
                // The diagram is always page 0, which switchToSystem and showSystemName rely on.
                int index = addPage(m_diagramEditor, getEditorInput());
                setPageText(index, system.getName());
                return;
            } catch (PartInitException | RuntimeException e) {
                // The page could not be made: it is dropped, and the error page says why.
                Debug.errorln(e);
                m_loadError = e.getMessage() == null ? e.toString() : e.getMessage();
                m_diagramEditor.dispose();
                m_diagramEditor = null;
            }
        }
        // Reached when loading failed, when the design has no system, or when the diagram page
        // could not be added.
        Composite page = new Composite(getContainer(), SWT.NONE);
        page.setLayout(new GridLayout());
        Label title = new Label(page, SWT.NONE);
        title.setText(m_file.getFullPath() + " could not be opened:");
        Text message = new Text(page, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        message.setText(m_loadError);
        message.setLayoutData(new GridData(GridData.FILL_BOTH));
        setPageText(addPage(page), "Error");
    }

    /**
     * Returns the loaded design, or null when it could not be loaded.
     */
    public IAcmeResource getAcmeResource()
    {
        return m_resource;
    }

    /**
     * Returns why the design could not be loaded, or null when it was.
     */
    public String getLoadError()
    {
        return m_loadError;
    }

    /**
     * Shows the given system of the design in the diagram page.
     */
    public void switchToSystem(IAcmeSystem system)
    {
        if (m_diagramEditor != null) {
            m_diagramEditor.setSystem(system);
            showSystemName();
            // Does nothing when only the error page exists.
            setActivePage(0);
        }
    }

    /**
     * Shows the name of the diagram's system in the page tab, also after a rename.
     */
    public void showSystemName()
    {
        // Only valid while the diagram page exists.
        setPageText(0, m_diagramEditor.getSystem().getName());
    }

    /**
     * Shows a thumbnail of the diagram in the given canvas.
     */
    public OverviewHolder getOverview(Canvas canvas)
    {
        if (m_diagramEditor == null) {
            return null;
        }
        // A different canvas gets a new overview, and the old one is disposed first.
        if (m_overview == null || !m_overview.isFor(canvas)) {
            if (m_overview != null) {
                m_overview.dispose();
            }
            m_overview = new OverviewHolder(canvas, m_diagramEditor);
        }
        return m_overview;
    }

    @Override
    public IEditorPart getActiveEditor()
    {
        // Overridden to make the method public.
        return super.getActiveEditor();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter)
    {
        if (adapter == DiagramEditor.class) {
            return adapter.cast(m_diagramEditor);
        }
        // Without a loaded design the request falls through to super and the diagram page.
        if (adapter == IContentOutlinePage.class && m_resource != null) {
            // A new page only once the Outline view, when closed, disposed the one it had.
            if (m_designBrowser == null
                    || m_designBrowser.getControl() != null && m_designBrowser.getControl().isDisposed()) {
                m_designBrowser = new DesignBrowser(this);
            }
            return adapter.cast(m_designBrowser);
        }
        // Adapters the multi-page part does not supply are asked of the diagram page.
        T result = super.getAdapter(adapter);
        if (result == null && m_diagramEditor != null) {
            result = adapter.cast(m_diagramEditor.getAdapter(adapter));
        }
        return result;
    }

    @Override
    public void doSave(IProgressMonitor monitor)
    {
        // Nothing to save when the design could not be loaded.
        if (m_resource == null) {
            return;
        }
        try {
            m_provider.saveAcmeResource(m_resource, monitor);
            m_diagramEditor.markSaved();
        } catch (Exception e) {
            Debug.errorln(e);
            MessageDialog.openError(getSite().getShell(), "Save", m_file.getFullPath() + " could not be saved: "
                    + e.getMessage());
        }
    }

    /**
     * Does nothing; isSaveAsAllowed returning false keeps Save As from being offered.
     */
    @Override
    public void doSaveAs()
    {
    }

    @Override
    public boolean isSaveAsAllowed()
    {
        return false;
    }

    @Override
    public void dispose()
    {
        // The overview is disposed before the model it shows is closed.
        if (m_overview != null) {
            m_overview.dispose();
        }
        // Only a kept resource was opened and acquired in init.
        if (m_resource != null) {
            AcmeEnvironment.closeModel(m_resource.getModel());
            m_provider.releaseAcmeResource(m_resource);
        }
        super.dispose();
    }
}
