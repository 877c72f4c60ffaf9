/*
 * Shows an Acme resource as a sorted tree in an outline page of a multi-page editor, and can swap
 * that tree for a diagram overview canvas inside the enclosing PageBook. The constructor attaches
 * an update adapter for a chosen set of model event types to the resource's model, and each such
 * event reaches update, which refreshes the tree. createControl builds the viewer, the actions and
 * the overview canvas, and subscribes to the editor's selection provider. With synchronization on,
 * diagram selections are mirrored in the tree, and tree clicks reveal the element in the diagram
 * editor, switching systems when needed. Display filters come from the plugin's dialog settings
 * and are pushed into the content provider by resetPreferences.
 */
package org.valrilor.ui.view.designBrowser;

import java.util.EnumSet;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.IAcmeObject;
import org.valrilor.acme.core.resource.IAcmeResource;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmeDesignAnalysisDeclaration;
import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.OverviewHolder;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.valrilor.ui.util.IUpdate;
import org.valrilor.ui.view.designBrowser.dialog.DesignBrowserPreferencesDialog;
import org.valrilor.ui.view.designBrowser.part.AcmeViewContentProvider;
import org.valrilor.ui.view.designBrowser.part.AcmeViewLabelProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class DesignBrowser extends ContentOutlinePage implements ISelectionChangedListener, IUpdate {

	/**
	 * Keys into the plugin's dialog settings. resetPreferences reads all eight and passes them to
	 * the content provider; this class writes only the show-properties key itself.
	 */
	public static final String HIDE_COMPONENTS_OPTION = "DesignBrowser.hideComponents";
    public static final String HIDE_CONNECTORS_OPTION = "DesignBrowser.hideConnectors";
    public static final String HIDE_PORTS_OPTION = "DesignBrowser.hidePorts";
    public static final String HIDE_REPRESENTATIONS_OPTION = "DesignBrowser.hideRepresentations";
    public static final String HIDE_ROLES_OPTION = "DesignBrowser.hideRoles";
    public static final String SHOW_HIDDEN_PROPERTIES_OPTION = "DesignBrowser.showHiddenProperties";
    public static final String SHOW_INSTANCES_ONLY_OPTION = "DesignBrowser.showInstancesOnly";
    public static final String SHOW_PROPERTIES_OPTION = "DesignBrowser.showProperties";

    /**
     * Set only at the end of createControl; setFocus does nothing until then, which also keeps it
     * from touching a viewer that does not exist yet.
     */
    private boolean _partCreated = false;
    
    private AcmeViewContentProvider _contentProvider;

    /**
     * The resource whose model carries m_updateListener; setResource moves the listener whenever
     * this changes.
     */
    private IAcmeResource _design;
    
    /**
     * Last element mirrored from an editor selection; selectionChanged skips an element identical
     * to it, so reselecting the same diagram element does nothing.
     */
    private Object _selection = null;

    private Action _doubleClickAction;
    
    private Action _preferencesAction;
    
    /**
     * Last object handed to the tree's setSelection by setFocus, compared by identity to avoid
     * re-selecting the same object.
     */
    private IAcmeObject _selectedObject = null;

    private Action _showOutlineAction;

    private Action _showOverviewAction;
    
    /**
     * Mirror of SHOW_PROPERTIES_OPTION; resetPreferences overwrites it from the settings, so the
     * stored value wins over this initial false.
     */
    private boolean _showProperties = false;

    private Action _showPropertiesAction;

    private Action _synchronizeSelectionWithDiagramAction;

    private TreeViewer _viewer;
    
    private final ValriLorMultiPageEditor m_parentEditor;
    
    /**
     * Gates both directions of selection sync: selectionChanged returns at once, and tree clicks
     * do not reveal, while this is false.
     */
    protected boolean _synchronizeDiagram;

    /**
     * Created in createControl in the same parent as the tree, so inside a PageBook it is a second
     * page shown by the overview action.
     */
    Canvas _overview = null;

    /**
     * Holds the PageBook that contains the Tree View, overview, and possibly any
     * other views.
     */
    PageBook _pageBook = null;

    /**
     * Index for which of the pages in the PageBook is currently being displayed.
     */
    int currentPage = 0;

    /**
     * Obtained from the parent editor for the overview canvas; the two view actions turn its
     * thumbnail on and off.
     */
    protected OverviewHolder m_overviewHolder;

	/**
	 * Routes model events of the listened types to update; added to and removed from models by
	 * setResource, dispose and update.
	 */
	private EventUpdateAdapter m_updateListener;

    /**
     * Sorts first by category ordinal, then by lowercased label. Example: a connector and a port
     * compare as ordinals 2 and 4, so the connector comes first whatever their names.
     */
    class NameSorter extends ViewerSorter {

        /**
         * Branches are tried in order and the first matching interface wins, so an object matching
         * two of them gets the earlier category.
         */
        public int category ( Object element ) {
            if ( element instanceof IAcmeDesignAnalysisDeclaration ) {
                return ElementCategory.ANALYSIS.ordinal();
            }
            else if ( element instanceof IAcmeComponent ) {
                return ElementCategory.COMPONENT.ordinal();
            }
            else if ( element instanceof IAcmeConnector ) {
                return ElementCategory.CONNECTOR.ordinal();
            }
            else if ( element instanceof IAcmePort ) {
                return ElementCategory.PORT.ordinal();
            }
            else if ( element instanceof IAcmeRole ) {
                return ElementCategory.ROLE.ordinal();
            }
            else if ( element instanceof IAcmeSystem ) {
                return ElementCategory.SYSTEM.ordinal();
            }
            else {
                return ElementCategory.NONE.ordinal();
            }
        }

        @Override
        public int compare ( Viewer viewer , Object e1 , Object e2 ) {
            if ( ( category ( e1 ) < category ( e2 ) ) ) {
                return -1;
            }
            else if ( ( category ( e1 ) > category ( e2 ) ) ) {
                return 1;
            }
            // Only reached for equal categories; lowercasing both labels puts "alpha" before
            // "Beta", where a plain comparison would put uppercase first.
            return AcmeViewLabelProvider.getLabel ( e1 ).toLowerCase ().compareTo ( AcmeViewLabelProvider.getLabel ( e2 ).toLowerCase () );
        }
    }

    // Enum classes
    enum ElementCategory {
        /**
         * The declaration order is the tree order: analyses first, systems last, and uncategorised
         * objects between connectors and ports. Reordering these constants reorders the tree.
         */
        ANALYSIS, COMPONENT, CONNECTOR, NONE, PORT, ROLE, SYSTEM;
    }
   
    /**
     * The constructor.
     * @param parentEditor the editor whose resource is browsed
     */
    public DesignBrowser(ValriLorMultiPageEditor parentEditor) {
    	m_parentEditor = parentEditor;
    	// Created before setResource so the listener is not null when it is added to the model.
    	this.m_updateListener = new EventUpdateAdapter(this);
    	
    	// EnumSet.range includes both ends and everything declared between them in
    	// AcmeModelEventType, so which events are heard depends on that enum's declaration order.
    	EnumSet<AcmeModelEventType> events = EnumSet.range(AcmeModelEventType.ADD_ATTACHMENT, AcmeModelEventType.SET_NAME);
    	events.addAll(EnumSet.range(AcmeModelEventType.ADD_COMPONENT_TYPE, AcmeModelEventType.REMOVE_FAMILY));
    	events.addAll(EnumSet.range(AcmeModelEventType.ADD_DESIGN_ANALYSIS, AcmeModelEventType.REMOVE_DESIGN_ANALYSIS));
    	events.add(AcmeModelEventType.STRUCTURE_CHANGED);
    	
		this.m_updateListener.addListenedTypes(events);
		
    	// The viewer does not exist yet, so this only registers the model listener; the tree input
    	// is set in createControl.
    	setResource(parentEditor.getAcmeResource());
    }
    
    /**
     * Listeners added after createControl are also attached straight to the tree viewer; those
     * added earlier get only the selections the page itself fires.
     */
    @Override
    public void addSelectionChangedListener ( ISelectionChangedListener listener ) {
        super.addSelectionChangedListener ( listener );
        if ( this._viewer != null ) {
            this._viewer.addSelectionChangedListener ( listener );
        }
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize
     * it.
     */
	@Override
    public void createControl ( Composite parent ) {
		// The PageBook is kept only when it is the parent; the show-overview and show-outline
		// actions call showPage on it.
		if ( parent instanceof PageBook )
            this._pageBook = (PageBook) parent;

        // The superclass creates the tree viewer that getTreeViewer returns next.
        super.createControl ( parent );
        // Icons are loaded before the label provider and makeActions ask for image descriptors.
        ImageManager.loadIcons ();
        
        this._viewer = getTreeViewer ();
		// The content provider must exist before resetPreferences below, which calls its setters.
		this._contentProvider = new AcmeViewContentProvider ();
        this._viewer.setContentProvider ( this._contentProvider );
        this._viewer.setLabelProvider ( new AcmeViewLabelProvider () );
        this._viewer.setSorter ( new NameSorter () );
        // The input is read from the editor again instead of from _design.
        this._viewer.setInput ( this.m_parentEditor.getAcmeResource () );

        // Fires on user selection in the tree widget; the reveal happens only with synchronization
        // on, unlike a double-click, which always reveals.
        _viewer.getTree ().addSelectionListener ( new SelectionAdapter () {
            @Override
            public void widgetSelected ( SelectionEvent evt ) {
                if ( _synchronizeDiagram ) {
                    bringSelectionIntoFocus ();
                }

            }

        } );

        // makeActions must come before resetPreferences, which sets the check state of the
        // show-properties action.
        makeActions ();
        hookDoubleClickAction ();
        resetPreferences();
        this._overview = new Canvas ( parent , SWT.NONE );
        
        // The editor's overview holder is fetched for the new canvas here; the show-overview
        // action fetches it again each time it runs.
        if(this.m_parentEditor!=null){
            this.m_overviewHolder = this.m_parentEditor.getOverview ( this._overview );
            // The tree follows the selection of the editor's diagram (see selectionChanged).
            this.m_parentEditor.getSite ().getSelectionProvider ().addSelectionChangedListener ( this );
        }
    
        // From here on setFocus may use the viewer.
        this._partCreated = true;
    }
    
    @Override
	public void dispose() {
    	// The editor selection listener is removed only if the viewer was created, matching the
    	// registration in createControl.
    	if(this._viewer!=null){
	    	this.m_parentEditor.getSite ().getSelectionProvider ().removeSelectionChangedListener ( this );
	    	this._viewer = null;
    	}
    	if(this._overview!=null){
    		this._overview.dispose();
    		this._overview = null;
    	}
    	
    	// Stops model events from reaching this page after it is disposed.
    	if(this._design != null)
    		this._design.getModel().removeEventListener(this.m_updateListener);
    	
    	this._pageBook = null;
    	// The superclass dispose runs last, after this page's own references are cleared.
    	super.dispose();
    }

    public IAcmeResource getDesign () {
        return this._design;
    }

    /**
     * This is currently used to set several things to the context menu of the
     * design browser.
     */
    @Override
    public void makeContributions ( IMenuManager menuManager , IToolBarManager toolBarManager ,
            IStatusLineManager statusLineManager ) {
        // The superclass contributions are added first, then this page's actions. The toolbar gets
        // no preferences action; that is reachable from the menus only.
        super.makeContributions ( menuManager , toolBarManager , statusLineManager );

        fillLocalPullDown ( menuManager );
        fillLocalToolBar ( toolBarManager );
        fillContextMenu ( menuManager );
    }

    /**
     * Changes selections when selections are made in the diagram or modelbrowser
     * to the element.
     */
    public void selectionChanged ( SelectionChangedEvent event ) {
        // Selections coming from this tree or from any DesignBrowser are ignored, so a selection
        // cannot echo back and forth between views; without Synchronize, all are.
        if ( ! this._synchronizeDiagram || ! ( event.getSelection () instanceof IStructuredSelection ) || event.getSource () == this._viewer
                || event.getSource () instanceof DesignBrowser ) {
            return;
        }

        // The cast holds because non-structured selections returned above.
        IStructuredSelection iss = (IStructuredSelection) event.getSelection () ;
        // Only single selections are mirrored; empty and multiple selections leave the tree alone.
        if ( iss.size () != 1 ) {
            return;
        }

        // Retrieve the selected element
        IAcmeElement selection = null;
        // A selection may hold a model element directly or a diagram edit part; for an edit part
        // its model is used if it is an element.
        if ( iss.getFirstElement () instanceof IAcmeElement ) {
            selection = (IAcmeElement) iss.getFirstElement ();
        }

        if ( iss.getFirstElement () instanceof ElementEditPart ) {
            ElementEditPart elementEditPart = (ElementEditPart) iss.getFirstElement () ;
            if ( elementEditPart.getModel () instanceof IAcmeElement ) {
                selection = (IAcmeElement) elementEditPart.getModel () ;
            }
            
        }
        
        // Mirrors only when the element differs from the tree's current selection and from the
        // last mirrored element. Clicking the same diagram element twice updates the tree once.
        if ( selection != null && event.getSelection () != null && this._viewer != null
                && !event.getSelection ().equals ( this._viewer.getSelection () ) && this._selection != selection ) {
            
         // Set the focus in the design browser to this element.
            
            this._selection = selection;
            // setFocus resets the input to the resource and selects and reveals the element.
            setFocus ( selection );
        }
    }

    /**
     * Sets the resource shown by the design browser and listens to its model
     * for changes.
     * 
     * @param res
     *            the resource to use as the input.
     */
    public void setResource ( IAcmeResource res ) {
    	// Compared by identity; passing the same resource again only resets the viewer input.
    	if(_design != res){
    		if(_design != null)
    			_design.getModel().removeEventListener(m_updateListener);
    		
	        this._design = res;
	        // At most one model feeds the listener after this method: the old model's registration
	        // is removed before the new one is added.
	        this._design.getModel().addEventListener(m_updateListener);
    	}
        
        // Before createControl there is no viewer, and the input is set there instead.
        if ( this._viewer != null ) {
            this._viewer.setInput ( res );
        }
    }

    public void setFocus ( IAcmeObject object ) {
    	// Any exception raised while updating the viewer is deliberately ignored.
        try {
            // The _partCreated test comes first so the viewer is never touched before
            // createControl. After dispose the viewer is null, and the resulting exception lands
            // in the empty catch.
            if ( !this._partCreated || this._viewer.getControl().isDisposed())
                return;
            
            // A model becomes the tree input itself; any other object resets the input to the
            // resource and is then selected.
            if ( object instanceof IAcmeModel ) {
                this._viewer.setInput ( object );
            }
            else {
                this._viewer.setInput ( this._design );
                // This allows the old Acme Browser selection to respond to moves
                // in the diagram.
                // That is, it doesn't send the same element to the setSelection
                // method.
                if ( this._selectedObject != object ) {
                    this._selectedObject = object;
                    this._viewer.setSelection ( new StructuredSelection ( object ) , true );
                }
            }
        }
        catch(Exception e){
        }
    }
    
    /**
     * Adds the preference actions to the context menu.
     * @param manager the menu manager to set actions into
     */
    private void fillContextMenu ( IMenuManager manager ) {
        // Add the options to change the shown view
        manager.add ( this._showOutlineAction );
        // The two view actions come first, then the display toggles, then the preferences dialog.
        manager.add ( this._showOverviewAction );
        manager.add ( new Separator () );

        // Add the options to change the preferences in the view
        manager.add ( this._showPropertiesAction );
        manager.add ( this._synchronizeSelectionWithDiagramAction );
        manager.add ( new Separator () );
        manager.add ( this._preferencesAction );
        // A named separator marks a group that other contributors can insert into by that name.
        manager.add ( new Separator ( "Additions" ) ); //$NON-NLS-1$        
    }

    /**
     * Adds preference actions to the pull down menu. 
     * @param manager the manager to set actions in
     */
    private void fillLocalPullDown ( IMenuManager manager ) {
        // Add the options to change the shown view
        manager.add ( this._showOutlineAction );
        manager.add ( this._showOverviewAction );
        manager.add ( new Separator () );

        // Add the options to change the preferences in the view
        manager.add ( this._showPropertiesAction );
        manager.add ( this._synchronizeSelectionWithDiagramAction );
        manager.add ( new Separator () );
        manager.add ( this._preferencesAction );
    }
 
    /**
     * Adds preference actions to the toolbar.
     * @param manager the manager to set actions in
     */
    private void fillLocalToolBar ( IToolBarManager manager ) {
        // Put in the options to change which view is displayed
        manager.add ( this._showOutlineAction );
        // Only the view switches and toggles go on the toolbar.
        manager.add ( this._showOverviewAction );
        manager.add ( new Separator () );

        // Put in the options to change the other settings of the view
        manager.add ( this._showPropertiesAction );
        manager.add ( this._synchronizeSelectionWithDiagramAction );
        manager.add ( new Separator () );
    }

    private void hookDoubleClickAction () {
        this._viewer.addDoubleClickListener ( new IDoubleClickListener () {
            public void doubleClick ( DoubleClickEvent event ) {
                // Double-click always reveals the selection in the diagram, whatever the
                // synchronize setting.
                if ( DesignBrowser.this._doubleClickAction != null )
                    DesignBrowser.this._doubleClickAction.run ();
            }
        } );
    }

    private void makeActions () {
        // Preference actions must be created.
        // These actions alter the tree view when it is live.
        this._showPropertiesAction = new Action () {


            @Override
            public int getStyle() {
            	// Reporting check-box style makes menus and the toolbar show this action as a
            	// toggle.
            	return IAction.AS_CHECK_BOX;
            }

			@Override
            public void run () {
                IDialogSettings settings = AcmeUIPlugin.getDefault ().getDialogSettings ();
                // negates the stored option
                DesignBrowser.this._showProperties = !DesignBrowser.this._showProperties;
                settings.put ( DesignBrowser.SHOW_PROPERTIES_OPTION , DesignBrowser.this._showProperties );
                // passes the option to the content provider and sets the checkbox status of it.
                resetPreferences ();

                // Refresh with labels updated too, since showing properties changes the tree's
                // children.
                if ( DesignBrowser.this._design != null ) {
                    // Passing true refreshes labels as well as structure, starting at the tree's
                    // input, the resource.
                    DesignBrowser.this._viewer.refresh ( DesignBrowser.this._design , true );
                }
            }
        };
        this._showPropertiesAction.setText ( "Display Properties" );
        this._showPropertiesAction.setToolTipText ( "Displays non-hidden properties in the browser" );
        this._showPropertiesAction.setImageDescriptor ( ImageManager.getSmallImageDescriptor ( "ID_PROPERTY" ) );
        // Check the showProperties preference and mirror it.
        this._showPropertiesAction.setChecked ( this._showProperties );

        this._preferencesAction = new Action () {
            @Override
            public void run () {
                // The dialog is parented on the active workbench window's shell.
                Shell shell = AcmeUIPlugin.getDefault ().getWorkbench ().getActiveWorkbenchWindow ().getShell ();
                DesignBrowserPreferencesDialog dbpd = new DesignBrowserPreferencesDialog ( 
                        shell );
                // Settings are re-read and the tree refreshed only on OK; Cancel leaves the
                // content provider as it was.
                if ( dbpd.open () == Window.OK ) {
                    resetPreferences ();
                    DesignBrowser.this._viewer.refresh ( DesignBrowser.this._design , true );
                }

            }
        };
        this._preferencesAction.setText ( "Preferences..." );
        this._preferencesAction.setToolTipText ( "Changes the preferences for this view" );
        // A shared workbench image looked up by its key.
        this._preferencesAction.setImageDescriptor ( PlatformUI.getWorkbench ().getSharedImages ().getImageDescriptor (
                "IMG_OBJS_TASK_TSK" ) );

        this._showOverviewAction = new Action () {
            @Override
            public void run () {
                // The two view actions are kept as a pair by hand: whichever runs checks itself
                // and unchecks the other.
                DesignBrowser.this._showOverviewAction.setChecked ( true );
                DesignBrowser.this._showOutlineAction.setChecked ( false );
                if(m_parentEditor != null){
                	// The holder is fetched again for the same canvas each time the overview is
                	// shown.
                	m_overviewHolder = m_parentEditor.getOverview ( DesignBrowser.this._overview );
                }
                // Depends on createControl having received a PageBook as parent, since that is the
                // only place _pageBook is set.
                DesignBrowser.this._pageBook.showPage ( DesignBrowser.this._overview );
                // The thumbnail is visible only while the overview page is shown; the outline
                // action hides it again.
                m_overviewHolder.setThumbnailVisible( true );
            }
        };

        this._showOverviewAction.setText ( "Show Overview" );
        this._showOverviewAction.setToolTipText ( "Displays the overview of the diagram" );
        this._showOverviewAction.setImageDescriptor ( ImageManager.getImageDescriptor ( "ID_OVERVIEW" ) );
        this._showOverviewAction.setChecked ( false );

        this._showOutlineAction = new Action () {
            @Override
            public void run () {
                DesignBrowser.this._showOverviewAction.setChecked ( false );
                DesignBrowser.this._showOutlineAction.setChecked ( true );
                DesignBrowser.this._pageBook.showPage ( DesignBrowser.this
                        .getTreeViewer ().getControl () );
                // Uses the holder from createControl or from the last time the overview was shown.
                m_overviewHolder.setThumbnailVisible( false );
            }
        };

        this._showOutlineAction.setText ( "Show outline" );
        this._showOutlineAction.setToolTipText ( "Displays the outline of the design" );
        this._showOutlineAction.setImageDescriptor ( ImageManager.getImageDescriptor ( "ID_OUTLINE" ) );
        // The outline action starts checked and the overview unchecked.
        this._showOutlineAction.setChecked ( true );

        this._synchronizeSelectionWithDiagramAction = new Action () {
            @Override
            public void run () {
                // Reads the check state the click has just changed. Both turning sync on and
                // turning it off reveal the current tree selection once.
                DesignBrowser.this._synchronizeDiagram = isChecked ();
                bringSelectionIntoFocus ();
            }
        };
        this._synchronizeSelectionWithDiagramAction.setText ( "Synchronize with editor" );
        this._synchronizeSelectionWithDiagramAction
                .setToolTipText ( "Synchronizes selections in the design browser with selections in the diagram" );
        this._synchronizeSelectionWithDiagramAction
                .setImageDescriptor ( ImageManager.getImageDescriptor ( "ID_SYNCH" ) );
        // Starts out mirroring the field's current value, which is false unless it was set
        // earlier.
        this._synchronizeSelectionWithDiagramAction.setChecked ( this._synchronizeDiagram );

        // Run by the double-click listener hooked in hookDoubleClickAction.
        this._doubleClickAction = new Action () {
            @Override
            public void run () {
                bringSelectionIntoFocus ();
            }
        };
    }
    
    /**
     * When the preferences are set, a viewer must be refreshed with new filters 
     * and settings.
     */
    private void resetPreferences () {
        // IDialogSettings.getBoolean returns false for a key never stored, so with fresh settings
        // nothing is hidden and properties are not shown.
        IDialogSettings settings = AcmeUIPlugin.getDefault ().getDialogSettings ();
        // Note, all showing/hiding is done through the content provider.
        this._contentProvider.setShowProperties ( settings.getBoolean ( SHOW_PROPERTIES_OPTION ) );
        this._contentProvider.setShowInstancesOnly ( settings.getBoolean ( SHOW_INSTANCES_ONLY_OPTION ) );
        this._contentProvider.setShowHiddenProperties ( settings.getBoolean ( SHOW_HIDDEN_PROPERTIES_OPTION ) );
        this._contentProvider.setHideComponents ( settings.getBoolean ( HIDE_COMPONENTS_OPTION ) );
        this._contentProvider.setHideConnectors ( settings.getBoolean ( HIDE_CONNECTORS_OPTION ) );
        this._contentProvider.setHidePorts ( settings.getBoolean ( HIDE_PORTS_OPTION ) );
        this._contentProvider.setHideRoles ( settings.getBoolean ( HIDE_ROLES_OPTION ) );
        this._contentProvider.setHideRepresentations ( settings
                .getBoolean ( HIDE_REPRESENTATIONS_OPTION ) );

        // The field and the action's checkbox are taken from the same stored value, so the toggle
        // always matches the content provider.
        this._showProperties = settings.getBoolean ( SHOW_PROPERTIES_OPTION );
        this._showPropertiesAction.setChecked ( this._showProperties );

    }
    
    /**
     * Takes the most recently selected item in the designBrowser and reveals it
     * in the diagram, switching to its system if needed.
     */
    protected void bringSelectionIntoFocus () {
        // An empty selection gives a null first element, which matches none of the checks below,
        // so nothing happens.
        Object sel = ( (IStructuredSelection) this._viewer.getSelection () ).getFirstElement ();
        // A representation is replaced by its system, so the diagram shows that whole system.
        if ( sel instanceof IAcmeRepresentation ) {
            IAcmeRepresentation rep = (IAcmeRepresentation) sel;
            sel = rep.getSystem ();
        }
        else if ( sel instanceof IAcmeView ) {
            // So is a view.
            sel = ( (IAcmeView) sel ).getSystem ();
        }
        // Anything that is not an element by now, such as a property, is not revealed.
        if ( sel instanceof IAcmeElement ) {
            IAcmeElement element = (IAcmeElement) sel;
            	// Get the diagram editor from the parent.
                DiagramEditor ed = this.m_parentEditor.getAdapter ( DiagramEditor.class  );
        		if(ed != null){
        			IAcmeSystem targetSystem = ModelHelper.getAcmeSystem ( element );
        			// Same system: reveal in place. Otherwise the parent switches to the element's
        			// system first, and the editor is then fetched again.
        			if(ed.getSystem() == targetSystem){
        				ed.revealElement ( element );
        			} else {
        				this.m_parentEditor.switchToSystem( targetSystem );
        				ed = this.m_parentEditor.getAdapter ( DiagramEditor.class );
                        if(ed != null){
        					// Listeners see the new system selected first, then the element.
        					// Example: picking a port inside another system's representation
        					// switches systems, fires the system, fires the port, then reveals the
        					// port.
        					fireSelectionChanged ( new StructuredSelection ( ed.getSystem()  ) );
        					StructuredSelection elementAsSelection = new StructuredSelection ( element );
							fireSelectionChanged ( elementAsSelection );
        					ed.revealElement ( element );
        				}
        			}
        		}
        }
    }

    /**
     * Any listened event refreshes the whole tree.
     */
    public void update(AcmeEvent event) {
    	if(_viewer != null){
	    	_viewer.refresh();
    	} else if (_design != null) 
    		_design.getModel().removeEventListener(m_updateListener);
	}
}
