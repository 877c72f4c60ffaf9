/*
 * Supplies the toolbar, menu and global action entries for the diagram editor, and binds them to
 * whichever diagram editor is active. buildActions creates retarget actions in the GEF base
 * registry and fills two private maps: one of ValriLorRetargetAction placeholders and one of
 * global submenus, each keyed by the id the editor registers its real action under.
 * contributeToMenu places these into the view, design, family and edit menus, and adopts entries
 * already present there so repeated contribution does not duplicate them. The toolbar methods
 * collect items into a list exposed through getContributedActions. setActiveEditor then points
 * every placeholder and submenu at the active editor's own actions, or clears them when the part
 * is not a diagram editor.
 */
package org.valrilor.ui.editor.diagram;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.editor.IASEditorActionBarContributor;
import org.valrilor.ui.editor.core.ValriLorRetargetAction;
import org.valrilor.ui.editor.diagram.action.ChangeOrderAction;
import org.valrilor.ui.editor.diagram.action.IAcmeMenuBuilder;
import org.valrilor.ui.editor.diagram.action.NavigateUpAction;
import org.valrilor.ui.editor.diagram.action.RepresentationAction;
import org.valrilor.ui.editor.diagram.action.SelectAllByCategoryAction;
import org.valrilor.ui.editor.diagram.util.ImageManager;
import org.valrilor.ui.widget.ValriLorGlobalSubMenu;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.internal.GEFMessages;
import org.eclipse.gef.ui.actions.ActionBarContributor;
import org.eclipse.gef.ui.actions.AlignmentRetargetAction;
import org.eclipse.gef.ui.actions.DeleteRetargetAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.RedoRetargetAction;
import org.eclipse.gef.ui.actions.UndoRetargetAction;
import org.eclipse.gef.ui.actions.ZoomInRetargetAction;
import org.eclipse.gef.ui.actions.ZoomOutRetargetAction;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

public class DiagramActionBarContributor extends ActionBarContributor implements IASEditorActionBarContributor
{
  /**
   * Id of the "Select by category" submenu in the edit menu; used both to look it up and to create
   * it.
   */
  private static final String M_SELECT_CATEGORY = "selectcategory";
  /**
   * Placeholders keyed by the id that setActiveEditor resolves in the DiagramEditor's
   * ActionRegistry. contributeToMenu may replace entries with actions already shown in menus, so
   * the map holds what is actually displayed.
   */
  Map<String,ValriLorRetargetAction>  m_retargetActions = new HashMap<String,ValriLorRetargetAction>();
  /**
   * Global submenus keyed by the id of their builder in the editor's ActionRegistry; each registry
   * entry must implement IAcmeMenuBuilder or setActiveEditor fails on the cast.
   */
  Map<String,ValriLorGlobalSubMenu>   m_menus = new HashMap<String,ValriLorGlobalSubMenu>();
  private DiagramEditor             m_editor;
  /**
   * Toolbar items gathered by the contribute methods; they are only recorded here, not added to a
   * toolbar manager, and are handed out by getContributedActions.
   */
  private List<IContributionItem>   m_tbContributions = new LinkedList<IContributionItem>();
  /**
   * Manager passed to contributeToToolBar, kept so updateTools can later check which tool groups
   * it holds; null until then.
   */
  private IToolBarManager m_contributingToolbar = null;
  
  /**
   * Separator that creates its SWT tool item at most once per instance, so a repeated fill does
   * not add a second separator.
   */
  private final class DynamicSeparator extends Separator
  {
    private ToolItem m_item;

    private DynamicSeparator( String name )
    {
      super( name );
    }
    
    @Override
    public void fill( ToolBar toolbar, int index )
    {
      // Once the item exists, later fills return at once, even for a different toolbar or index.
      if( m_item != null )
        return;
      
      // A negative index appends the separator at the end of the toolbar; otherwise it is inserted
      // at that position.
      if( index >=0 )
        m_item = new ToolItem( toolbar, SWT.SEPARATOR, index );
      else
        m_item = new ToolItem( toolbar, SWT.SEPARATOR );
    }
  }
  
