/*
 * Provides the diagram page of the multi-page editor: a GEF graphical editor whose viewer shows
 * one system, with a lazily built palette, a registry of actions, and a context menu and keys that
 * look those actions up by id. Model changes are tracked two ways: edits run through a
 * DiagramCommandStack that counts the commands in progress, and a model listener marks the page
 * dirty for a listened change made while no command runs. Saving is delegated to the multi-page
 * editor, and markSaved clears both marks. Disposal detaches the listener and undoes the unsaved
 * commands.
 */
package org.valrilor.ui.editor.diagram;

import java.util.Collections;
import java.util.EnumSet;
import java.util.EventObject;

import org.valrilor.acme.element.IAcmeElement;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.model.IAcmeModel;
import org.valrilor.acme.model.event.AcmeEvent;
import org.valrilor.acme.model.event.AcmeModelEventType;
import org.valrilor.ui.EclipseHelper;
import org.valrilor.ui.editor.IAcmeEditorPart;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.action.ChangeOrderAction;
import org.valrilor.ui.editor.diagram.action.ConvertVisInfoAction;
import org.valrilor.ui.editor.diagram.action.CutAcmeElementAction;
import org.valrilor.ui.editor.diagram.action.NavigateUpAction;
import org.valrilor.ui.editor.diagram.action.NewConnectionPatternAction;
import org.valrilor.ui.editor.diagram.action.NewElementAction;
import org.valrilor.ui.editor.diagram.action.PasteAcmeElementAction;
import org.valrilor.ui.editor.diagram.action.RepresentationAction;
import org.valrilor.ui.editor.diagram.action.SelectAllByCategoryAction;
import org.valrilor.ui.editor.diagram.action.TypeAssignmentMenuAction;
import org.valrilor.ui.editor.diagram.action.ViewCreateAction;
import org.valrilor.ui.editor.diagram.action.ViewPropertyAction;
import org.valrilor.ui.editor.diagram.action.WrapRepresentationAction;
import org.valrilor.ui.editor.diagram.action.ZoomToFitAction;
import org.valrilor.ui.editor.diagram.command.CopyElementCommand;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.figure.AcmeFigureProvider;
import org.valrilor.ui.editor.diagram.palette.AcmePaletteContextMenuProvider;
import org.valrilor.ui.editor.diagram.palette.PaletteManager;
import org.valrilor.ui.editor.diagram.palette.ValriLorPaletteEditPartFactory;
import org.valrilor.ui.editor.diagram.part.ElementEditPartFactory;
import org.valrilor.ui.editor.diagram.part.SystemEditPart;
import org.valrilor.ui.util.EventUpdateAdapter;
import org.valrilor.ui.util.IUpdate;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.SnapToGeometry;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.AlignmentAction;
import org.eclipse.gef.ui.actions.DirectEditAction;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.ui.actions.MatchHeightAction;
import org.eclipse.gef.ui.actions.MatchWidthAction;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.gef.ui.actions.ToggleGridAction;
import org.eclipse.gef.ui.actions.ToggleSnapToGeometryAction;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.actions.ZoomInAction;
import org.eclipse.gef.ui.actions.ZoomOutAction;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.ui.palette.PaletteViewerProvider;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.MultiPageEditorSite;

/**
 * The diagram page of the ValriLor editor: a GEF editor showing one system of the design, with
 * the palette of the system's types, the actions the diagram action bar contributor binds by id,
 * and a command stack through which the diagram changes the model.
 */
public class DiagramEditor extends GraphicalEditorWithFlyoutPalette implements IAcmeEditorPart
{
    /** The model events that change a design (and so need saving) when they come from elsewhere. */
    private static final EnumSet<AcmeModelEventType> CHANGE_EVENTS = EnumSet.complementOf(EnumSet.of(
            AcmeModelEventType.SET_USER_DATA, AcmeModelEventType.TYPECHECK_STATE_CHANGED,
            AcmeModelEventType.TYPE_VISIBILITY_CHANGED));

    /**
     * Supplies the model the listener is attached to, receives saves, and redisplays the system
     * name on renames.
     */
    private final ValriLorMultiPageEditor m_multiPageEditor;

    /**
     * The system currently shown; it is replaced by setSystem.
     */
    private IAcmeSystem m_system;

    /**
     * Null until getPaletteRoot is first called, so getPaletteManager can return null before then.
     */
    private PaletteManager m_paletteManager;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean m_highlightMode;

    /** Set when the model changed other than through the command stack since the last save. */
    private boolean m_changedElsewhere;

