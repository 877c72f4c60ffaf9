package org.valrilor.ui.wizard;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.valrilor.acme.element.IAcmeFamily;
import org.valrilor.ui.Debug;
import org.valrilor.ui.resource.ResourceHelper;
import org.valrilor.ui.util.FamilyDetailContentProvider;
import org.valrilor.ui.util.FamilyDetailLabelProvider;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Wizard page for choosing families to import and assign to a system.
 */
public class AssignFamilyWizardPage extends ValriLorNewWizardPage implements IPropertyChangeListener
{
    
    /**
     * Constructor for AssignFamilyWizardPage.
     * @param selection
     */
    AssignFamilyWizardPage(ISelection selection)
    {
        super(selection);
        // The call from the superclass constructor ran before this class's field initializers,
        // which reset _description to empty. Calling it again restores the text before
        // setDescription.
        updateDescription();
        _selection = selection;
        setDescription(_description);
    }

    @Override
    public void createControl(Composite parent)
    {
        //container and gridlayout
        Composite container = new Composite(parent, SWT.NULL);
        // Two columns: the table sits under "Available families", the details tree under
        // "Details", and the button row starts a new row.
        GridLayout layout = new GridLayout(2,false);
        layout.numColumns = 2;
        container.setLayout(layout);
        
        //create the top labels
        Label avLabel = new Label(container, SWT.NULL);
        avLabel.setText("Available families:");
        
        Label detLabel = new Label(container, SWT.NULL);
        detLabel.setText("Details:");
        
        this._availableFamilies = new Table(container, SWT.MULTI | SWT.CHECK);
        this._availableFamilies.setHeaderVisible(true);
        this._familyNameColumn = new TableColumn(this._availableFamilies, 1);
        this._familyOriginColumn = new TableColumn(this._availableFamilies, 2);
        this._familyNameColumn.setText("Family Name");
        this._familyNameColumn.setWidth(200);
        this._familyNameColumn.setResizable(true);
        this._familyOriginColumn.setText("Origin");
        this._familyOriginColumn.setWidth(300);
        this._familyOriginColumn.setResizable(true);
        this._availableFamilies.addSelectionListener(new SelectionListener()
        {
            //selection changed
            public void widgetSelected(SelectionEvent evt)
            {
                // Checking a box fires a selection event as well. The chosen set is rebuilt from
                // every checked row, so unchecking a row also removes it.
                if (evt.item instanceof TableItem)
                {
                    //update the checked items
                    TableItem[] allItems = _availableFamilies.getItems();
                    int numChecked = 0;
                    chosenFamilies.clear();
                    for (int i = 0; i < allItems.length; i++)
                    {
                        if (allItems[i].getChecked()) 
                        {
                            numChecked++;
                            // The data is the FamilyListMember attached in fillFamilies.
                            chosenFamilies.add((FamilyListMember)allItems[i].getData());
                        }
                    }
                    
                    //update the details view
                    TableItem[] selectedItems = _availableFamilies.getSelection();
                    Set<IAcmeFamily> selectedFamilies = new HashSet<IAcmeFamily>();
                    for (int i = 0; i < selectedItems.length; i++)
                    {
                        selectedFamilies.add(((FamilyListMember)selectedItems[i].getData()).family);
                    }
                    AssignFamilyWizardPage.this.fillDetails(selectedFamilies);
                }
            }
            //default selection: doesn't happen here; ignore
            public void widgetDefaultSelected(SelectionEvent evt)
            {
            }
        });

        GridData ald = new GridData(GridData.GRAB_HORIZONTAL |
                GridData.FILL_HORIZONTAL |
                GridData.GRAB_VERTICAL | GridData.FILL_VERTICAL);
        ald.grabExcessHorizontalSpace = true;
        _availableFamilies.setLayoutData(ald);
        
        //start of families details
        GridData fdgd;
        _familyDetails = new TreeViewer(container, SWT.V_SCROLL);
        
        fdgd = new GridData();
        fdgd.grabExcessHorizontalSpace = true;
        fdgd.horizontalAlignment = GridData.FILL;
        fdgd.verticalAlignment = GridData.FILL;
        fdgd.widthHint = 250;
        _familyDetails.getControl().setLayoutData(new GridData(GridData.GRAB_HORIZONTAL |
                GridData.FILL_HORIZONTAL |
                GridData.GRAB_VERTICAL | GridData.FILL_VERTICAL));
        _familyDetails.setContentProvider(new FamilyDetailContentProvider());
        _familyDetails.setLabelProvider(new FamilyDetailLabelProvider());
        
        //create two buttons, browse and refresh
        Composite buttons = new Composite(container, SWT.NONE);
        buttons.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_CENTER));
        buttons.setLayout(new FillLayout(SWT.HORIZONTAL));
        
        // Browse button is not implemented yet and stays disabled
        this._browseButton = new Button(buttons, SWT.PUSH);
        this._browseButton.setText("Browse...");
        this._browseButton.setEnabled(false);
        
        // Add refresh button
        this._refreshButton = new Button(buttons, SWT.PUSH);
        this._refreshButton.setText("Refresh");
        this._refreshButton.setToolTipText("Refresh the list of available families");
        this._refreshButton.addSelectionListener(new SelectionAdapter () {
            @Override
            public void widgetSelected(SelectionEvent e) {
                if(e.getSource().equals(_refreshButton)) {
                    refreshFamilies();
                }
            }
        });
        
        //update the main page
        this.fillFamilies();
        setControl(container);

    }
    
    /**
     * Set the details of the indicated family
     * 
     * @param families Set of <code>IAcmeFamilies</code> that might show up as rows of this component.
     */
    protected void fillDetails(Set<IAcmeFamily> families)
    {
        this._familyDetails.setInput(families);
    }
    
    /**
     * Causes the list of available families to be refreshed.
     */
    protected void refreshFamilies() {
        // A project change can arrive before createControl has built the table.
        if (this._availableFamilies != null) fillFamilies();
    }

    /* (non-Javadoc)
     * @see org.valrilor.ui.wizard.ValriLorNewWizardPage#updateDescription()
     */
    @Override
    protected void updateDescription()
    {
        _description = "Import and assign families to system";
    }
    
    private void fillFamilies()
    {
        // Rows are rebuilt from scratch, and every new row starts unchecked.
        _availableFamilies.removeAll();
        chosenFamilies.clear();
        
        //refresh the list; wrap the call in a progress monitor, to be nice
        List<FamilyListMember> families = this.handleBuildingFamilyList();
        if (families == null) return;
        
        //now fill the table
        for (FamilyListMember member : families)
        {
            TableItem item = new TableItem(_availableFamilies, SWT.NONE);
            item.setChecked(false);
            item.setData(member);
            // Column 0 is the name and column 1 the origin, in the order the columns were created.
            item.setText(0,member.familyName);
            item.setText(1,member.locationDescription);
        }
    }
    
    /**
     * Builds the candidate family list for the enclosing project, running the operation in a
     * progress monitor dialog.
     * 
     * @return the list of candidate families
     */
    public List<FamilyListMember> handleBuildingFamilyList()
    {
        ListBuildingOp op = new ListBuildingOp();
        ProgressMonitorDialog dialog = new ProgressMonitorDialog(Display.getDefault().getActiveShell());
        // With fork false and cancelable false, the operation runs on the UI thread and cannot be
        // cancelled. On failure the error is only logged, and familyList stays null if execute did
        // not finish.
        try {dialog.run(false, false, op);} 
        catch (Exception e)
        {
            Debug.errorln(e);
        } 
        return op.familyList;
    }
    
    /**
     * Class to do the operation of composing available family lists, for a given project. This method should only be
     * run from handleBuildingFamilyList().
     * 
     * @see handleBuildingFamilyList()
     */
    public class ListBuildingOp extends WorkspaceModifyOperation
    {
        /**
         * The list of families in the project known to the project holding the current resource being edited. This list
         * gets filled by the runnable associated with this call. It won't be valid until the method finishes execution.
         */
        public List<FamilyListMember> familyList = null;
        
        /* (non-Javadoc)
         * @see org.eclipse.ui.actions.WorkspaceModifyOperation#execute(org.eclipse.core.runtime.IProgressMonitor)
         */
        @Override
        protected void execute(IProgressMonitor monitor) throws CoreException, InvocationTargetException,
                InterruptedException
        {
            // enclosingProject may be null when no valid container has been chosen.
            this.familyList = ResourceHelper.buildFamilyList(enclosingProject, monitor, Collections.EMPTY_SET);
        }
    }
    
    /** The actual selection in the resource/whatever view. */
    public ISelection _selection;
    
    protected String _description = "";
    
    // The main GUI component of the page
    
    /** User component; a table of the available families */
    protected Table _availableFamilies;

    /** User component, a button to browse for families to import */
    protected Button _browseButton;
    
    /** User component, a button to refresh the families to import */
    protected Button _refreshButton;
    
    public List _familyNames;
    
    /** Help component with family details */
    private TreeViewer _familyDetails;
    
    TableColumn _familyNameColumn;
    
    TableColumn _familyOriginColumn;
    
    /**
     * Rebuilt on each table selection event; getChosenFamilies returns this same set, so callers
     * see later changes.
     */
    Set<FamilyListMember> chosenFamilies = new HashSet<FamilyListMember>();
    
    /** Reference to the containing project for discovering families in it */
    private IProject enclosingProject = null;
    
    /**
     * Get the list of families we've chosen
     */
    public Set<FamilyListMember> getChosenFamilies()
    {
        return chosenFamilies;
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
     */
    public void propertyChange(PropertyChangeEvent event)
    {
        if (ENCLOSING_PROJECT.equals(event.getProperty()))
        {
            // The new value is null whenever the container field is invalid. The list is then
            // rebuilt for a null project.
            enclosingProject = (IProject)event.getNewValue();
            refreshFamilies();
        }
    }
}