  private void defineGlobalMenu( String id, String label )
  {
    m_menus.put( id, new ValriLorGlobalSubMenu( id, label ) );
  }
  /**
   * The placeholder has no delegate and stays inert until setActiveEditor binds it to the editor's
   * action of the same id.
   */
  private void defineEmptyRetargetAction( String id, String label ) 
  {
    m_retargetActions.put( id, new ValriLorRetargetAction( id, label ) );
  }

  @Override
  protected void buildActions()
  {
    // These go to the GEF base registry and are retrieved with getAction; only the actions defined
    // through defineEmptyRetargetAction are rebound in setActiveEditor.
    addRetargetAction( new AlignmentRetargetAction(PositionConstants.LEFT ) );
    addRetargetAction( new AlignmentRetargetAction( PositionConstants.CENTER ) );
    addRetargetAction( new AlignmentRetargetAction( PositionConstants.RIGHT ) );
    addRetargetAction( new AlignmentRetargetAction( PositionConstants.TOP ) );
    addRetargetAction( new AlignmentRetargetAction( PositionConstants.MIDDLE ) );
    addRetargetAction( new AlignmentRetargetAction( PositionConstants.BOTTOM ) );
    
    addRetargetAction (new UndoRetargetAction());
    addRetargetAction (new RedoRetargetAction());  
    addRetargetAction (new DeleteRetargetAction());

    addRetargetAction (new ZoomInRetargetAction());
    addRetargetAction (new ZoomOutRetargetAction());

    // This Up action is registered in the base registry and is the one contributeToToolBar places
    // on the toolbar; the "$NavUpRep$" entry defined further down is a separate instance kept in
    // m_retargetActions.
    ValriLorRetargetAction asAction = new ValriLorRetargetAction("$NavUpRep$","Up");
    asAction.setImageDescriptor( ImageManager.getImageDescriptor( "ID_NAV_UP" ) );
    asAction.setAction( new NavigateUpAction(null) );
    addRetargetAction( asAction );
    // Check-box style so the menu shows the toggle state of rulers, snapping and grid.
    addRetargetAction( new RetargetAction( GEFActionConstants.TOGGLE_RULER_VISIBILITY, GEFMessages.ToggleRulerVisibility_Label , IAction.AS_CHECK_BOX) );
    addRetargetAction( new RetargetAction( GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY, GEFMessages.ToggleSnapToGeometry_Label ,  IAction.AS_CHECK_BOX) );
    addRetargetAction( new RetargetAction( GEFActionConstants.TOGGLE_GRID_VISIBILITY, GEFMessages.ToggleGrid_Label,  IAction.AS_CHECK_BOX) );

    addRetargetAction( new RetargetAction(GEFActionConstants.MATCH_WIDTH, GEFMessages.MatchWidthAction_Label ) );
    addRetargetAction( new RetargetAction(GEFActionConstants.MATCH_HEIGHT, GEFMessages.MatchHeightAction_Label ) ); 
    
    // The first argument is the id the editor must register its action under; the second is only
    // the label.
    defineEmptyRetargetAction( "New Component", "New Component" );    
    defineEmptyRetargetAction( "New Connector", "New Connector" );    
    defineEmptyRetargetAction( "New Port", "New Port" );    
    defineEmptyRetargetAction( "New Role", "New Role" );    
    defineEmptyRetargetAction( "Convert Visinfo", "Convert Visinfo" );    
    defineEmptyRetargetAction( "New Connection Rule", "New Connection Pattern..." );    

    defineEmptyRetargetAction( RepresentationAction.RepCommandT.ADD_REP.id(), "New Representation...");
    defineEmptyRetargetAction( "$WrapRep$", "Encapsulate as component");

    defineEmptyRetargetAction( "$ZoomTF$", "Zoom to fit");
    // The get cannot return null here because defineEmptyRetargetAction has just put this key.
    m_retargetActions.get( "$ZoomTF$" ).setImageDescriptor( ImageManager.getImageDescriptor( "ID_ZOOM_TO_FIT" ) );

    defineEmptyRetargetAction( "$NavUpRep$" , "Navigate to parent system");
    m_retargetActions.get( "$NavUpRep$" ).setImageDescriptor( ImageManager.getImageDescriptor( "ID_NAV_UP" ) );

    // Keys are plain strings, so they must match the editor's registry ids exactly, dotted prefix
    // included.
    defineGlobalMenu( "TypeAssignmentMenuAction.ASSIGN_TYPE", "Assign Type" );
    defineGlobalMenu( "TypeAssignmentMenuAction.UNASSIGN_TYPE", "Unassign Type" );
    defineGlobalMenu( "TypeAssignmentMenuAction.ASSIGN_FAMILY", "Assign Family" );
    defineGlobalMenu( "TypeAssignmentMenuAction.UNASSIGN_FAMILY", "Unassign Family" );
    defineGlobalMenu( RepresentationAction.RepCommandT.REMOVE_REP.id(), "Remove Representation");
    
    // Order actions are keyed by the enum constant's toString, the same key used by
    // contributeOrderTools, removeOrderTools, updateTools and buildOrderMenu.
    defineEmptyRetargetAction( ChangeOrderAction.MOVE.BACK.toString(), "Move to back");
    m_retargetActions.get( ChangeOrderAction.MOVE.BACK.toString() ).setImageDescriptor( ImageManager.getImageDescriptor( "ID_MOVE2BACK" ) );
    defineEmptyRetargetAction( ChangeOrderAction.MOVE.FRONT.toString(), "Move to front");
    m_retargetActions.get( ChangeOrderAction.MOVE.FRONT.toString() ).setImageDescriptor( ImageManager.getImageDescriptor( "ID_MOVE2FRONT" ) );
    defineEmptyRetargetAction( ChangeOrderAction.MOVE.BEHIND.toString(), "Move back");
    m_retargetActions.get( ChangeOrderAction.MOVE.BEHIND.toString() ).setImageDescriptor( ImageManager.getImageDescriptor( "ID_MOVE_BACK" ) );
    defineEmptyRetargetAction( ChangeOrderAction.MOVE.FORWARD.toString(), "Move forward");
    m_retargetActions.get( ChangeOrderAction.MOVE.FORWARD.toString() ).setImageDescriptor( ImageManager.getImageDescriptor( "ID_MOVE_FORWARD" ) );
    
    
    // One placeholder per category, with the readable label; contributeToMenu later puts these, or
    // the ones already in the menu, into the category submenu.
    for (SelectAllByCategoryAction.SelectCategory cat : SelectAllByCategoryAction.SelectCategory.values()) 
    {
      defineEmptyRetargetAction(cat.toString(), cat.toPrettyString());
    }
    
  }