    /**
     * Handed to the edit domain in the constructor, so getCommandStack and every command the
     * viewer runs go through this counting stack.
     */
    private final DiagramCommandStack m_commandStack = new DiagramCommandStack();

    /**
     * Registered on the model at construction and removed in dispose.
     */
    private final EventUpdateAdapter m_modelListener;

    public DiagramEditor(ValriLorMultiPageEditor multiPageEditor, IAcmeSystem system)
    {
        m_multiPageEditor = multiPageEditor;
        m_system = system;
        DefaultEditDomain domain = new DefaultEditDomain(this);
        // The stack is set on the domain before the domain is installed, so the editor never works
        // with the domain's default stack.
        domain.setCommandStack(m_commandStack);
        setEditDomain(domain);
        m_modelListener = new EventUpdateAdapter(new IUpdate() {
            @Override
            public void update(AcmeEvent event)
            {
                // A change made while this stack runs a command has m_running above zero and is
                // left to the stack's own dirty state. Once m_changedElsewhere is set, further
                // events skip markChanged, so PROP_DIRTY is not fired again for each one.
                if (m_commandStack.m_running == 0 && !m_changedElsewhere) {
                    markChanged();
                }
                // This runs whether or not the rename came through the command stack. For example,
                // an undone rename has m_running 1, so it skips markChanged but still refreshes
                // the shown name.
                if (event.getType() == AcmeModelEventType.SET_NAME) {
                    m_multiPageEditor.showSystemName();
                }
            }
        });
        // SET_NAME is not among the three excluded types, so renames are among the listened types.
        m_modelListener.addListenedTypes(CHANGE_EVENTS);
        // The multi-page editor's resource must already hold its model when this page is
        // constructed.
        getModel().addEventListener(m_modelListener);
    }

    private IAcmeModel getModel()
    {
        return m_multiPageEditor.getAcmeResource().getModel();
    }

    /**
     * Returns the editor this diagram is a page of.
     */
    public ValriLorMultiPageEditor getMultiPageEditor()
    {
        return m_multiPageEditor;
    }

    @Override
    public IAcmeSystem getSystem()
    {
        return m_system;
    }

    /**
     * Shows the given system in this diagram, with its palette.
     */
    public void setSystem(IAcmeSystem system)
    {
        m_system = system;
        // Before the part control exists the viewer is null, so only the field changes, and
        // initializeGraphicalViewer shows m_system later.
        if (getGraphicalViewer() != null) {
            getGraphicalViewer().setContents(system);
        }
        if (m_paletteManager != null) {
            m_paletteManager.setSystem(system);
        }
        // The Navigate Up action is re-evaluated because its enablement can depend on which system
        // is shown.
        updateActions(Collections.singletonList(NavigateUpAction.ID));
    }

    @Override
    protected PaletteRoot getPaletteRoot()
    {
        // The manager is created on the first call with the current system, and later calls return
        // the same manager's root.
        if (m_paletteManager == null) {
            m_paletteManager = new PaletteManager(this);
            m_paletteManager.getPaletteRoot();
            m_paletteManager.setSystem(m_system);
        }
        return m_paletteManager.getPaletteRoot();
    }

    /**
     * Returns the manager of this diagram's palette, which rebuilds it on reset.
     */
    public PaletteManager getPaletteManager()
    {
        return m_paletteManager;
    }

    @Override
    protected PaletteViewerProvider createPaletteViewerProvider()
    {
        return new PaletteViewerProvider(getEditDomain()) {
            @Override
            protected void configurePaletteViewer(PaletteViewer viewer)
            {
                super.configurePaletteViewer(viewer);
                viewer.setEditPartFactory(new ValriLorPaletteEditPartFactory());
                // m_paletteManager is read when a palette viewer is configured, not when this
                // provider is created.
                viewer.setContextMenu(new AcmePaletteContextMenuProvider(viewer, m_paletteManager));
            }
        };
    }

