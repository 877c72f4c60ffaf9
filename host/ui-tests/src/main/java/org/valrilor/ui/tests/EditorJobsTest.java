/*
 * Each test writes pipe.acme into a new project, opens it through open and exercises the
 * multi-page editor: its diagram and command stack, the Outline's DesignBrowser, the menus and
 * toolbar, representations, the type rules' signals, the style preferences and the styles kept in
 * the .mtd. topSystem reaches the model, and getAdapter(DiagramEditor.class) reaches the diagram.
 * A dialog that an action opens modally is answered by a helper queued with asyncExec before the
 * action runs, and untickAndConfirm queues itself again until its dialog shows. Mouse gestures go
 * through the inherited clickAt and drag, while move hands a ChangeBoundsRequest to the diagram
 * directly. closeEditors closes everything unsaved and resets the two browser settings the tests
 * change.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.valrilor.acme.ModelHelper;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.acme.element.representation.IAcmeRepresentationBinding;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.event.AcmeEventListenerAdapter;
import org.valrilor.acme.model.event.AcmeRepresentationEvent;
import org.valrilor.acme.model.event.AcmeTypecheckEvent;
import org.valrilor.acme.model.event.IAcmeEventListener;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.core.ValriLorRetargetAction;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.action.NavigateUpAction;
import org.valrilor.ui.editor.diagram.action.RepresentationAction;
import org.valrilor.ui.editor.diagram.action.ViewCreateAction;
import org.valrilor.ui.editor.diagram.figure.AcmeVisElement;
import org.valrilor.ui.editor.diagram.figure.RepresentationBorderFigure;
import org.valrilor.ui.editor.diagram.figure.RoleFigure;
import org.valrilor.ui.editor.diagram.part.BindingPointModel;
import org.valrilor.ui.editor.diagram.part.ElementEditPart;
import org.valrilor.ui.editor.diagram.part.RepresentationBorderEditPart;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.ui.view.designBrowser.DesignBrowser;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the ValriLor editor, run through the real editor in the IDE workbench, on a project
 * of the workspace that holds the designs written for them.
 */
class EditorJobsTest extends UITestSupport
{
    /**
     * The tests count against this design: grep with two ports and the property speed, sorter with
     * the representation sorterDetail, whose inner system has merger with the port feed and link
     * with the single role feeder, and the binding of sorter.input to merger.feed. pipe's two
     * roles are attached to grep.output and sorter.input.
     */
    private static final String PIPE = String.join("\n",
            "Family PipeFam = {",
            "    Component Type FilterT = { Port input; Port output; };",
            "    Connector Type PipeT = { Roles { source; sink; } };",
            "};",
            "System pipeline : PipeFam = new PipeFam extended with {",
            "    Component grep = { Port input; Port output; Property speed : int = 3; };",
            "    Component sorter = {",
            "        Port input;",
            "        Port output;",
            "        Representation sorterDetail = {",
            "            System sorterInner = {",
            "                Component merger = { Port feed; };",
            "                Connector link = { Roles { feeder; } };",
            "            };",
            "            Bindings { input to merger.feed; };",
            "        };",
            "    };",
            "    Connector pipe = { Roles { source; sink; } };",
            "    Attachments { grep.output to pipe.source; sorter.input to pipe.sink; };",
            "};");

    /**
     * The pipe.acme of the current test's project, written anew before each test.
     */
    private IFile m_pipe;

    @BeforeEach
    void createProject() throws Exception
    {
        // Each test gets its own project, so files written by one test do not reach another.
        IProject project = newProject("valrilor-ui-test");
        m_pipe = write(project, "pipe.acme", PIPE);
        // Tests open editors on, and close them from, this page.
        m_page = activePage();
    }

    @AfterEach
    void closeEditors()
    {
        // Closing without saving throws away each test's changes to the open designs.
        m_page.closeAllEditors(false);
        processEvents();
        // The design browser's settings go back to their defaults.
        AcmeUIPlugin.getDefault().getDialogSettings().put(DesignBrowser.HIDE_COMPONENTS_OPTION, false);
        AcmeUIPlugin.getDefault().getDialogSettings().put(DesignBrowser.SHOW_PROPERTIES_OPTION, false);
    }

    private ValriLorMultiPageEditor open(IFile file) throws Exception
    {
        // The file is opened and activated. processEvents lets the editor build its pages before
        // they are checked.
        IEditorPart editor = IDE.openEditor(m_page, file, true);
        processEvents();
        // The message names the editor that did open, if it is of another kind.
        assertTrue(editor instanceof ValriLorMultiPageEditor, String.valueOf(editor));
        return (ValriLorMultiPageEditor) editor;
    }

    private static IAcmeSystem topSystem(ValriLorMultiPageEditor editor)
    {
        // The first system of the model; each design written here holds one.
        return editor.getAcmeResource().getModel().getSystems().iterator().next();
    }