  @Override
  public void setActiveEditor( IEditorPart targetEditor )
  {
    // Only diagram editors are bound; for any other part super.setActiveEditor is not called, and
    // all placeholders and submenus are detached instead.
    if( targetEditor instanceof DiagramEditor ) 
    {
      m_editor = (DiagramEditor)targetEditor;
      super.setActiveEditor( targetEditor );
      
      for( Map.Entry<String,ValriLorRetargetAction> entry : m_retargetActions.entrySet() )
      {
        // If the editor's registry has no action for a key, getAction returns null and the
        // placeholder is left without a delegate.
        entry.getValue().setAction( m_editor.getActionRegistry().getAction( entry.getKey() ) );
      }
      
      for( Map.Entry<String,ValriLorGlobalSubMenu> entry : m_menus.entrySet() )
      {
        // A registered action that is not an IAcmeMenuBuilder throws ClassCastException here; hook
        // then attaches the submenu to the editor.
        entry.getValue().setBuilder( (IAcmeMenuBuilder)m_editor.getActionRegistry().getAction( entry.getKey() ) );
        entry.getValue().hook( m_editor );
      }
      

      // The zoom combo exists only after contributeZoomTools has run, so only then is it
      // retargeted at the new editor's zoom manager.
      if ( _zoomCombo != null ) 
      {
        _zoomCombo.setZoomManager( m_editor.getZoomManager() );
        _zoomCombo.setEditor ( m_editor );
      }

      m_editor.registerKeyBindings();
    } 
    else 
    {
      // Clearing every delegate and unhooking every submenu leaves none of them tied to the
      // previously active diagram editor.
      for( ValriLorRetargetAction action : m_retargetActions.values() )
        action.setAction( null );
      for( ValriLorGlobalSubMenu menu : m_menus.values() )
      {
        menu.setBuilder( null );        
        menu.unhook();
      }
      
    }
  }

