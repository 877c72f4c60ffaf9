package org.valrilor.ui.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.core.resource.IAcmeResource;
import org.valrilor.acme.core.resource.datapersistence.IAcmePersistentXMLData;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.IAcmeModelRef;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.valrilor.acme.model.event.AcmeUserDataEvent;
import org.valrilor.armani.language.AcmeResource;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.Debug;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The plug-in's resource provider: .acme files of workspace projects, with their imports resolved
 * to the workspace files they name, and the user data of their elements (layout, styles and what
 * other plug-ins keep) in an XML file beside each design, named like the design with ".mtd" added.
 * The user data of an imported design's elements (such as an imported family's connection
 * patterns) is read from and saved to the XML file beside the imported design. Open designs that
 * import the same file share one model of it, so that what each sets in it is saved together.
 * The user data is written and read by the persistent-data handlers contributed through the
 * extension point org.valrilor.ui.PersistentXMLData.
 */
public class WorkspaceResourceProvider implements IASResourceProvider
{
    public static final String PERSISTENT_DATA_POINT = AcmeUIPlugin.PLUGIN_ID + ".PersistentXMLData";

    /** The open designs, by file. */
    private final Map<IFile, AcmeResource> m_open = new HashMap<IFile, AcmeResource>();

    /** Whether user data was set in each imported model since it was read or last saved. */
    private final Map<IAcmeModel, Boolean> m_importChanged = new WeakHashMap<IAcmeModel, Boolean>();