    @Test
    void openingADesignShowsItsTopSystem() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = topSystem(editor);
        assertEquals("pipeline", system.getName());
        // The diagram's root edit part shows the top system itself.
        assertSame(system, diagram.getRootSystemEditPart().getModel());
        IAcmeComponent grep = system.getComponent("grep");
        IAcmeConnector pipe = system.getConnector("pipe");
        assertNotNull(diagram.getEditPart(grep));
        assertEquals(2, grep.getPorts().size());
        grep.getPorts().forEach(port -> assertNotNull(diagram.getEditPart(port), port.getName()));
        pipe.getRoles().forEach(role -> assertNotNull(diagram.getEditPart(role), role.getName()));
        // The figure is on screen, so the diagram page is the one showing.
        assertTrue(((org.eclipse.gef.GraphicalEditPart) diagram.getEditPart(grep)).getFigure().isShowing());
        // The Outline view browses the design.
        DesignBrowser browser = showOutline();
        // Showing the outline fills the design browser's tree.
        assertTrue(((Tree) browser.getControl()).getItemCount() > 0);
    }

    @Test
    void theOutlineIsOnePagePerEditorFollowingTheDiagramWithSynchronizeOn() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DesignBrowser browser = showOutline();
        // The outline page the editor hands out is the same browser shown in the Outline view.
        assertSame(browser, editor.getAdapter(IContentOutlinePage.class));
        IAction synchronize = browserAction(browser, "Synchronize with editor");
        // run does not change a check action's state, so it is set first, as clicking the item
        // would.
        synchronize.setChecked(true);
        synchronize.run();
        // The editor is activated so that the outline follows its diagram.
        m_page.activate(editor);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeComponent grep = topSystem(editor).getComponent("grep");
        diagram.getGraphicalViewer().select(diagram.getEditPart(grep));
        processEvents();
        // Selecting grep in the diagram selects it in the browser.
        assertSame(grep, ((IStructuredSelection) browser.getSelection()).getFirstElement());
    }

    @Test
    void displayPropertiesAndThePreferencesChangeTheOutlineAtOnceAndAgree() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DesignBrowser browser = showOutline();
        IAcmeComponent grep = topSystem(editor).getComponent("grep");
        IAction properties = browserAction(browser, "Display Properties");
        properties.setChecked(true);
        properties.run();
        // With properties shown, the browser can focus the property speed.
        browser.setFocus(grep.getProperty("speed"));
        assertSame(grep.getProperty("speed"), ((IStructuredSelection) browser.getSelection()).getFirstElement());

        // The preferences dialog opens modally in run, so the unticking is queued first.
        Display.getCurrent().asyncExec(() -> untickAndConfirm("Show components", "Show properties"));
        browserAction(browser, "Preferences...").run();
        // Without a window manager, the workbench window gets the focus back only when told.
        editor.getSite().getShell().forceActive();
        processEvents();
        // With components hidden, grep is gone from the tree at once.
        assertFalse(treeData(((Tree) browser.getControl()).getItems()).contains(grep));
        // The toolbar's Display Properties follows the preference that was unticked.
        assertFalse(properties.isChecked());
    }

    @Test
    void expandingAFamilyTypeWithAPropertyInTheOutlineShowsItsPortsOnly() throws Exception
    {
        IFile typed = write(m_pipe.getProject(), "typed.acme", String.join("\n",
                "Family TypedFam = { Component Type FilterT = { Port input; Property cost : int = 1; }; };",
                "System typed : TypedFam = new TypedFam extended with { };"));
        open(typed);
        Tree tree = (Tree) showOutline().getControl();
        // Expands the whole tree so that every item is made before its data is read.
        expand(tree, tree.getItems());
        List<Object> shown = treeData(tree.getItems());
        // No item may be made without an element.
        assertFalse(shown.contains(null), shown.toString());
        // Only FilterT's input shows as a port; the property cost shows none.
        assertEquals(1, shown.stream().filter(o -> o instanceof IAcmePort).count(), shown.toString());
    }

    /** Expands the items and those under them, as clicking each expander does. */
    private static void expand(Tree tree, TreeItem[] items)
    {
        // Expand is notified before setExpanded, because setExpanded sends no event. The listeners
        // make the item's children, and the recursion then walks them.
        for (TreeItem item : items) {
            Event event = new Event();
            event.item = item;
            tree.notifyListeners(SWT.Expand, event);
            item.setExpanded(true);
            expand(tree, item.getItems());
        }
    }

    @Test
    void showOutlineBeforeTheOverviewShowsTheTree() throws Exception
    {
        open(m_pipe);
        DesignBrowser browser = showOutline();
        // Show outline chosen while the overview is showing must bring back the tree.
        browserAction(browser, "Show outline").run();
        assertTrue(browser.getControl().isVisible());
    }

    @Test
    void cutElementsLeaveTheOutlineAtOnceAndPastedOnesShow() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = topSystem(editor);
        IAcmeComponent grep = system.getComponent("grep");
        IAcmeConnector pipe = system.getConnector("pipe");
        DesignBrowser browser = showOutline();
        // The browser focuses grep, and the editor is then activated so that Cut goes to the
        // diagram.
        browser.setFocus(grep);
        m_page.activate(editor);
        // Both grep and pipe are selected before Cut.
        diagram.getGraphicalViewer().setSelection(new StructuredSelection(List.of(diagram.getEditPart(grep),
                diagram.getEditPart(pipe))));
        processEvents();
        diagram.getActionRegistry().getAction(ActionFactory.CUT.getId()).run();
        processEvents();
        List<Object> shown = treeData(((Tree) browser.getControl()).getItems());
        // sorter stays in the tree, while grep and pipe leave it as soon as the cut runs.
        assertTrue(shown.contains(system.getComponent("sorter")));
        assertFalse(shown.contains(grep) || shown.contains(pipe));

        // Selecting the root system makes it the target of Paste.
        diagram.getGraphicalViewer().select(diagram.getRootSystemEditPart());
        processEvents();
        diagram.getActionRegistry().getAction(ActionFactory.PASTE.getId()).run();
        processEvents();
        // grep is looked up again by name rather than through the cut element.
        assertTrue(treeData(((Tree) browser.getControl()).getItems()).contains(system.getComponent("grep")));
    }

    /** Returns the design browser's action of the given text, from its toolbar or menu. */
    private static IAction browserAction(DesignBrowser browser, String text)
    {
        IActionBars bars = browser.getSite().getActionBars();
        // Toolbar items are searched before menu items, and only action items count. get fails
        // when no action has the text.
        return Stream.of(bars.getToolBarManager().getItems(), bars.getMenuManager().getItems()).flatMap(Stream::of)
                .filter(item -> item instanceof ActionContributionItem).map(EditorJobsTest::action)
                .filter(action -> text.equals(action.getText())).findFirst().get();
    }

    /** Returns the elements of the tree items made so far (those of expanded nodes), depth first. */
    private static List<Object> treeData(TreeItem[] items)
    {
        // Pre-order. Items under nodes never expanded have not been made and are left out.
        List<Object> data = new ArrayList<Object>();
        for (TreeItem item : items) {
            data.add(item.getData());
            data.addAll(treeData(item.getItems()));
        }
        return data;
    }

    /** Waits for the design browser's preferences, unticks the boxes of the labels and presses OK. */
    private static void untickAndConfirm(String... labels)
    {
        for (Shell shell : Display.getCurrent().getShells()) {
            // Looks for a shell with check boxes of those labels.
            List<Control> boxes = controls(shell).stream()
                    .filter(c -> c instanceof Button && List.of(labels).contains(((Button) c).getText())).toList();
            // A shell with such boxes and a default button is taken as the preferences dialog.
            if (!boxes.isEmpty() && shell.getDefaultButton() != null) {
                // setSelection sends no event; the dialog reads the boxes when the default button
                // is pressed.
                boxes.forEach(box -> ((Button) box).setSelection(false));
                shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        // The dialog is not open yet, so the search is queued again after the pending events.
        Display.getCurrent().asyncExec(() -> untickAndConfirm(labels));
    }

    @Test
    void menusAndToolbarHoldTheActionsAndUndoFollowsTheCommandStack() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IActionBars bars = editor.getEditorSite().getActionBars();
        // The Design menu is found by its path in the editor's menu bar.
        IMenuManager design = bars.getMenuManager().findMenuUsingPath("org.valrilor.ui.menu.design");
        // The Design menu's item is a retarget action whose handler is the diagram's own New
        // Component action.
        assertSame(diagram.getActionRegistry().getAction("New Component"),
                ((ValriLorRetargetAction) action(design.find("New Component"))).getActionHandler());
        assertNotNull(bars.getMenuManager().findMenuUsingPath("org.valrilor.ui.menu.view").find(GEFActionConstants.ZOOM_IN));
        assertNotNull(bars.getMenuManager().findMenuUsingPath("org.valrilor.ui.menu.family")
                .find("TypeAssignmentMenuAction.ASSIGN_FAMILY"));
        assertNotNull(bars.getMenuManager().findMenuUsingPath("edit/selectcategory"));
        assertNotNull(bars.getToolBarManager().find(NavigateUpAction.ID));

        IAction undo = diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId());
        // The workbench's global Undo is the diagram's Undo action.
        assertSame(undo, bars.getGlobalActionHandler(ActionFactory.UNDO.getId()));
        IAcmeComponent grep = topSystem(editor).getComponent("grep");
        // Copied, so before keeps the old location whatever object getLocation returns.
        Point before = VisInfoManager.getLocation(grep, true).getCopy();
        move(diagram, grep, 40, 30);
        // move shifts the stored location by exactly (40, 30).
        assertEquals(before.getTranslated(40, 30), VisInfoManager.getLocation(grep, true));
        assertTrue(undo.isEnabled());
        undo.run();
        assertEquals(before, VisInfoManager.getLocation(grep, true));
        diagram.getActionRegistry().getAction(ActionFactory.REDO.getId()).run();
        assertEquals(before.getTranslated(40, 30), VisInfoManager.getLocation(grep, true));
    }

    private static IAction action(IContributionItem item)
    {
        // Menu items contributed through sub-managers are wrapped, possibly several times, and are
        // unwrapped down to the action item.
        while (item instanceof SubContributionItem) {
            item = ((SubContributionItem) item).getInnerItem();
        }
        return ((ActionContributionItem) item).getAction();
    }

    /**
     * Drags the element's edit part by the given amount, as the selection tool does.
     */
    private static void move(DiagramEditor diagram, Object element, int dx, int dy)
    {
        EditPart part = diagram.getEditPart(element);
        // The request the selection tool sends when dragging a child: move these parts by this
        // delta.
        ChangeBoundsRequest request = new ChangeBoundsRequest(RequestConstants.REQ_MOVE_CHILDREN);
        request.setEditParts(part);
        request.setMoveDelta(new org.eclipse.draw2d.geometry.Point(dx, dy));
        // The parent edit part answers with the move command, run on the diagram's stack so that
        // Undo and Redo can reach it.
        diagram.getCommandStack().execute(part.getParent().getCommand(request));
        processEvents();
    }

    @Test
    void changingTheDesignMarksItDirtyAndSavingKeepsNameAndLayout() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeComponent grep = topSystem(editor).getComponent("grep");
        assertFalse(editor.isDirty());

        // Selecting grep makes it the element rename renames.
        diagram.getGraphicalViewer().select(diagram.getEditPart(grep));
        rename(diagram, "egrep");
        assertEquals("egrep", grep.getName());
        assertTrue(editor.isDirty());
        // A click on empty canvas selects the system, renamed the same way; Undo brings its name back.
        clickAt(diagram, new Point(5, 5));
        rename(diagram, "pipes");
        assertEquals("pipes", topSystem(editor).getName());
        diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId()).run();
        assertEquals("pipeline", topSystem(editor).getName());
        // Redo gives the system its name "pipes" again, which the saved text is checked for later.
        diagram.getActionRegistry().getAction(ActionFactory.REDO.getId()).run();
        move(diagram, grep, 25, 15);
        // Copied after the move, to compare with the location read back after reopening.
        Point location = VisInfoManager.getLocation(grep, true).getCopy();
        // In a view's diagram, opened from the Outline, the rename names the view too, as it is saved;
        // the page tab follows.
        ContextMenuProvider menu = (ContextMenuProvider) diagram.getGraphicalViewer().getContextMenu();
        // The provider is itself the menu manager, so it fills itself; Create View is then looked
        // up in it.
        menu.buildContextMenu(menu);
        ((ActionContributionItem) menu.find(ViewCreateAction.CREATE_VIEW)).getAction().run();
        DesignBrowser browser = showOutline();
        // The first view of the system is focused in the Outline.
        browser.setFocus(topSystem(editor).getViews().iterator().next());
        // DefaultSelection, as a double-click sends, opens the view's diagram.
        browser.getControl().notifyListeners(SWT.DefaultSelection, new Event());
        m_page.activate(editor);
        // In the view's diagram, a click on empty canvas selects what rename renames there.
        clickAt(diagram, new Point(5, 5));
        // A name taken in the system that holds the view is refused as any taken name, with nothing logged.
        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener log = (status, plugin) -> logged.add(status);
        Platform.addLogListener(log);
        // "egrep" is taken by the component renamed above.
        rename(diagram, "egrep");
        Platform.removeLogListener(log);
        // The listener is removed before the check, so only the refused rename could have logged.
        assertEquals(List.of(), logged);
        rename(diagram, "detail");
        Control tabs = diagram.getGraphicalViewer().getControl();
        // Climbs from the canvas to the tab folder of the editor's pages.
        while (!(tabs instanceof CTabFolder)) {
            tabs = tabs.getParent();
        }
        assertEquals("detail", ((CTabFolder) tabs).getSelection().getText());

        editor.doSave(new NullProgressMonitor());
        assertFalse(editor.isDirty());
        String mtd = new String(m_pipe.getParent().getFile(new Path("pipe.acme.mtd")).getContents().readAllBytes());
        // At most one "vis-information" entry must precede the end of the first element. If that
        // element held two, lastIndexOf would find the second one and differ from indexOf; with
        // none, both are -1.
        assertEquals(mtd.indexOf("\"vis-information\""), mtd.lastIndexOf("\"vis-information\"", mtd.indexOf("</element>")), mtd);
        m_page.closeEditor(editor, false);
        processEvents();

        String saved = new String(m_pipe.getContents().readAllBytes());
        // The trailing spaces make each name match whole.
        assertTrue(saved.contains("System pipes ") && saved.contains("View detail "), saved);
        ValriLorMultiPageEditor reopened = open(m_pipe);
        IAcmeComponent egrep = topSystem(reopened).getComponent("egrep");
        assertNotNull(egrep);
        // Reopening builds a new model, so the component is another object.
        assertNotSame(grep, egrep);
        // The location saved in the .mtd comes back, read with false.
        assertEquals(location, VisInfoManager.getLocation(egrep, false));
    }

    @Test
    void drillingIntoARepresentationAndNavigatingUp() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = topSystem(editor);
        IAcmeComponent sorter = system.getComponent("sorter");
        IAcmeRepresentation rep = sorter.getRepresentation("sorterDetail");

        // REQ_OPEN, as a double-click sends, opens sorter's representation in the same diagram.
        diagram.getEditPart(sorter).performRequest(new Request(RequestConstants.REQ_OPEN));
        processEvents();
        assertSame(rep.getSystem(), diagram.getSystem());
        assertNotNull(diagram.getEditPart(rep));
        // The binding of input to merger.feed shows as a binding point.
        assertTrue(diagram.getGraphicalViewer().getEditPartRegistry().keySet().stream()
                .anyMatch(model -> model instanceof BindingPointModel));
        IAction up = diagram.getActionRegistry().getAction(NavigateUpAction.ID);
        assertTrue(up.isEnabled());

        up.run();
        processEvents();
        assertSame(system, diagram.getSystem());
        // Navigate Up is disabled at the top system.
        assertFalse(up.isEnabled());

        // With sorter's bound input port deleted, the representation shows no binding point or binding for it.
        IAcmeCommand<IAcmePort> delete = sorter.getCommandFactory().portDeleteCommand(
                sorter.getPorts().stream().filter(port -> port.getName().equals("input")).findFirst().get());
        delete.execute();
        diagram.getEditPart(sorter).performRequest(new Request(RequestConstants.REQ_OPEN));
        processEvents();
        // None of the shown parts may be a binding point without an outer end, or a binding whose
        // outer reference has no target.
        assertTrue(diagram.getGraphicalViewer().getEditPartRegistry().keySet().stream()
                .noneMatch(model -> model instanceof BindingPointModel && ((BindingPointModel) model).getOuter() == null
                        || model instanceof IAcmeRepresentationBinding
                                && ((IAcmeRepresentationBinding) model).getOuterReference().getTarget() == null));
        up.run();
        processEvents();
        // Undoing the delete brings input back before the next part of the test.
        delete.undo();
        processEvents();

        // Design > New Representation... on grep makes its representation and opens it, and nothing is logged,
        // though the type checker reports it before the diagram leaves the top system (held for, as when busy).
        List<IStatus> logged = new ArrayList<IStatus>();
        ILogListener log = (status, plugin) -> logged.add(status);
        Platform.addLogListener(log);
        // The latch opens at the first change of the type check state.
        CountDownLatch checked = new CountDownLatch(1);
        IAcmeEventListener busy = new AcmeEventListenerAdapter() {
            @Override
            public void typecheckStateChanged(AcmeTypecheckEvent event)
            {
                checked.countDown();
            }

            @Override
            public void representationCreated(AcmeRepresentationEvent event)
            {
                // Holds representationCreated for up to five seconds until the check has been
                // reported. await returns false at the timeout without failing, and
                // assertDoesNotThrow turns an interrupt into a failure.
                assertDoesNotThrow(() -> checked.await(5, TimeUnit.SECONDS));
            }
        };
        editor.getAcmeResource().getModel().addEventListener(busy);
        diagram.getGraphicalViewer().select(diagram.getEditPart(system.getComponent("grep")));
        processEvents();
        // The New Representation dialog opens modally in run, so its confirmation is queued first.
        Display.getCurrent().asyncExec(() -> tickAndConfirm("New Representation"));
        diagram.getActionRegistry().getAction(RepresentationAction.RepCommandT.ADD_REP.id()).run();
        processEvents();
        editor.getAcmeResource().getModel().removeEventListener(busy);
        Platform.removeLogListener(log);
        // The new representation is named grep_Rep, and the diagram shows its system.
        assertSame(system.getComponent("grep").getRepresentation("grep_Rep").getSystem(), diagram.getSystem());
        assertEquals(List.of(), logged);

        // New Representation... on the pipe: its border shows the roles on the sides of their ports, grep's
        // output left of the pipe and sorter's input right of it.
        up.run();
        processEvents();
        IAcmeConnector pipe = system.getConnector("pipe");
        diagram.getGraphicalViewer().select(diagram.getEditPart(pipe));
        processEvents();
        Display.getCurrent().asyncExec(() -> tickAndConfirm("New Representation"));
        diagram.getActionRegistry().getAction(RepresentationAction.RepCommandT.ADD_REP.id()).run();
        processEvents();
        // The x of the centre of the border's shape divides left from right.
        int centre = ((RepresentationBorderFigure) ((GraphicalEditPart) diagram.getEditPart(pipe.getRepresentation("pipe_Rep")))
                .getFigure()).getShapeBounds().getCenter().x;
        // The sign of each binding point's offset from that centre, sorted, must be -1 then 1:
        // exactly two points, one on each side and none on the centre line.
        assertEquals(List.of(-1, 1), ((Map<?, ?>) diagram.getGraphicalViewer().getEditPartRegistry()).entrySet().stream()
                .filter(entry -> entry.getKey() instanceof BindingPointModel)
                .map(entry -> Integer.signum(((GraphicalEditPart) entry.getValue()).getFigure().getBounds().getCenter().x - centre))
                .sorted().collect(Collectors.toList()));
    }

    @Test
    void draggingTheBorderOfARepresentationKeepsItsSize() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeComponent sorter = topSystem(editor).getComponent("sorter");
        diagram.getEditPart(sorter).performRequest(new Request(RequestConstants.REQ_OPEN));
        processEvents();
        RepresentationBorderEditPart border = (RepresentationBorderEditPart) diagram.getEditPart(sorter
                .getRepresentation("sorterDetail"));
        // The border's bounds before the drag, whose size must survive it.
        Rectangle before = border.getBorderBounds();
        Rectangle shown = border.getFigure().getBounds().getCopy();
        border.getFigure().translateToAbsolute(shown);
        org.eclipse.swt.graphics.Point canvas = diagram.getGraphicalViewer().getControl().getSize();
        // The grab point is the top-left of the part of the border visible in the canvas, moved 3
        // pixels inward. For a border from (-20, 40), the clipped corner is (0, 40) and the grab
        // is (3, 43).
        Point grab = shown.intersect(new Rectangle(0, 0, canvas.x, canvas.y)).getTopLeft().getTranslated(3, 3);
        // Drags it 50 right and 20 down.
        drag(diagram, grab, grab.getTranslated(50, 20));

        // The drag is a plain move, not a resize.
        assertEquals("Move", diagram.getCommandStack().getUndoCommand().getLabel());
        assertEquals(before.getSize(), border.getBorderBounds().getSize());
    }

    /**
     * Lets the UI run until the figure of the element's part shows the signal, or no longer does,
     * as wanted, or for at most five seconds; returns whether it shows it then.
     */
    private static boolean signals(DiagramEditor diagram, Object element, String signal, boolean wanted)
    {
        ElementEditPart part = (ElementEditPart) diagram.getEditPart(element);
        // Processes events until the part's attribute equals wanted, or for five seconds. The
        // result is the attribute's state at the end, so a test can wait for a signal to appear or
        // to clear.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                && part.getAttributeBearer().hasBoolean(signal) != wanted;) {
            processEvents();
        }
        return part.getAttributeBearer().hasBoolean(signal);
    }

    @Test
    void rulesOfTypesAndFamiliesMarkTheirInstances() throws Exception
    {
        // hot's load of 7 breaks HeavyT's heuristic load <= 5, and the three components break
        // Plant's invariant of at most two.
        ValriLorMultiPageEditor editor = open(write(m_pipe.getProject(), "rules.acme", String.join("\n",
                "Family Plant = {",
                "    Component Type HeavyT = { Property load : int; heuristic self.load <= 5; };",
                "    invariant size(self.components) <= 2;",
                "};",
                "System works : Plant = {",
                "    Component hot : HeavyT = { Property load : int = 7; };",
                "    Component cool : HeavyT = { Property load : int = 3; };",
                "    Component spare;",
                "};")));
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem works = topSystem(editor);
        assertTrue(signals(diagram, works.getComponent("hot"), "SIGNAL_WARNING", true));
        assertTrue(signals(diagram, works, "SIGNAL_ERROR", true));
        // hot breaks only the heuristic, which gives a warning and no error.
        assertFalse(signals(diagram, works.getComponent("hot"), "SIGNAL_ERROR", false));
        // cool's load of 3 keeps the heuristic.
        assertFalse(signals(diagram, works.getComponent("cool"), "SIGNAL_WARNING", false));

        diagram.getGraphicalViewer().select(diagram.getEditPart(works.getComponent("spare")));
        processEvents();
        diagram.getActionRegistry().getAction(ActionFactory.DELETE.getId()).run();
        // With spare deleted, two components remain and the system's error clears.
        assertFalse(signals(diagram, works, "SIGNAL_ERROR", false));
    }

    @Test
    void applyingTheStylePreferencesRedrawsTheOpenDiagramsComponents() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IFigure grep = ((GraphicalEditPart) diagram.getEditPart(topSystem(editor).getComponent("grep"))).getFigure();
        int defaultWidth = grep.getBounds().width;
        // Opens the diagram style page without blocking, so the test can work its controls.
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null,
                "org.valrilor.ui.preferences.DiagramVisPreferences", null, null);
        dialog.setBlockOnOpen(false);
        dialog.open();
        // The Component tab comes first.
        List<Control> controls = controls(dialog.getShell());
        Combo shape = (Combo) controls.stream().filter(c -> c instanceof Combo).findFirst().get();
        // select sends no event, so Selection is notified for the page to take the shape.
        shape.select(shape.indexOf("Oval"));
        shape.notifyListeners(SWT.Selection, new Event());
        Spinner width = (Spinner) controls.stream().filter(c -> c instanceof Spinner).findFirst().get();
        width.setSelection(160);
        // The spinner's Modify is notified for the same reason.
        width.notifyListeners(SWT.Modify, new Event());
        press(controls, "Apply");
        // The figure holds the whole new shape, drawn as an oval.
        AcmeVisElement figure = (AcmeVisElement) grep;
        // The shape is 160 wide, and the figure's bounds must contain all of it.
        assertEquals(160, figure.getShapeBounds().width);
        assertTrue(figure.getBounds().contains(figure.getShapeBounds()), String.valueOf(figure.getBounds()));
        assertEquals("org.valrilor.ui.OvalVisualizationStrategy", figure.getVisualization().getVisualizationStrategyKey());

        // Restore Defaults followed by Apply must bring back the width the figure had when opened.
        press(controls, "Restore Defaults");
        press(controls, "Apply");
        dialog.close();
        assertEquals(defaultWidth, grep.getBounds().width);
    }

    /** Presses the last button of the label, as the page's own buttons come after its tabs'. */
    private static void press(List<Control> controls, String label)
    {
        // "&" mnemonic marks are stripped before comparing. The reduce keeps the last match, and
        // get fails when there is none.
        controls.stream().filter(c -> c instanceof Button && label.equals(((Button) c).getText().replace("&", "")))
                .reduce((first, last) -> last).get().notifyListeners(SWT.Selection, new Event());
        // Lets the page's changes reach the open diagrams before the caller checks them.
        processEvents();
    }

    @Test
    void insideARepresentationARoleEndDraggedOntoAPortIsAttachedThere() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        // Opens sorter's representation, so the diagram's system is sorterInner.
        diagram.getEditPart(topSystem(editor).getComponent("sorter"))
                .performRequest(new Request(RequestConstants.REQ_OPEN));
        processEvents();
        IAcmeSystem inner = diagram.getSystem();
        IAcmeRole feeder = inner.getConnector("link").getRoles().iterator().next();
        // Places link at a known point before grip looks for feeder's end.
        VisInfoManager.setLocation(inner.getConnector("link"), new Point(300, 300));
        processEvents();
        IAcmePort port = inner.getComponent("merger").getPorts().iterator().next();
        IFigure feed = ((GraphicalEditPart) diagram.getEditPart(port)).getFigure();
        Point to = feed.getBounds().getCenter();
        // The port's centre in canvas coordinates, where the drag ends.
        feed.translateToAbsolute(to);

        drag(diagram, grip(diagram, feeder), to);
        assertEquals("feed", ModelHelper.findAttachment(feeder).getPort().getName());
    }

    @Test
    void movingAComponentTakesTheEndsOfTheRolesAttachedToItsPortsAlong() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = topSystem(editor);
        IAcmeRole source = system.getConnector("pipe").getRoles().stream().filter(r -> r.getName().equals("source"))
                .findFirst().get();
        // grep's output, the port the source role is attached to.
        IAcmePort output = ModelHelper.findAttachment(source).getPort();
        move(diagram, system.getComponent("grep"), 40, 30);

        Point port = VisInfoManager.getLocation(output, true);
        // After the move, the role's stored end and the end its figure draws both sit at the
        // port's location.
        assertEquals(port, VisInfoManager.getLocation(source, false));
        assertEquals(port, ((RoleFigure) ((GraphicalEditPart) diagram.getEditPart(source)).getFigure()).getEnd());
    }

    @Test
    void resizingAComponentByItsHandlePutsItsPortsOnItsNewBorderAndTheirRoleEndsFollow() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = topSystem(editor);
        IAcmeComponent grep = system.getComponent("grep");
        GraphicalEditPart part = (GraphicalEditPart) diagram.getEditPart(grep);
        diagram.getGraphicalViewer().select(part);
        processEvents();
        // The stored height before the drag, against which the growth is checked.
        int height = VisInfoManager.getSize(grep).height;
        Rectangle bounds = part.getFigure().getBounds().getCopy();
        // The figure's bounds in canvas coordinates, where the handles are grabbed.
        part.getFigure().translateToAbsolute(bounds);
        // The handle of the bottom edge, on which a port sits.
        drag(diagram, bounds.getBottom(), bounds.getBottom().getTranslated(0, 30));

        // The stored location is the component's centre, so the box is moved back by half its
        // size. A centre of (100, 80) with size 60 by 40 gives the box (70, 60, 60, 40).
        Rectangle box = new Rectangle(VisInfoManager.getLocation(grep, true), VisInfoManager.getSize(grep));
        box.translate(-box.width / 2, -box.height / 2);
        // The drag of 30 pixels down adds 30 to the height.
        assertEquals(height + 30, box.height);
        for (IAcmePort port : grep.getPorts()) {
            Point at = VisInfoManager.getLocation(port, true);
            // Each port must lie within one pixel of the border: inside the box grown by one, and
            // outside the box shrunk by one.
            assertTrue(box.getExpanded(1, 1).contains(at) && !box.getExpanded(-1, -1).contains(at), port.getName() + " at " + at);
        }
        IAcmeRole source = system.getConnector("pipe").getRoles().stream().filter(r -> r.getName().equals("source"))
                .findFirst().get();
        // The source role's end follows grep's output to its new place.
        assertEquals(VisInfoManager.getLocation(ModelHelper.findAttachment(source).getPort(), true),
                VisInfoManager.getLocation(source, false));
    }

    @Test
    void aRectangleDraggedOnTheEmptyCanvasSelectsTheElementsInsideItRolesIncluded() throws Exception
    {
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = topSystem(editor);
        IFigure canvas = ((GraphicalEditPart) diagram.getRootSystemEditPart()).getContentPane();
        // Starts from the first child's bounds and takes in every child, giving a rectangle around
        // all content figures. The union assumes the canvas has at least one child.
        Rectangle all = ((IFigure) canvas.getChildren().get(0)).getBounds().getCopy();
        canvas.getChildren().forEach(figure -> all.union(((IFigure) figure).getBounds()));
        // Growing by 10 puts both corners on empty canvas, so the drag draws a marquee instead of
        // moving an element.
        all.expand(10, 10);
        canvas.translateToAbsolute(all);
        drag(diagram, all.getTopLeft(), all.getBottomRight());

        List<?> selected = diagram.getGraphicalViewer().getSelectedEditParts();
        assertTrue(selected.contains(diagram.getEditPart(system.getComponent("grep"))), String.valueOf(selected));
        // The marquee selects roles as well as components: pipe's first role must be among the
        // selected parts.
        assertTrue(selected.contains(diagram.getEditPart(system.getConnector("pipe").getRoles().iterator().next())),
                String.valueOf(selected));
    }

    @Test
    void aDesignWithASyntaxErrorOpensToAMessage() throws Exception
    {
        IFile broken = write(m_pipe.getProject(), "broken.acme", "System broken = { Component c = ; };");
        ValriLorMultiPageEditor editor = open(broken);
        // The broken design gives no resource, and the load error tells the line.
        assertNull(editor.getAcmeResource());
        assertTrue(editor.getLoadError().contains("line"), editor.getLoadError());
        // No error dialog is left open: the active shell is the workbench window's.
        assertSame(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                Display.getCurrent().getActiveShell());
        // Another design still opens normally afterwards.
        assertNotNull(open(m_pipe).getAdapter(DiagramEditor.class));
    }

    @Test
    void aStyleWithAnIconAndADecorationInTheMtdKeepsBothThroughSaveAndReopen() throws Exception
    {
        // grep's style holds a 5 by 3 icon and a 4 by 4 decoration in region (0, 2), each written
        // with gif.
        write(m_pipe.getProject(), "pipe.acme.mtd", "<mtd><element name=\"pipeline.grep\"><data key="
                + "\"element-visualization\" version=\"1\"><content><visualization type=\"COMPONENT\"><shape"
                + " visualizationStrategyKey=\"org.valrilor.ui.OvalVisualizationStrategy\"><image type=\"icon\">"
                + gif(5, 3) + "</image><image type=\"decoration\" xRegion=\"0\" yRegion=\"2\">" + gif(4, 4)
                + "</image><fillColor red=\"255\" green=\"255\" blue=\"200\"/><outlineColor red=\"0\" green=\"0\""
                + " blue=\"0\"/><size width=\"60\" height=\"40\"/></shape><label source=\"Acme Identifier\""
                + " horizAlign=\"Center\" vertAlign=\"Center\" margin=\"2\"/></visualization></content></data>"
                + "</element></mtd>");
        // The second round reads what the first round's save wrote.
        for (int round = 0; round < 2; round++) {
            ValriLorMultiPageEditor editor = open(m_pipe);
            ElementVisualization style = (ElementVisualization) topSystem(editor).getComponent("grep")
                    .getUserData(VisualizationManager.KEY);
            assertEquals(5, style.getIcon().getBounds().width);
            // Region (1, 1) holds no decoration.
            assertNull(style.getDecoration(1, 1));
            assertEquals(4, style.getDecoration(0, 2).getImage().getBounds().width);
            editor.doSave(new NullProgressMonitor());
            m_page.closeEditor(editor, false);
            processEvents();
        }
    }

    @Test
    void aRepositoryShapeIsOutlinedInTheColourAndWidthOfItsStyleAndNotAtAll() throws Exception
    {
        // The same style serves both components; %s takes the outline style.
        String shape = "<data key=\"element-visualization\" version=\"1\"><content><visualization type=\"COMPONENT\">"
                + "<shape visualizationStrategyKey=\"org.valrilor.ui.RepositoryVisualizationStrategy\" outlineWidth=\"3\""
                + " outlineStyle=\"%s\"><fillColor red=\"255\" green=\"255\" blue=\"200\"/><outlineColor red=\"255\""
                + " green=\"0\" blue=\"0\"/><size width=\"90\" height=\"90\"/></shape><label source=\"Acme Identifier\" horizAlign=\"Center\""
                + " vertAlign=\"Center\" margin=\"2\"/></visualization></content></data>";
        // grep is outlined Solid, and sorter with None.
        write(m_pipe.getProject(), "pipe.acme.mtd", "<mtd><element name=\"pipeline.grep\">" + String.format(shape, "Solid")
                + "</element><element name=\"pipeline.sorter\">" + String.format(shape, "None") + "</element></mtd>");
        ValriLorMultiPageEditor editor = open(m_pipe);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        // Half-way down the left side: the outline, three pixels wide, and with style None the fill.
        assertEquals(new RGB(255, 0, 0), leftSide(diagram, topSystem(editor).getComponent("grep"), 1));
        // With the outline style None, the pixel at the shape's edge is the fill colour.
        assertEquals(new RGB(255, 255, 200), leftSide(diagram, topSystem(editor).getComponent("sorter"), 0));
    }

    /** The colour the component's figure paints dx pixels right of the left edge of its shape, half-way down. */
    private static RGB leftSide(DiagramEditor diagram, IAcmeComponent component, int dx)
    {
        AcmeVisElement figure = (AcmeVisElement) ((GraphicalEditPart) diagram.getEditPart(component)).getFigure();
        Rectangle bounds = figure.getBounds();
        Rectangle shape = figure.getShapeBounds();
        Image image = new Image(Display.getCurrent(), bounds.width, bounds.height);
        GC gc = new GC(image);
        SWTGraphics graphics = new SWTGraphics(gc);
        // Moves the drawing so that the figure's bounds start at the image's origin. A figure at x
        // 100 with its shape at x 105 and dx 1 puts the pixel in column 6.
        graphics.translate(-bounds.x, -bounds.y);
        figure.paint(graphics);
        // The graphics and the GC are released before the pixels are read.
        graphics.dispose();
        gc.dispose();
        ImageData data = image.getImageData();
        // getImageData already holds a copy of the pixels, so the image can be released before
        // they are read.
        image.dispose();
        // The pixel value is looked up in the image data's palette to get the colour.
        return data.palette.getRGB(data.getPixel(shape.x + dx - bounds.x, shape.y + shape.height / 2 - bounds.y));
    }

    /** An image of the size with two colours, GIF-encoded as the mtd stores images. */
    private static String gif(int width, int height)
    {
        ImageLoader loader = new ImageLoader();
        // A one-bit image whose two palette entries are black and red.
        loader.data = new ImageData[] { new ImageData(width, height, 1, new PaletteData(new RGB(0, 0, 0), new RGB(255, 0, 0))) };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        loader.save(out, SWT.IMAGE_GIF);
        // The text is the byte count, then each byte as a signed decimal followed by a comma. The
        // bytes -1 and 7 would give <![CDATA[2,-1,7,]]>.
        StringBuilder text = new StringBuilder("<![CDATA[" + out.size() + ",");
        for (byte b : out.toByteArray()) {
            // Java bytes are signed, so values above 127 appear negative.
            text.append(b).append(',');
        }
        return text.append("]]>").toString();
    }
}