  @Override
  public void contributeToToolBar( IToolBarManager tbm )        
  {
    // Fetched from the base registry, where buildActions added the Up action with its image.
    addToolbarAction( tbm, getAction( "$NavUpRep$" ));
    
    // Remembered before the optional groups so updateTools can adjust the same manager later.
    m_contributingToolbar = tbm;
    addToolbarAction( tbm, getAction( ActionFactory.UNDO.getId()));
    addToolbarAction( tbm, getAction( ActionFactory.REDO.getId()));
    
    // Each tool group is gated by its own boolean in the plugin preference store and is
    // contributed only when that value is true.
    if ( AcmeUIPlugin.getDefault().getPreferenceStore().getBoolean ( "DiagramEditor.AlignmentTools" ) ) 
      contributeAlignmentTools ( tbm );

    if ( AcmeUIPlugin.getDefault().getPreferenceStore().getBoolean ( "DiagramEditor.OrderingTools" ) ) 
      contributeOrderTools ( tbm );

    if ( AcmeUIPlugin.getDefault().getPreferenceStore().getBoolean ( "DiagramEditor.ZoomTools" ) ) 
      contributeZoomTools ( tbm );

  }

  /*
   * Helper method that skips 'null' actions
   */
  private void addToolbarAction( IToolBarManager tbm, IAction action)
  {
    // Base-registry lookups return null for ids never registered; those are skipped instead of
    // wrapped.
    if (action == null) {
      return;
    }
    ActionContributionItem item = new ActionContributionItem(action);
    // Wrapped so it can sit in one contribution list with separators and the zoom combo.
    addToolbarAction(tbm, item );
  }
  
  /**
   * Brings the remembered toolbar in line with three flags, using one marker id per group to test
   * presence: align_center, ZOOM_IN and MOVE.BACK. Example: with all three groups present,
   * updateTools(true, true, false) leaves alignment and zoom alone and removes the order group.
   */
  public void updateTools ( boolean alignment, boolean ordering, boolean zoom )
  {
    // Does nothing until init has set the page and contributeToToolBar has recorded a manager.
    if ( getPage() == null || m_contributingToolbar == null )
      return;
    
    IToolBarManager tbm = m_contributingToolbar;
    
    // Presence is tested on the toolbar manager, while the contribute methods only append to
    // m_tbContributions, so a group counts as present only once its items have reached this
    // manager.
    IContributionItem alignPresent = tbm.find ( "org.eclipse.gef.align_center" );
    if ( alignment && alignPresent == null )
      contributeAlignmentTools ( tbm );
    else if ( ! alignment && alignPresent != null )
      removeAlignmentTools ( tbm );

    IContributionItem zoomPresent = tbm.find ( GEFActionConstants.ZOOM_IN );
    if ( zoom && zoomPresent == null )
      contributeZoomTools ( tbm );
    else if ( ! zoom && zoomPresent != null )
      removeZoomTools ( tbm );

    IContributionItem movePresent = tbm.find ( ChangeOrderAction.MOVE.BACK.toString () );
    if ( ordering && movePresent == null )
      contributeOrderTools ( tbm );
    else if ( ! ordering && movePresent != null )
      removeOrderTools ( tbm );
  }
  
  /**
   * Removes by the same ids the zoom group is contributed under, the separator and the combo's id
   * included.
   */
  public void removeZoomTools ( IToolBarManager tbm )
  {
    tbm.remove ( "zoom-sep" );
    tbm.remove ( GEFActionConstants.ZOOM_IN );
    tbm.remove ( GEFActionConstants.ZOOM_OUT );
    tbm.remove ( "$ZoomTF$" );
    tbm.remove ( "org.eclipse.gef.zoom_widget" );
  }
  
  public void contributeZoomTools ( IToolBarManager tbm )
  {
    // Named so removeZoomTools can find and remove it.
    Separator separator = new DynamicSeparator( "zoom-sep" );
    addToolbarAction( tbm, separator );

    addToolbarAction( tbm, getAction( GEFActionConstants.ZOOM_IN) );
    addToolbarAction( tbm, getAction( GEFActionConstants.ZOOM_OUT));
    addToolbarAction( tbm, m_retargetActions.get( "$ZoomTF$" ));

    try 
    {
      // Created once and reused, so every later contribution and setActiveEditor share one
      // instance.
      if ( _zoomCombo == null )
        _zoomCombo = new DynamicZoomContributionItem(getPage(), m_editor);
      addToolbarAction(tbm, _zoomCombo);
      // Adds the combo as a part listener on every call, including repeated calls from
      // updateTools.
      getPage().addPartListener ( _zoomCombo );
    } 
    catch (Exception e) { }
  }

