package org.valrilor.ui.wizard;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.resource.ResourceHelper;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ContainerSelectionDialog;

/**
 * Base page for wizards that create an .acme file in a workspace container. It validates the
 * container and name fields and tells registered listeners when the project holding the container
 * changes. Subclasses supply the description text through updateDescription.
 */
public abstract class ValriLorNewWizardPage extends WizardPage
{
    /**
     * Subdirectory within the project where families are stored.
     */
    final protected String FAMDIR = AcmeUIPlugin.getResourceString("ValriLor.family.subdir");
    
    /**
     * Resource or container currently selected via the workbench. May be <code>null</code> if
     * nothing is selected.
     */
    protected ISelection selection;

    /**
     * Kind of thing the wizard is creating. Subclasses may set this value.
     */
    protected String _objToCreate = "File";

    /**
     * Default name of thing this wizard is generating. Can be overriden by an actual subclass.
     */
    protected String _defaultName = "";

    /**
     * Description of the thing this wizard is generating. Can be overriden by an actual subclass. All
     * the work if done in the updateDescription method.
     */
    protected String _description = "";

    protected Text _containerText;

    protected Text _nameText;

    /** Name of the property that changes when client is moved to a different container. */
    public static final String ENCLOSING_PROJECT = "ENCLOSING_PROJECT"; //$NON-NLS-1$

    /** Listeners interested in changes to this wizard page. */
    private Set<IPropertyChangeListener> listeners = Collections.synchronizedSet(new LinkedHashSet<IPropertyChangeListener>());

    /**
     * Constructor for ValriLorNewWizardPage.
     * 
     * @param selection the current workbench selection
     */
    public ValriLorNewWizardPage(ISelection selection) {
        super("wizardPage"); //$NON-NLS-1$
        this.selection = selection;
        // This runs before any subclass field initializer, so an override may only assign values;
        // anything it stores in a field the subclass declares is reset by that field's initializer
        // afterwards.
        updateDescription();
        setDescription(_description);
    }