    @Override
    public synchronized IAcmeResource loadAcmeResource(IFile file, IProgressMonitor monitor) throws CoreException
    {
        // A file that open designs import (such as a family file opened in the Family Editor) is
        // their model of it.
        IAcmeModel opened = importOpener(file).opened(file.getFullPath().toString());
        // A file that open designs import gets a new resource over their shared model instead of
        // being read again; neither its mtd file nor its imports are looked at here.
        if (opened != null) {
            m_open.put(file, new AcmeResource(opened, getHandlers()));
            return m_open.get(file);
        }
        // The user data lives in the file mtdFile names beside the design; when that file is
        // missing the design loads with null data.
        IFile mtd = mtdFile(file);
        AcmeResource resource;
        // A null resource in try-with-resources is allowed and is not closed, so a design without
        // an mtd file still loads. Both streams are closed before the catch runs.
        try (InputStream acme = file.getContents(true);
                InputStream data = mtd.exists() ? mtd.getContents(true) : null) {
            resource = AcmeResource.load(acme, data, getHandlers());
            // The opener is built before this file is put in m_open, so imports resolve to the
            // models of the other open designs and their imports. importOpener locks this
            // provider, which this method already holds.
            resource.resolveImports(importOpener(file));
        } catch (AcmeException | IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, AcmeUIPlugin.PLUGIN_ID, e.getMessage(), e));
        }
        // Watches the imports for user data set from now on, so a later save writes only the
        // imported mtd files that changed.
        watchImports(file, resource.getModel(), new HashSet<IAcmeModel>(), false);
        // Recorded only after the imports are watched, so a failure above leaves the file not
        // open.
        m_open.put(file, resource);
        return resource;
    }

    @Override
    public synchronized IAcmeResource acmeResourceForResource(IFile file)
    {
        // null when the file is not open.
        return m_open.get(file);
    }

    @Override
    public void saveAcmeResource(IAcmeResource resource, IProgressMonitor monitor) throws CoreException
    {
        // Throws before anything is written when the resource was not opened here.
        IFile file = fileOf(resource);
        ByteArrayOutputStream acme = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Both outputs are built in memory first, so a failing save leaves both files untouched.
        // Only a failure while the files are written can leave the design written without its mtd
        // file.
        write((AcmeResource) resource, acme, data);
        SubMonitor progress = SubMonitor.convert(monitor, 2);
        setContents(file, acme, progress.split(1));
        setContents(mtdFile(file), data, progress.split(1));
        // After the design's own files, the mtd files of imported designs where user data was set
        // are written, and their marks are reset.
        watchImports(file, resource.getModel(), new HashSet<IAcmeModel>(), true);
    }

    /**
     * Goes through the designs the model imports, and those they import, each once, and watches
     * the user data set in each; when saving, writes the user data of those where some was set
     * (such as an imported family's connection patterns) to the mtd file beside them.
     */
    private void watchImports(IFile file, IAcmeModel model, Set<IAcmeModel> done, boolean save)
            throws CoreException
    {
        for (IAcmeModelRef ref : model.getReferencedModels()) {
            IResource imported = findImport(file, ref.getReferencedName());
            IAcmeModel importedModel = ref.getReferencedModel();
            // done keeps a design imported twice, or an import cycle, from being visited again.
            // Unresolved imports and names that are not files are skipped.
            if (imported instanceof IFile && importedModel != null && done.add(importedModel)) {
                // Loading leaves the mark of a model that another open design imports already.
                Boolean changed = save ? m_importChanged.put(importedModel, false)
                        : m_importChanged.putIfAbsent(importedModel, false);
                // Marks: null means never watched, false unchanged, true user data set. A listener
                // is added only when the model first gets a mark, so each model gets one listener.
                if (changed == null) {
                    importedModel.addEventListener(new AcmeEventListenerAdapter() {
                        @Override
                        public void userDataSet(AcmeUserDataEvent event)
                        {
                            m_importChanged.put(importedModel, true);
                        }
                    });
                }
                // A design imported since the load (Import Family) was not watched before.
                if (save && !Boolean.FALSE.equals(changed)) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    // Only the user data is kept; the design text goes to a null stream.
                    write(new AcmeResource(importedModel, getHandlers()), OutputStream.nullOutputStream(), data);
                    setContents(mtdFile((IFile) imported), data, null);
                }
                watchImports((IFile) imported, importedModel, done, save);
            }
        }
    }

    /**
     * Puts the models the model imports, and those they import, by their files, each file once.
     */
    private static void collectImports(IFile file, IAcmeModel model, Map<IResource, IAcmeModel> imports)
    {
        // The first model found for a file is kept, which also ends import cycles.
        for (IAcmeModelRef ref : model.getReferencedModels()) {
            IResource imported = findImport(file, ref.getReferencedName());
            if (imported instanceof IFile && ref.getReferencedModel() != null
                    && imports.putIfAbsent(imported, ref.getReferencedModel()) == null) {
                collectImports((IFile) imported, ref.getReferencedModel(), imports);
            }
        }
    }

    /**
     * Writes only the mtd file, never the design. Failures, including a design that is not open,
     * are logged and not thrown.
     */
    @Override
    public void saveAutopersistedData(IAcmeResource resource, IProgressMonitor monitor)
    {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            write((AcmeResource) resource, OutputStream.nullOutputStream(), data);
            setContents(mtdFile(fileOf(resource)), data, monitor);
        } catch (CoreException e) {
            Debug.errorln(e);
        }
    }

    @Override
    public synchronized void releaseAcmeResource(IAcmeResource resource)
    {
        // Removes the first entry whose value equals the resource. The import marks stay until
        // their models are no longer held.
        m_open.values().remove(resource);
    }

    private static void write(AcmeResource resource, OutputStream acme, OutputStream data) throws CoreException
    {
        try {
            resource.save(acme, data);
        } catch (IOException e) {
            throw new CoreException(new Status(IStatus.ERROR, AcmeUIPlugin.PLUGIN_ID, e.getMessage(), e));
        }
    }

    /**
     * Matches by identity, so only the resource object stored by loadAcmeResource is found.
     */
    private synchronized IFile fileOf(IAcmeResource resource) throws CoreException
    {
        for (Map.Entry<IFile, AcmeResource> entry : m_open.entrySet()) {
            if (entry.getValue() == resource) {
                return entry.getKey();
            }
        }
        throw new CoreException(new Status(IStatus.ERROR, AcmeUIPlugin.PLUGIN_ID, "The design is not open"));
    }

    /**
     * Opens the design an import of the file names, or its mtd file: a workspace path
     * (/project/folder/x.acme) or a path relative to the file's folder; null when there is no such
     * file.
     */
    public static InputStream openImport(IFile file, String name) throws IOException
    {
        IResource imported = findImport(file, name);
        try {
            // A name that resolves to nothing, or to a folder, gives null. CoreException is
            // rethrown as IOException for the opener's callers.
            return imported instanceof IFile ? ((IFile) imported).getContents(true) : null;
        } catch (CoreException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Returns what opens the imports of the file ({@link #openImport(IFile, String)}), giving the
     * model of a file that is open or that an open design imports already, so that open designs
     * share one model of each file they import.
     */
    public synchronized AcmeResource.ImportOpener importOpener(IFile file)
    {
        // A snapshot of the open designs and everything they import, taken now under the lock;
        // designs opened later are not seen by the returned opener. For a file reached more than
        // once, the first model met wins, and HashMap order decides which that is.
        Map<IResource, IAcmeModel> opened = new HashMap<IResource, IAcmeModel>();
        for (Map.Entry<IFile, AcmeResource> entry : m_open.entrySet()) {
            opened.putIfAbsent(entry.getKey(), entry.getValue().getModel());
            collectImports(entry.getKey(), entry.getValue().getModel(), opened);
        }
        return new AcmeResource.ImportOpener() {
            @Override
            public InputStream open(String name) throws IOException
            {
                return openImport(file, name);
            }

            @Override
            public IAcmeModel opened(String name)
            {
                // A name that resolves to no resource gives null, since no null key is ever put.
                return opened.get(findImport(file, name));
            }
        };
    }

    /**
     * Finds the workspace resource of a name an import of the file writes; null when there is none.
     */
    private static IResource findImport(IFile file, String name)
    {
        Path path = new Path(name);
        // "/p/f/x.acme" is looked up from the workspace root; "x.acme" or "../f/x.acme" from the
        // file's folder. findMember returns null when nothing is there.
        return path.isAbsolute() ? file.getWorkspace().getRoot().findMember(path) : file.getParent().findMember(path);
    }

    private static IFile mtdFile(IFile file)
    {
        // The whole name, extension included, is kept, so x.acme and x.other beside it do not
        // share one mtd file.
        return file.getParent().getFile(new Path(file.getName() + "." + AcmeResource.MTD_RESOURCE_TYPE));
    }

    private static void setContents(IFile file, ByteArrayOutputStream bytes, IProgressMonitor monitor)
            throws CoreException
    {
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        if (file.exists()) {
            // FORCE writes even when the workspace is out of sync with the disk; KEEP_HISTORY
            // keeps the old contents in local history.
            file.setContents(in, IResource.FORCE | IResource.KEEP_HISTORY, monitor);
        } else {
            file.create(in, IResource.FORCE, monitor);
        }
    }

    /**
     * Returns the contributed persistent-data handlers; one that cannot be made is logged and left
     * out.
     */
    public static List<IAcmePersistentXMLData> getHandlers()
    {
        // Handlers are made anew on each call from each element's "class" attribute. The list is
        // empty when none are contributed.
        List<IAcmePersistentXMLData> handlers = new ArrayList<IAcmePersistentXMLData>();
        for (IConfigurationElement element : Platform.getExtensionRegistry()
                .getConfigurationElementsFor(PERSISTENT_DATA_POINT)) {
            try {
                handlers.add((IAcmePersistentXMLData) element.createExecutableExtension("class"));
            } catch (CoreException e) {
                Debug.errorln(e);
            }
        }
        return handlers;
    }
}