  /**
   * Records the item in the contribution list; the tbm argument is not used.
   */
  private void addToolbarAction( IToolBarManager tbm, IContributionItem cont )
  {
    m_tbContributions.add( cont );
  }  

  /**
   * Toolbar order is behind, forward, back, front; the actions come from m_retargetActions, so
   * setActiveEditor's binding applies to them.
   */
  public void contributeOrderTools ( IToolBarManager tbm )
  {
    addToolbarAction( tbm, new DynamicSeparator( "order-sep" ) );
    addToolbarAction( tbm, m_retargetActions.get( ChangeOrderAction.MOVE.BEHIND.toString() ));
    addToolbarAction( tbm, m_retargetActions.get( ChangeOrderAction.MOVE.FORWARD.toString() ));
    addToolbarAction( tbm, m_retargetActions.get( ChangeOrderAction.MOVE.BACK.toString() ));
    addToolbarAction( tbm, m_retargetActions.get( ChangeOrderAction.MOVE.FRONT.toString() ));
  }

  /**
   * Same five ids as contributeOrderTools, separator included.
   */
  public void removeOrderTools ( IToolBarManager tbm )
  {
    tbm.remove ( "order-sep" );
    tbm.remove( ChangeOrderAction.MOVE.BEHIND.toString() );
    tbm.remove( ChangeOrderAction.MOVE.FORWARD.toString() );
    tbm.remove( ChangeOrderAction.MOVE.BACK.toString() );
    tbm.remove( ChangeOrderAction.MOVE.FRONT.toString() );
  }
  
  /**
   * The six alignment actions come from the base registry, where buildActions registered them.
   */
  public void contributeAlignmentTools ( IToolBarManager tbm )
  {  
    addToolbarAction( tbm, new DynamicSeparator( "align-sep" ) );

    addToolbarAction( tbm, getAction( GEFActionConstants.ALIGN_LEFT));
    addToolbarAction( tbm, getAction( GEFActionConstants.ALIGN_CENTER));
    addToolbarAction( tbm, getAction( GEFActionConstants.ALIGN_RIGHT));
    addToolbarAction( tbm, getAction( GEFActionConstants.ALIGN_TOP));
    addToolbarAction( tbm, getAction( GEFActionConstants.ALIGN_MIDDLE));
    addToolbarAction( tbm, getAction( GEFActionConstants.ALIGN_BOTTOM));
  }

  public void removeAlignmentTools ( IToolBarManager tbm )
  {
    tbm.remove ( "align-sep" );
    tbm.remove ( GEFActionConstants.ALIGN_LEFT );
    tbm.remove ( GEFActionConstants.ALIGN_CENTER );
    tbm.remove ( GEFActionConstants.ALIGN_BOTTOM );
    tbm.remove ( GEFActionConstants.ALIGN_MIDDLE );
    tbm.remove ( GEFActionConstants.ALIGN_RIGHT );
    tbm.remove ( GEFActionConstants.ALIGN_TOP );
  }
  
  @Override
  public void init(IActionBars bars, IWorkbenchPage page) 
  {
    super.init(bars, page);
  }

  /**
   * Ids recorded here are the ones the base class routes as global actions to the active editor.
   */
  public void declareGlobalActionKeys()
  {
    addGlobalActionKey (ActionFactory.PRINT.getId());
    addGlobalActionKey (ActionFactory.COPY.getId());
    addGlobalActionKey (ActionFactory.CUT.getId());  
    addGlobalActionKey (ActionFactory.PASTE.getId());
    addGlobalActionKey (ActionFactory.UNDO.getId());
    addGlobalActionKey (ActionFactory.REDO.getId());  
    addGlobalActionKey (ActionFactory.SELECT_ALL.getId());
  }