    @Override
    protected void configureGraphicalViewer()
    {
        super.configureGraphicalViewer();
        GraphicalViewer viewer = getGraphicalViewer();
        // getZoomManager and getAdapter rely on this root type; installing another root would make
        // their cast fail.
        ScalableFreeformRootEditPart root = new ScalableFreeformRootEditPart();
        viewer.setRootEditPart(root);
        viewer.setEditPartFactory(new ElementEditPartFactory(new AcmeFigureProvider()));
        // Grid and snapping start off; the toggle actions registered below switch them on the
        // viewer's properties.
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, Boolean.FALSE);
        viewer.setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, Boolean.FALSE);
        viewer.setProperty(SnapToGeometry.PROPERTY_SNAP_ENABLED, Boolean.FALSE);

        ZoomManager zoomManager = root.getZoomManager();
        // These four use registerAction, not registerSelectionAction, so selection changes do not
        // update them.
        registerAction(new ZoomInAction(zoomManager));
        registerAction(new ZoomOutAction(zoomManager));
        registerAction(new ToggleGridAction(viewer));
        registerAction(new ToggleSnapToGeometryAction(viewer));

        // The menu is rebuilt each time it opens, so it lists only the actions enabled for the
        // selection at that moment.
        ContextMenuProvider menu = new ContextMenuProvider(viewer) {
            @Override
            public void buildContextMenu(IMenuManager manager)
            {
                // The standard groups must exist before appendToGroup can add to them.
                GEFActionConstants.addStandardActionGroups(manager);
                appendAction(manager, GEFActionConstants.GROUP_UNDO, ActionFactory.UNDO.getId());
                appendAction(manager, GEFActionConstants.GROUP_UNDO, ActionFactory.REDO.getId());
                appendAction(manager, GEFActionConstants.GROUP_EDIT, ActionFactory.DELETE.getId());
                appendAction(manager, GEFActionConstants.GROUP_EDIT, GEFActionConstants.DIRECT_EDIT);
                appendAction(manager, GEFActionConstants.GROUP_ADD, ViewCreateAction.CREATE_VIEW);
                appendAction(manager, GEFActionConstants.GROUP_VIEW, ZoomToFitAction.ID);
                appendAction(manager, GEFActionConstants.GROUP_VIEW, NavigateUpAction.ID);
                appendAction(manager, GEFActionConstants.GROUP_VIEW, ViewPropertyAction.INSPECT_VIEW_PROPERTIES);
            }
        };
        viewer.setContextMenu(menu);
        // Registering with the site lets other workbench contributions add to this context menu.
        getSite().registerContextMenu(menu, viewer);
    }

    private void appendAction(IMenuManager manager, String group, String id)
    {
        IAction action = getActionRegistry().getAction(id);
        // An id with no registered action gives null and is skipped; disabled actions are left out
        // rather than shown greyed.
        if (action != null && action.isEnabled()) {
            manager.appendToGroup(group, action);
        }
    }

    @Override
    protected void initializeGraphicalViewer()
    {
        super.initializeGraphicalViewer();
        getGraphicalViewer().setContents(m_system);
        // The key bindings need both the viewer and the registered actions, and createActions has
        // already run during the editor's init.
        registerKeyBindings();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void createActions()
    {
        // The base class registers the standard undo, redo, delete and other actions that the
        // context menu and keys look up.
        super.createActions();
        registerAction(new ZoomToFitAction(this));
        registerAction(new NavigateUpAction(this));
        CutAcmeElementAction cut = new CutAcmeElementAction(this);
        // The action does not name itself; the contributor binds it by the global "cut" id.
        cut.setId(CutAcmeElementAction.ID);
        registerSelectionAction(cut);
        SelectionAction copy = new SelectionAction(this) {
            @Override
            protected boolean calculateEnabled()
            {
                // A new command is built from the current selection each time enablement is
                // checked; nothing is cached.
                return new CopyElementCommand(getSelectedObjects()).canExecute();
            }

            @Override
            public void run()
            {
                // Copying changes no model, so it does not go on the command stack.
                new CopyElementCommand(getSelectedObjects()).execute();
                ((UpdateAction) getActionRegistry().getAction(PasteAcmeElementAction.ID)).update();
            }
        };
        copy.setId(ActionFactory.COPY.getId());
        registerSelectionAction(copy);
        registerSelectionAction(new PasteAcmeElementAction(this));
        // The cast picks the IWorkbenchPart constructor, because this class is both a workbench
        // part and an editor part.
        registerSelectionAction(new DirectEditAction((IWorkbenchPart) this));
        // One action per alignment, each registered under its own alignment id, with the same
        // constructor cast as above.
        for (int alignment : new int[] { PositionConstants.LEFT, PositionConstants.CENTER, PositionConstants.RIGHT,
                PositionConstants.TOP, PositionConstants.MIDDLE, PositionConstants.BOTTOM }) {
            registerSelectionAction(new AlignmentAction((IWorkbenchPart) this, alignment));
        }
        // One action per element kind, differing only by the kind string.
        for (String type : new String[] { NewElementAction.NEW_COMPONENT, NewElementAction.NEW_CONNECTOR,
                NewElementAction.NEW_PORT, NewElementAction.NEW_ROLE }) {
            registerSelectionAction(new NewElementAction(this, type));
        }
        registerSelectionAction(new RepresentationAction(RepresentationAction.RepCommandT.ADD_REP, this));
        registerSelectionAction(new RepresentationAction(RepresentationAction.RepCommandT.REMOVE_REP, this));
        for (String type : new String[] { TypeAssignmentMenuAction.ASSIGN_TYPE, TypeAssignmentMenuAction.UNASSIGN_TYPE,
                TypeAssignmentMenuAction.ASSIGN_FAMILY, TypeAssignmentMenuAction.UNASSIGN_FAMILY }) {
            registerSelectionAction(new TypeAssignmentMenuAction(this, type));
        }
        registerSelectionAction(new MatchWidthAction(this));
        registerSelectionAction(new MatchHeightAction(this));
        // One action per MOVE constant, so adding a constant adds an action here.
        for (ChangeOrderAction.MOVE move : ChangeOrderAction.MOVE.values()) {
            registerSelectionAction(new ChangeOrderAction(this, move));
        }
        for (SelectAllByCategoryAction.SelectCategory category : SelectAllByCategoryAction.SelectCategory.values()) {
            SelectAllByCategoryAction action = new SelectAllByCategoryAction(this, category);
            // The action does not name itself; the contributor binds it by the category's name.
            action.setId(category.toString());
            registerSelectionAction(action);
        }
        registerSelectionAction(new ConvertVisInfoAction(this));
        // Registered without the selection list, so selection changes never re-evaluate its
        // enablement.
        registerAction(new NewConnectionPatternAction(this));
        ViewPropertyAction viewProperties = new ViewPropertyAction(this);
        // The action does not name itself; it is registered under its text.
        viewProperties.setId(ViewPropertyAction.INSPECT_VIEW_PROPERTIES);
        registerSelectionAction(viewProperties);
        ViewCreateAction createView = new ViewCreateAction(this);
        // Nor does this one; it is registered under its id constant.
        createView.setId(ViewCreateAction.CREATE_VIEW);
        registerSelectionAction(createView);
        registerSelectionAction(new WrapRepresentationAction(this, WrapRepresentationAction.WRAPREP_ID));
    }

    private void registerAction(IAction action)
    {
        getActionRegistry().registerAction(action);
    }

    @SuppressWarnings("unchecked")
    private void registerSelectionAction(IAction action)
    {
        registerAction(action);
        // The id is read here, which is why each setId call above comes before registration.
        // selectionChanged later updates every id collected in this list.
        getSelectionActions().add(action.getId());
    }

    /**
     * Installs the diagram's keys: Delete deletes the selection, F2 renames the selected element,
     * and the arrow keys move the selection between elements.
     */
    void registerKeyBindings()
    {
        GraphicalViewer viewer = getGraphicalViewer();
        // Called before the part control exists, there is no viewer to bind keys to, and nothing
        // is done.
        if (viewer == null) {
            return;
        }
        KeyHandler keys = new KeyHandler();
        // Delete is matched by its key code together with character 127, with no modifier.
        keys.put(KeyStroke.getPressed(SWT.DEL, 127, 0), getActionRegistry().getAction(ActionFactory.DELETE.getId()));
        keys.put(KeyStroke.getPressed(SWT.F2, 0), getActionRegistry().getAction(GEFActionConstants.DIRECT_EDIT));
        // The GraphicalViewerKeyHandler handles arrow-key navigation itself and passes the keys it
        // does not handle to the parent handler holding these bindings.
        viewer.setKeyHandler(new GraphicalViewerKeyHandler(viewer).setParent(keys));
    }

    @Override
    public void selectionChanged(IWorkbenchPart part, org.eclipse.jface.viewers.ISelection selection)
    {
        // The workbench knows the multi-page editor, not this page, as the active editor.
        IWorkbenchPart active = getSite().getPage().getActiveEditor();
        // A selection made while another editor is active therefore leaves this diagram's action
        // states untouched.
        if (active == this || (getSite() instanceof MultiPageEditorSite
                && ((MultiPageEditorSite) getSite()).getMultiPageEditor() == active)) {
            updateActions(getSelectionActions());
        }
    }

    /**
     * These overrides make protected base-class accessors public so that the actions and other
     * classes can reach them.
     */
    @Override
    public ActionRegistry getActionRegistry()
    {
        return super.getActionRegistry();
    }

    @Override
    public DefaultEditDomain getEditDomain()
    {
        return super.getEditDomain();
    }

    @Override
    public GraphicalViewer getGraphicalViewer()
    {
        return super.getGraphicalViewer();
    }

    @Override
    public CommandStack getCommandStack()
    {
        return super.getCommandStack();
    }

    public ZoomManager getZoomManager()
    {
        // This throws before the viewer exists; getAdapter checks for that case first.
        return ((ScalableFreeformRootEditPart) getGraphicalViewer().getRootEditPart()).getZoomManager();
    }

    /**
     * Returns the edit part showing the given model object, or null.
     */
    public EditPart getEditPart(Object model)
    {
        // The registry maps model objects to their edit parts, so an element outside the shown
        // system gives null.
        return (EditPart) getGraphicalViewer().getEditPartRegistry().get(model);
    }

    public SystemEditPart getRootSystemEditPart()
    {
        return (SystemEditPart) getGraphicalViewer().getContents();
    }

    /**
     * Scrolls the diagram to the element and selects it.
     */
    public void revealElement(IAcmeElement element)
    {
        EditPart part = getEditPart(element);
        if (part != null) {
            getGraphicalViewer().reveal(part);
            getGraphicalViewer().select(part);
        }
    }

    public boolean isHighlightMode()
    {
        return m_highlightMode;
    }

    public void setHighlightMode(boolean highlightMode)
    {
        m_highlightMode = highlightMode;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public Object getAdapter(Class type)
    {
        if (type == ZoomManager.class) {
            // Adapter callers get null before the viewer is created instead of an exception.
            return getGraphicalViewer() == null ? null : getZoomManager();
        }
        return super.getAdapter(type);
    }

    @Override
    public boolean isDirty()
    {
        // super.isDirty reflects only the command stack. For example, executing one command and
        // undoing it leaves the stack clean, but a change made elsewhere keeps the page dirty
        // until markSaved.
        return m_changedElsewhere || super.isDirty();
    }

    @Override
    public void commandStackChanged(EventObject event)
    {
        super.commandStackChanged(event);
        // Firing here makes the dirty marker follow every execute, undo and redo.
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * Saves the whole design, through the multi-page editor.
     */
    @Override
    public void doSave(IProgressMonitor monitor)
    {
        m_multiPageEditor.doSave(monitor);
    }

    /**
     * Records that the model changed other than through the command stack: the editor is dirty.
     */
    public void markChanged()
    {
        m_changedElsewhere = true;
        firePropertyChange(PROP_DIRTY);
    }

    /**
     * Records that the design was just saved: the editor is clean until the model changes again.
     */
    public void markSaved()
    {
        m_changedElsewhere = false;
        // After this, undoing a command made before the save leaves the stack away from its save
        // location, so the page shows dirty again.
        getCommandStack().markSaveLocation();
        firePropertyChange(PROP_DIRTY);
    }

    @Override
    public void dispose()
    {
        // Removed first, so the undos below and any later model events no longer reach this
        // closing page's listener.
        getModel().removeEventListener(m_modelListener);
        // Closed unsaved, the design is undone back to its last save, so that what it set in a
        // family file that other open designs share (such as connection patterns) is not kept.
        EclipseHelper.undoToSave(getCommandStack());
        super.dispose();
    }

    /**
     * A command stack that knows when it is running a command, so that the model changes made by
     * its commands are told from the changes made elsewhere.
     */
    private static class DiagramCommandStack extends CommandStack
    {
        /**
         * A counter rather than a flag, so a command that runs another keeps the count above zero
         * until the outer one ends. For example, 0 goes to 1, then 2, back to 1, and finally 0.
         */
        private int m_running;

        @Override
        public void execute(Command command)
        {
            // The increment comes before super.execute, so model events fired during the command
            // already see it as running.
            m_running++;
            try {
                super.execute(command);
            } catch (IllegalStateException e) {
                // A wrapped model command that failed is not put on the undo stack; the failure
                // was logged, and its caller may read it with checkError.
                if (!(command instanceof WrapperCommand)) {
                    throw e;
                }
            } finally {
                // The finally block restores the count even when execute throws; a count left
                // above zero would hide every later outside change from the listener.
                m_running--;
            }
        }

        @Override
        public void undo()
        {
            // Undoing changes the model just like executing does, so its events must also be
            // counted as coming from the stack.
            m_running++;
            try {
                super.undo();
            } finally {
                m_running--;
            }
        }

        @Override
        public void redo()
        {
            // The same holds for redo.
            m_running++;
            try {
                super.redo();
            } finally {
                m_running--;
            }
        }
    }
}