    /**
     * Overriding here allows the subclass to not need to write all the control creation
     * stuff and because of the way it calls a protected method to update the description
     * string it doesn't need to write much to set up GUI text.
     * 
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
     */
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NULL);
        // Three columns: label, text field and Browse button. The name row fills only two of them.
        GridLayout layout = new GridLayout(3, false);
        layout.verticalSpacing = 9;
        container.setLayout(layout);

        Label cLabel = new Label(container, SWT.NULL);
        cLabel.setText("&Container:"); //$NON-NLS-1$

        _containerText = new Text(container, SWT.BORDER | SWT.SINGLE);
        GridData gd1 = new GridData(GridData.FILL_HORIZONTAL);
        _containerText.setLayoutData(gd1);
        // This is a placeholder; initialize replaces it when an active Acme project or a single
        // selected resource is found. A bare "/" names no project, so dialogChanged refuses it.
        _containerText.setText("/");

        Button button = new Button(container, SWT.PUSH);
        button.setText("&Browse...");
        button.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                handleBrowse();
            }
        });

        Label oLabel = new Label(container, SWT.NULL);
        oLabel.setText("&" + this._objToCreate + " name:"); //$NON-NLS-1$

        _nameText = new Text(container, SWT.BORDER | SWT.SINGLE);
        GridData gd2 = new GridData(GridData.FILL_HORIZONTAL);
        _nameText.setLayoutData(gd2);

        initialize();
        updateContainer();
        // Called once by hand because the modify listeners are not attached yet. This sets the
        // first error message and fires ENCLOSING_PROJECT if the container already resolves to a
        // project. Only listeners added before createControl receive that first event.
        dialogChanged();

        // listeners are registered only after the fields have been initialized
        _nameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (e.widget == _nameText) {
                    dialogChanged();
                }
            }
        });

        _containerText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                if (e.widget == _containerText) {
                    dialogChanged();
                }
            }
        });

        _containerText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            // ModifyListener should already handle this; do nothing
            }

            // The updateContainer hook runs only when focus leaves the field, not on every
            // keystroke.
            public void focusLost(FocusEvent e) {
                if (e.widget == _containerText) {
                    updateContainer();
                    dialogChanged();
                }
            }
        });

        setControl(container);
    }

    /**
     * Fills the container field from the active Acme project or the current workbench selection,
     * and the name field with the default name.
     */
    protected void initialize() {
        // get container from the currently opened sys/fam editor
        IProject proj = ResourceHelper.getActiveAcmeProject();

        // This is only a fallback; a single selected resource below overrides it.
        if (proj != null) {
            _containerText.setText(proj.getFullPath().toString());
        }

        // get container from the current selection)
        if (selection != null && !selection.isEmpty() && selection instanceof IStructuredSelection) {
            IStructuredSelection ssel = (IStructuredSelection) selection;
            if (ssel.size() > 1) {
                // With several items selected, this returns before the default name is set, so the
                // name field stays empty.
                return;
            }
            Object obj = ssel.getFirstElement();
            if (obj instanceof IResource) {
                IContainer container;
                if (obj instanceof IContainer) {
                    container = (IContainer) obj;
                }
                else {
                    // A selected file stands for the folder that holds it.
                    container = ((IResource) obj).getParent();
                }
                _containerText.setText(container.getFullPath().toString());
            }
        }
        _nameText.setText(_defaultName);
    }

    /**
     * Uses the standard container selection dialog to choose the new value for the container field.
     */
    private void handleBrowse() {
        // Passing false means the user can only pick existing containers and cannot type a new
        // one. The result may hold paths or containers, so both are handled.
        ContainerSelectionDialog dialog = new ContainerSelectionDialog(getShell(), ResourcesPlugin.getWorkspace().getRoot(), false, "Select new container");
        if (dialog.open() == Window.OK) {
            Object[] result = dialog.getResult();
            if (result.length == 1) {
                Object obj = result[0];
                if (obj instanceof Path) {
                    Path path = (Path) obj;
                    _containerText.setText(path.toString());
                }
                else if (obj instanceof IContainer) {
                    IContainer container = (IContainer) result[0];
                    _containerText.setText(container.getFullPath().toString());
                }
            }
        }
    }

    /**
     * Validates the container and name fields, updates the page status and notifies listeners
     * when the enclosing project changes.
     */
    private void dialogChanged() {
        // save the (maybe changed) old project where we might have to store this
        IProject oldProject = this.project;

        // reinitialize referenced project to null: don't know where this might
        // end up at the moment
        this.project = null;

        String container = getContainerName();
        String fileName = getFileName();

        if (container.length() == 0) {
            updateStatus(this._objToCreate + " container must be specified");
            projectMaybeChanged(oldProject, this.project);
            return;
        }
        if (fileName.length() == 0) {
            updateStatus(this._objToCreate + " name must be specified");
            projectMaybeChanged(oldProject, this.project);
            return;
        }
        // ".acme" is appended at the existence check, so any dot is rejected: "foo" becomes
        // foo.acme, while "foo.bar" is refused.
        if (fileName.indexOf(".") >= 0) {
            updateStatus("Invalid " + this._objToCreate + " name");
            projectMaybeChanged(oldProject, this.project);
            return;
        }

        container = getContainerName();
        IPath contPath = new Path(getContainerName());
        // A root-only path passes the length check but has no segments: it names no container.
        if (contPath.segmentCount() == 0) {
            updateStatus(this._objToCreate + " container must be specified");
            projectMaybeChanged(oldProject, this.project);

            return;
        }

        // The first segment is the project name, e.g. "/P/a/b" gives project P and folder a/b.
        // getProject returns a handle even for a missing project, so the exists check is what
        // rejects it.
        IProject tmpProject = AcmeUIPlugin.getRoot().getProject(contPath.segment(0));
        IContainer o = tmpProject;
        if (o == null || !o.exists()) {
            updateStatus("The Project \"" + contPath.segment(0) + "\" does not exist!");
            projectMaybeChanged(oldProject, this.project);
            return;
        }
        else {
            if (contPath.segmentCount() > 1) {
                o = o.getFolder(contPath.removeFirstSegments(1));
            }

            if (!o.exists()) {
                updateStatus("The Project folder path " + container + " does not exist");
                projectMaybeChanged(oldProject, this.project);

                return;
            }

            // check existence of the thing to be created
            IFile f = o.getFile(new Path(fileName + "." + "acme"));
            if (f.exists()) {
                updateStatus("File " + f.getFullPath() + " already exists");
                projectMaybeChanged(oldProject, this.project);
                return;
            }

            // The description is refreshed only once the input is fully valid.
            updateDescription();
            setDescription(_description);
            updateStatus(null);

            this.project = tmpProject;
            projectMaybeChanged(oldProject, this.project);
        }
    }

    /**
     * Poor mans PropertyChangeEvent generator
     * <p>
     * This method is meant to be called at the end of a <code>dialogChanged()</code> call. It checks
     * to see if the new project is different than the old project. If so, then it informs all
     * registered <code>IPropertyChangeListener</code> objects that the ENCLOSING_PROJECT property
     * has changed. This method should only be called from within dialogChanged().
     */
    private void projectMaybeChanged(IProject oldProject, IProject newProject) {
        // Compared by identity. Two nulls send no event, and the event's old value is always null.
        if (oldProject != newProject) {
            PropertyChangeEvent pce = new PropertyChangeEvent(this, ENCLOSING_PROJECT, null, this.project);
            for (IPropertyChangeListener listener : listeners) {
                listener.propertyChange(pce);
            }
        }
    }

    protected void updateContainer() {
        // does nothing; feel free to override
    }

    protected abstract void updateDescription();

    private void updateStatus(String message) {
        setErrorMessage(message);
        // A null message means valid; the page is complete exactly when there is no error.
        setPageComplete(message == null);
    }

    /**
     * Returns null until createControl has built the field.
     */
    public String getContainerName() {
        String retVal = null;
        if (_containerText != null) {
            retVal = _containerText.getText();
        }
        return retVal;
    }

    public String getFileName() {
        String retVal = null;
        if (_nameText != null) {
            retVal = _nameText.getText();
        }
        return retVal;
    }

    // project enclosing the chosen container; listeners are told when it changes
    private IProject project;

    /**
     * Add a property changed listener to this wizard page.
     * 
     * @param propertyChangeListener listener to add
     */
    public void addPropertyChangeListener(IPropertyChangeListener propertyChangeListener) {
        listeners.add(propertyChangeListener);
    }
}