  @Override
  public void contributeToMenu(IMenuManager menuManager) {
    super.contributeToMenu(menuManager);
    
    // Without action bars none of the menus below can be located.
    if (getActionBars() == null) {return;}
    
    // The view, design and family menus are assumed to exist in the action bars' menu manager;
    // only the edit menu is null-checked.
    IMenuManager viewMenu = getActionBars().getMenuManager().findMenuUsingPath("org.valrilor.ui.menu.view");
   
    // Taken once before any appends, so each check below concerns only entries left by earlier
    // contributions.
    List actionIds = getContributionIds(viewMenu);  // prevent duplicate contributions
    
    if ( !actionIds.contains(GEFActionConstants.ZOOM_IN) )
      viewMenu.appendToGroup("zooming", getAction(GEFActionConstants.ZOOM_IN));
    if ( !actionIds.contains(GEFActionConstants.ZOOM_OUT) )
      viewMenu.appendToGroup("zooming", getAction(GEFActionConstants.ZOOM_OUT));
    
    if ( !actionIds.contains(GEFActionConstants.TOGGLE_RULER_VISIBILITY) )
      viewMenu.appendToGroup("options", getAction(GEFActionConstants.TOGGLE_RULER_VISIBILITY));
    if ( !actionIds.contains(GEFActionConstants.TOGGLE_GRID_VISIBILITY) )
      viewMenu.appendToGroup("options", getAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY));
    if ( !actionIds.contains(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY) )
      viewMenu.appendToGroup("options", getAction(GEFActionConstants.TOGGLE_SNAP_TO_GEOMETRY));
    
    if ( !actionIds.contains(GEFActionConstants.MATCH_WIDTH) )
      viewMenu.appendToGroup("options", getAction(GEFActionConstants.MATCH_WIDTH));
    if ( !actionIds.contains(GEFActionConstants.MATCH_HEIGHT) )
        viewMenu.appendToGroup("options", getAction(GEFActionConstants.MATCH_HEIGHT));

    // These separators are appended on every call, unlike the checked entries above.
    viewMenu.appendToGroup("options", new Separator());
    
    // Order comes before Align, each as a submenu in the options group.
    buildOrderMenu ( viewMenu );
    
    buildAlignMenu ( viewMenu );
    
    viewMenu.appendToGroup("options", new Separator());
    
    //==========================================================================================
    
    IMenuManager designMenu = getActionBars().getMenuManager().findMenuUsingPath("org.valrilor.ui.menu.design");

    actionIds = getContributionIds(designMenu); // prevent duplicate contributions
    // When an entry with the id exists, its action takes over the map entry, so setActiveEditor
    // binds what the menu shows.
    hookActionIntoMenu(designMenu, "New Component", "elements", actionIds);
    hookActionIntoMenu(designMenu, "New Connector", "elements", actionIds);
    hookActionIntoMenu(designMenu, "New Port", "elements", actionIds);
    hookActionIntoMenu(designMenu, "New Role", "elements", actionIds);
    hookActionIntoMenu(designMenu, "Convert Visinfo", "additions", actionIds);
    hookActionIntoMenu(designMenu, "New Connection Rule", "additions", actionIds);
    
    hookActionIntoMenu ( designMenu, RepresentationAction.RepCommandT.ADD_REP.id(), "representations", actionIds);
    // Global submenus are handled unlike retarget actions: an existing entry is removed and this
    // contributor's submenu appended in its place, then told its menu and group.
    ValriLorGlobalSubMenu removeRepMenu = this.m_menus.get( RepresentationAction.RepCommandT.REMOVE_REP.id() );
    if ( actionIds.contains ( RepresentationAction.RepCommandT.REMOVE_REP.id() ) )
      designMenu.remove( RepresentationAction.RepCommandT.REMOVE_REP.id() );
    designMenu.appendToGroup ( "representations", removeRepMenu );
    removeRepMenu.setMenu( designMenu, "representations" );
    hookActionIntoMenu( designMenu, "$WrapRep$", "representations", actionIds);
      
    ValriLorGlobalSubMenu assignTypeMenu = this.m_menus.get( "TypeAssignmentMenuAction.ASSIGN_TYPE" );
    if ( actionIds.contains ( "TypeAssignmentMenuAction.ASSIGN_TYPE" ) )
      designMenu.remove( "TypeAssignmentMenuAction.ASSIGN_TYPE" );
    designMenu.appendToGroup ( "types", assignTypeMenu );
    ValriLorGlobalSubMenu unassignTypeMenu = this.m_menus.get( "TypeAssignmentMenuAction.UNASSIGN_TYPE" );
    if ( actionIds.contains ( "TypeAssignmentMenuAction.UNASSIGN_TYPE" ) )
      designMenu.remove( "TypeAssignmentMenuAction.UNASSIGN_TYPE" );
    designMenu.appendToGroup ( "types", unassignTypeMenu );
    assignTypeMenu.setMenu( designMenu, "types" );
    unassignTypeMenu.setMenu( designMenu, "types" );


    IMenuManager familyMenu = getActionBars().getMenuManager().findMenuUsingPath("org.valrilor.ui.menu.family");
    actionIds = getContributionIds(familyMenu); // prevent duplicate contributions
    ValriLorGlobalSubMenu assignFamily = this.m_menus.get( "TypeAssignmentMenuAction.ASSIGN_FAMILY" ); 
    ValriLorGlobalSubMenu unassignFamily = this.m_menus.get( "TypeAssignmentMenuAction.UNASSIGN_FAMILY" ); 
    // Family submenus are appended only when absent, yet setMenu runs either way, so an existing
    // entry stays while this submenu is still told about the menu.
    if ( ! actionIds.contains( "TypeAssignmentMenuAction.ASSIGN_FAMILY" ) )
      familyMenu.appendToGroup ( "assignment", assignFamily );
    assignFamily.setMenu( familyMenu, "assignment" );
    if ( ! actionIds.contains( "TypeAssignmentMenuAction.UNASSIGN_FAMILY" ) )
      familyMenu.appendToGroup ( "assignment", unassignFamily );
    unassignFamily.setMenu( familyMenu, "assignment" );

    // Looked up through menuManager rather than the action bars, and skipped entirely when absent.
    IMenuManager editMenu = menuManager.findMenuUsingPath("edit");
    if (editMenu != null) {
      actionIds= getContributionIds(editMenu); // prevent duplicate contributions
      // The category submenu already exists, so adopt its retarget actions in place of the ones
      // built in buildActions. Otherwise setActiveEditor would bind actions that are not in the
      // menu. Each category id must resolve to an ActionContributionItem wrapping an
      // ValriLorRetargetAction, or the cast fails.
      if(!(editMenu.find(M_SELECT_CATEGORY)==null)){
        // reuse the retarget actions already contributed to the existing submenu
        IMenuManager structuredSelection = (IMenuManager) editMenu.find(M_SELECT_CATEGORY);
        // Overwrites, for every category, the map entry created in buildActions.
        for (SelectAllByCategoryAction.SelectCategory cat : SelectAllByCategoryAction.SelectCategory.values()) {
          IContributionItem contribution = structuredSelection.find(cat.toString());
          this.m_retargetActions.put(cat.toString(), (ValriLorRetargetAction)(((ActionContributionItem) contribution).getAction()));
        }
        
      }
      else{
        // Created right after the standard Select All entry and filled with the placeholders from
        // buildActions; its id sends later calls into the branch above.
        MenuManager structureSelection = new MenuManager("Select by category",M_SELECT_CATEGORY );
        editMenu.insertAfter( ActionFactory.SELECT_ALL.getId(),structureSelection );
        for (SelectAllByCategoryAction.SelectCategory cat : SelectAllByCategoryAction.SelectCategory.values()) {            
          structureSelection.add(this.m_retargetActions.get(cat.toString()));    
        }
      }
    }
  }

  /**
   * Like hookActionIntoMenu, but a new entry goes after afterId instead of at the end of a group.
   */
  private void hookActionIntoMenuAfter( IMenuManager menu, String id, String afterId, List actionIds )
  {
    if ( ! actionIds.contains( id ) )
      menu.insertAfter(afterId, m_retargetActions.get(id));
    else
      hookExistingAction(menu, id);
  } 
  
  /**
   * Takes the first item with the id; only a SubContributionItem wrapper is unwrapped and adopted,
   * so a plain item with the id leaves the map unchanged.
   */
  private void hookExistingAction(IMenuManager menu, String id)
  {
    IContributionItem[] items = menu.getItems();
    for ( IContributionItem item : items )
    {
      if (id.equals(item.getId()))
      {
        if (item instanceof SubContributionItem)
        {
          SubContributionItem subItem = (SubContributionItem)item;
          // Wrappers can be nested several levels deep. Unwrap until the innermost item, which is
          // cast to ActionContributionItem holding an ValriLorRetargetAction.
          while (subItem.getInnerItem() instanceof SubContributionItem)
          {
            subItem = (SubContributionItem)subItem.getInnerItem();
          }
          m_retargetActions.put(id, (ValriLorRetargetAction)(((ActionContributionItem)subItem.getInnerItem()).getAction()));
        }
        // Stops at the first match, even when nothing was adopted.
        break;
      }
    }
  }
  
  /**
   * Example: if "New Port" is absent from actionIds, the placeholder is appended to "elements"; if
   * present, the existing item's action replaces the map's "New Port" entry.
   */
  private void hookActionIntoMenu( IMenuManager menu, String id, String group, List actionIds )
  {
    if ( ! actionIds.contains( id ) )
      menu.appendToGroup(group, m_retargetActions.get(id));
    else
      hookExistingAction(menu, id);
  }
  
  
  private void buildAlignMenu ( IMenuManager viewMenu ) 
  {
    // Reuses an existing Align submenu; a new one gets an "options" group marker so the appends
    // below have a group to target.
    IMenuManager orderMenu = viewMenu.findMenuUsingPath("align");
    if ( orderMenu == null )
    {
      orderMenu = new MenuManager ( "Align", "align" );
      orderMenu.add( new GroupMarker( "options" ) );
      viewMenu.appendToGroup("options", orderMenu);
    }

    // Ids are re-read for each append, so each check sees the entry added by the line before.
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", getAction( GEFActionConstants.ALIGN_LEFT ) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", getAction( GEFActionConstants.ALIGN_CENTER) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", getAction( GEFActionConstants.ALIGN_RIGHT) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", getAction( GEFActionConstants.ALIGN_TOP) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", getAction( GEFActionConstants.ALIGN_MIDDLE) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", getAction( GEFActionConstants.ALIGN_BOTTOM) );
  }

  private void buildOrderMenu ( IMenuManager viewMenu )
  {
    // Same pattern as buildAlignMenu, for the Order submenu.
    IMenuManager orderMenu = viewMenu.findMenuUsingPath ( "order" );
    if ( orderMenu == null )
    {
      orderMenu = new MenuManager ( "Order", "order" );
      orderMenu.add( new GroupMarker( "options" ) );
      viewMenu.appendToGroup( "options", orderMenu );
    }

    // Menu order is front, behind, forward, back, unlike the toolbar order.
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", m_retargetActions.get( ChangeOrderAction.MOVE.FRONT.toString() ) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", m_retargetActions.get( ChangeOrderAction.MOVE.BEHIND.toString() ) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", m_retargetActions.get( ChangeOrderAction.MOVE.FORWARD.toString() ) );
    appendToGroup( getContributionIds(orderMenu), orderMenu, "options", m_retargetActions.get( ChangeOrderAction.MOVE.BACK.toString() ) );
  }

  private void appendToGroup ( List actionIds, IMenuManager menu, String group, IAction action )
  {
    // action must not be null, since its id is read before the check.
    if ( ! actionIds.contains ( action.getId() ) )
      menu.appendToGroup( group, action );
  }
  
  private List getContributionIds ( IMenuManager viewMenu )
  {
    // Only direct items are listed, in menu order; an item without an id contributes null.
    // Example: an action "undo" followed by an unnamed separator gives ["undo", null].
    IContributionItem[] items = viewMenu.getItems ();
    List ids = new ArrayList ();
    for ( int i = 0; i < items.length; i++ )
    {
      ids.add ( items[i].getId() );
    }
    return ids;
  }

  ////
  /// implementation of IASEditorActionBarContributor interface
  //
  
  public boolean appliesTo(IEditorPart part)
  {
    // True for DiagramEditor and its subclasses, the same test setActiveEditor uses before
    // binding.
    return (part instanceof DiagramEditor);
  }

  public List<IContributionItem> getContributedActions()
  {
    // Returns the live list, so items added later by updateTools appear in it, and changes made by
    // the caller affect it.
    return m_tbContributions;
  }

  /**
   * Created lazily by contributeZoomTools; setActiveEditor updates it only once it exists.
   */
  private DynamicZoomContributionItem _zoomCombo;
  
}
