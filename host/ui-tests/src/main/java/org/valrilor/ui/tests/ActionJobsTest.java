/*
 * Runs the diagram editor's actions against one small pipeline design, which is opened again
 * before each test and closed without saving after it. The design holds two components, a
 * connector with two roles, old vis-* layout properties and a bend point string with a malformed
 * middle entry. Tests reach the page, diagram and system through fields inherited from
 * UITestSupport, select edit parts, and run actions from the editor's action registry or context
 * menu. After each step they pump the SWT event loop with processEvents, so refreshes finish
 * before anything is asserted. Dialogs opened by an action are answered by runnables queued with
 * asyncExec before the action runs; those runnables execute once the dialog's own event loop
 * spins.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.acme.element.IAcmeView;
import org.valrilor.ui.editor.diagram.action.ConvertVisInfoAction;
import org.valrilor.ui.editor.diagram.action.ViewCreateAction;
import org.valrilor.ui.editor.diagram.action.ViewPropertyAction;
import org.valrilor.ui.editor.diagram.action.WrapRepresentationAction;
import org.valrilor.ui.editor.diagram.command.WrapRepresentationCommand;
import org.valrilor.ui.editor.diagram.figure.FigureHelper;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.diagram.visinfo.VisualInformation;
import org.valrilor.ui.view.designBrowser.DesignBrowser;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The diagram editor's actions on a design: converting old vis-* properties, adding a view,
 * inspecting its properties and drawing in it, moving a role's bend point, aligning, ordering and
 * encapsulating elements as a component.
 */
class ActionJobsTest extends UITestSupport
{
    /**
     * The text is built so each check has a case to hit. grep's vis-height is a float, and sorter
     * has no vis-* of its own while its port has vis-x and vis-y. The source role's bend point
     * string holds three entries, and its middle one is not a pair of numbers.
     */
    private static final String PIPE = String.join("\n",
            "System pipeline = {",
            "    Component grep = {",
            "        Port output;",
            "        Property vis-x : int = 140; Property vis-y : int = 90;",
            "        Property vis-width : int = 70; Property vis-height : float = 50.5;",
            "    };",
            "    Component sorter = { Port input = { Property vis-x : int = 400; Property vis-y : int = 300; }; };",
            "    Connector pipe = {",
            "        Role source = { Property vis-bendpoints : string = \"300,40 x,1 320,260\"; };",
            "        Role sink;",
            "    };",
            "    Attachments { grep.output to pipe.source; sorter.input to pipe.sink; };",
            "};");

    @BeforeEach
    void openDesign() throws Exception
    {
        openDesign("valrilor-action-test", PIPE);
    }

    @AfterEach
    void closeEditors()
    {
        // false discards unsaved edits instead of prompting.
        m_page.closeAllEditors(false);
        processEvents();
    }

    private IAcmeRole role(String name)
    {
        // The role must exist, because get() on an empty Optional throws NoSuchElementException.
        return m_system.getConnector("pipe").getRoles().stream().filter(r -> r.getName().equals(name)).findFirst()
                .get();
    }

    /** Runs Design > Convert Visinfo on the top system, deleting the old properties when delete is set. */
    private void convertVisinfo(boolean delete)
    {
        // Convert Visinfo acts on the selected system. The root system is selected and events are
        // processed so the action updates its enablement before isEnabled is read.
        m_diagram.getGraphicalViewer().select(m_diagram.getRootSystemEditPart());
        processEvents();
        IAction convert = m_diagram.getActionRegistry().getAction(ConvertVisInfoAction.CONVERT_VISINFO);
        assertTrue(convert.isEnabled());
        // The answering runnable is queued before run, so it finds the Convert Visinfo dialog that
        // run opens. delete chooses tickAndConfirm over confirmDialog, which the method comment
        // ties to deleting the old properties.
        Display.getCurrent().asyncExec(delete ? () -> tickAndConfirm("Convert Visinfo") : () -> confirmDialog("Convert Visinfo"));
        convert.run();
        processEvents();
    }

    @Test
    void convertVisinfoMovesVisPropertiesIntoTheLayoutAndDeletesThem()
    {
        convertVisinfo(true);

        IAcmeComponent grep = m_system.getComponent("grep");
        // vis-x 140 and vis-y 90 come back as the stored location.
        assertEquals(new Point(140, 90), VisInfoManager.getLocation(grep, false));
        // A float size is truncated.
        assertEquals(new Dimension(70, 50), VisInfoManager.getSize(grep));
        assertNull(grep.getProperty("vis-x"));
        assertNull(grep.getProperty("vis-height"));
        // The malformed bend point is skipped.
        IAcmeRole source = role("source");
        PointList bendpoints = FigureHelper.getBendpoints(source);
        // From 300,40 x,1 320,260 the pair x,1 is dropped, which leaves two points; the second is
        // 320,260.
        assertEquals(2, bendpoints.size());
        assertEquals(new Point(320, 260), bendpoints.getPoint(1));
        assertNull(source.getProperty("vis-bendpoints"));
        // The role is drawn through its bend points at once, and the conversion is to be saved.
        assertEquals(new Point(320, 260), ((RoleEditPart) m_diagram.getEditPart(source)).getFigure().getLastBendpoint());
        assertTrue(m_diagram.isDirty());
    }

    @Test
    void convertVisinfoKeepsThePortsOfAMovedAndSizedComponentOnItsBorderWithTheirRoleEnds()
    {
        // Each component declares exactly one port, so the first one the iterator returns is that
        // port.
        IAcmePort output = m_system.getComponent("grep").getPorts().iterator().next();
        IAcmePort input = m_system.getComponent("sorter").getPorts().iterator().next();
        // Moved by the user first, so their roles' ends are stored and the moves could be undone.
        for (IAcmePort moved : List.of(output, input)) {
            // The drag starts at the centre of the port's component and moves the whole component
            // 60 pixels down before the conversion.
            Point from = ((GraphicalEditPart) m_diagram.getEditPart(moved.getParent())).getFigure().getBounds().getCenter();
            drag(m_diagram, from, from.getTranslated(0, 60));
        }
        // false keeps the vis-* properties, so only the move into the layout is checked here.
        convertVisinfo(false);

        // grep is now 70x50 about (140, 90).
        Point port = VisInfoManager.getLocation(output, false);
        // A 70x50 box about (140, 90) has its top-left corner at 140-35=105 and 90-25=65.
        Rectangle box = new Rectangle(105, 65, 70, 50);
        // The port must lie inside the box grown by one pixel but not inside the box shrunk by one
        // pixel, so it sits within a pixel of the border; the message shows the actual point.
        assertTrue(box.getExpanded(1, 1).contains(port) && !box.getExpanded(-1, -1).contains(port), String.valueOf(port));
        // The source role's drawn end must coincide with the port's new location.
        assertEquals(port, ((RoleEditPart) m_diagram.getEditPart(role("source"))).getFigure().getEnd());
        // A port with vis-x/vis-y of its own goes there, its role's end too.
        assertEquals(new Point(400, 300), VisInfoManager.getLocation(input, false));
        assertEquals(new Point(400, 300), ((RoleEditPart) m_diagram.getEditPart(role("sink"))).getFigure().getEnd());
        // With the old properties kept too, the conversion is to be saved; the move before can't be undone.
        assertTrue(m_diagram.isDirty());
        assertFalse(m_diagram.getCommandStack().canUndo());
    }

    @Test
    void addViewMakesAViewWhoseSystemOpensFromTheOutlineAndShowsTheViewProperties() throws Exception
    {
        m_diagram.getGraphicalViewer().select(m_diagram.getRootSystemEditPart());
        processEvents();
        IAction inspect = m_diagram.getActionRegistry().getAction(ViewPropertyAction.INSPECT_VIEW_PROPERTIES);
        // With no view in the design yet, Inspect View Properties is disabled even though the top
        // system is selected.
        assertFalse(inspect.isEnabled());
        ContextMenuProvider menu = (ContextMenuProvider) m_diagram.getGraphicalViewer().getContextMenu();
        // buildContextMenu fills the menu without it being shown, so find can locate the Create
        // View contribution by its id.
        menu.buildContextMenu(menu);
        ((ActionContributionItem) menu.find(ViewCreateAction.CREATE_VIEW)).getAction().run();
        // The design starts with no views, so the first view is the one just created.
        IAcmeView view = m_system.getViews().iterator().next();
        // The system inside a view has the view as its parent.
        assertSame(view, view.getSystem().getParent());

        // Opening the view's node in the Outline shows its system in the diagram, as for representations.
        DesignBrowser browser = showOutline();
        browser.setFocus(view);
        // DefaultSelection is the event a tree sends on double-click or Enter; firing it on the
        // focused node opens it.
        browser.getControl().notifyListeners(SWT.DefaultSelection, new Event());
        processEvents();
        assertSame(view.getSystem(), m_diagram.getSystem());
        // The editor is reactivated after working in the Outline, and the top system is selected
        // again before the inspect action runs.
        m_page.activate(m_page.getActiveEditor());
        m_diagram.getGraphicalViewer().select(m_diagram.getRootSystemEditPart());
        processEvents();
        List<String> texts = new ArrayList<String>();
        // The reader is queued before inspect.run, so it finds the View Properties dialog and
        // collects its label texts in the order controls(shell) returns them.
        Display.getCurrent().asyncExec(() -> readAndClose("View Properties", texts));
        inspect.run();
        // The labels alternate between caption and value: the view is named view1, its owner is
        // pipeline, and its system's qualified name is pipeline.view1.view1.
        assertEquals(List.of("Name:", "view1", "Owner:", "pipeline", "System:", "pipeline.view1.view1"), texts);
        // A component drawn in the view with the Default drawer's tool.
        m_diagram.getEditDomain().setActiveTool(
                tool(m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), "ComponentT").createTool());
        // A click at (300, 200) with the ComponentT tool creates Component1 in the view's system,
        // which the diagram now shows.
        clickAt(m_diagram, new Point(300, 200));
        processEvents();
        // The location is read before saving so it can be compared with the one read after
        // reopening.
        Point location = VisInfoManager.getLocation(view.getSystem().getComponent("Component1"), true);

        // The view, its component and its system's layout come back on reopening.
        saveAndReopen();
        // After the reopen, the view is fetched again from m_system instead of reusing the old
        // reference.
        view = m_system.getViews().iterator().next();
        assertSame(view, view.getSystem().getParent());
        // The layout attached to the view's system is stored as user data under
        // VisualInformation.KEY.
        assertTrue(view.getSystem().getUserData(VisualInformation.KEY) instanceof VisualInformation);
        IAcmeComponent drawn = view.getSystem().getComponent("Component1");
        assertNotNull(drawn);
        assertEquals(location, VisInfoManager.getLocation(drawn, true));
    }

    /** The tool entry of the label in the palette container, or null. */
    private static ToolEntry tool(PaletteContainer container, String label)
    {
        // The search is depth-first in palette order. Each entry is checked as a tool and then
        // searched into if it is a container, so the first match found wins.
        for (Object entry : container.getChildren()) {
            if (entry instanceof ToolEntry && label.equals(((ToolEntry) entry).getLabel())) {
                return (ToolEntry) entry;
            }
            ToolEntry found = entry instanceof PaletteContainer ? tool((PaletteContainer) entry, label) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the shell titled title, keeps the texts of its labels and closes it. */
    private static void readAndClose(String title, List<String> texts)
    {
        // This runs on the UI thread. If no shell has the title yet, it requeues itself with
        // asyncExec and looks again on a later pass of the event loop.
        for (Shell shell : Display.getCurrent().getShells()) {
            if (title.equals(shell.getText())) {
                // Only Label widgets are kept, in the order controls returns them.
                controls(shell).stream().filter(c -> c instanceof Label).forEach(c -> texts.add(((Label) c).getText()));
                shell.close();
                return;
            }
        }
        Display.getCurrent().asyncExec(() -> readAndClose(title, texts));
    }

    @Test
    void draggingABendpointMovesItAndUndoRestoresIt() throws Exception
    {
        IAcmeRole source = role("source");
        RoleEditPart part = (RoleEditPart) m_diagram.getEditPart(source);
        // Places the role's connector at (300, 300) and gives the role a single bend point at
        // (200, 330). refresh makes the figure show both before the drag.
        VisInfoManager.setLocation(source.getParent(), new Point(300, 300));
        Point bendpoint = new Point(200, 330);
        FigureHelper.setBendpoints(source, new PointList(new int[] { bendpoint.x, bendpoint.y }));
        part.refresh();
        m_diagram.getGraphicalViewer().select(part);
        processEvents();
        Point from = bendpoint.getCopy();
        // The bend point is held in figure coordinates, so it is translated to the viewer's
        // absolute coordinates before the mouse is pressed on it.
        part.getFigure().translateToAbsolute(from);
        // The drag moves by (-30, 40), so the expected new bend point is (170, 370).
        drag(m_diagram, from, from.getTranslated(-30, 40));

        assertEquals(bendpoint.getTranslated(-30, 40), FigureHelper.getBendpoints(source).getPoint(0));
        assertEquals("Move Bendpoint", m_diagram.getCommandStack().getUndoCommand().getLabel());
        m_diagram.getCommandStack().undo();
        assertEquals(bendpoint, FigureHelper.getBendpoints(source).getPoint(0));
        // Redo restores (170, 370), which is then saved and read back after the reopen.
        m_diagram.getCommandStack().redo();
        saveAndReopen();
        assertEquals(bendpoint.getTranslated(-30, 40), FigureHelper.getBendpoints(role("source")).getPoint(0));
    }

    @Test
    void alignLeftMovesAComponentWithItsPortsToThePrimarySelectionsLeftEdge()
    {
        IAcmeComponent grep = m_system.getComponent("grep");
        IAcmePort output = grep.getPorts().iterator().next();
        GraphicalEditPart grepPart = (GraphicalEditPart) m_diagram.getEditPart(grep);
        GraphicalEditPart sorterPart = (GraphicalEditPart) m_diagram.getEditPart(m_system.getComponent("sorter"));
        // Moving sorter to (300, 250) gives the two components different x values, so the
        // alignment has something to move.
        VisInfoManager.setLocation(m_system.getComponent("sorter"), new Point(300, 250));
        processEvents();
        // shift is how far grep must move to reach sorter's left edge; grep's port is expected to
        // move by the same amount with its y unchanged.
        int shift = sorterPart.getFigure().getBounds().x - grepPart.getFigure().getBounds().x;
        Point port = VisInfoManager.getLocation(output, true).getTranslated(shift, 0);
        // GEF treats the last selected part as the primary selection, so sorter is the reference
        // that grep is aligned to.
        m_diagram.getGraphicalViewer().setSelection(new StructuredSelection(List.of(grepPart, sorterPart)));
        processEvents();
        m_diagram.getActionRegistry().getAction(GEFActionConstants.ALIGN_LEFT).run();
        processEvents();

        assertEquals(sorterPart.getFigure().getBounds().x, grepPart.getFigure().getBounds().x);
        assertEquals(port, VisInfoManager.getLocation(output, true));
    }

    @Test
    void bringingTheBackComponentToTheFrontMarksTheEditorDirtyAndTheOrderComesBackOnReopening() throws Exception
    {
        List<?> children = m_diagram.getRootSystemEditPart().getChildren();
        // The starting z-order is not assumed: whichever of grep and sorter comes earlier among
        // the root's children is the one brought to the front.
        boolean grepBehind = children.indexOf(m_diagram.getEditPart(m_system.getComponent("grep"))) < children
                .indexOf(m_diagram.getEditPart(m_system.getComponent("sorter")));
        String moved = grepBehind ? "grep" : "sorter";
        String other = grepBehind ? "sorter" : "grep";
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(m_system.getComponent(moved)));
        processEvents();
        // The action registered under the id FRONT brings the selected part in front of its
        // siblings.
        m_diagram.getActionRegistry().getAction("FRONT").run();
        processEvents();
        assertTrue(m_diagram.isDirty());

        saveAndReopen();
        children = m_diagram.getRootSystemEditPart().getChildren();
        // After the reopen, both the child order and the stored z-order must place the moved
        // component above the other one.
        assertTrue(children.indexOf(m_diagram.getEditPart(m_system.getComponent(moved))) > children
                .indexOf(m_diagram.getEditPart(m_system.getComponent(other))));
        assertTrue(VisInfoManager.getZOrder(m_system.getComponent(moved)) > VisInfoManager
                .getZOrder(m_system.getComponent(other)));
    }

    @Test
    void encapsulatingElementsMovesThemIntoANewComponentsRepresentationAndUndoRestoresThem()
    {
        // The Design menu's action stays disabled; the command does the work.
        assertFalse(m_diagram.getActionRegistry().getAction(WrapRepresentationAction.WRAPREP_ID).isEnabled());
        IAcmeComponent grep = m_system.getComponent("grep");
        // The command is built and executed directly on the editor's command stack, so that undo
        // can be tested without the menu action.
        WrapRepresentationCommand command = new WrapRepresentationCommand("Encapsulate as component");
        // grep and pipe are wrapped while sorter stays outside, so pipe's sink attachment to
        // sorter.input crosses the edge of the selection.
        command.setTargetElements(new ArrayList<IAcmeElementInstance>(List.of(grep, m_system.getConnector("pipe"))));
        CommandStack stack = (CommandStack) m_diagram.getAdapter(CommandStack.class);
        stack.execute(command);
        processEvents();
        // Both wrapped elements leave the top system, and a component named Encapsulated holds
        // them in its representation.
        assertNull(m_system.getComponent("grep"));
        assertNull(m_system.getConnector("pipe"));
        IAcmeComponent wrapper = m_system.getComponent("Encapsulated");
        IAcmeSystem inner = wrapper.getRepresentations().iterator().next().getSystem();
        assertEquals(1, inner.getComponent("grep").getPorts().size());
        // Only the attachment inside the selection is kept.
        assertEquals(1, inner.getAttachments().size());
        assertEquals("output", inner.getAttachments().iterator().next().getPort().getName());

        stack.undo();
        processEvents();
        // Undo brings back the same grep object rather than a copy, and both original attachments.
        assertSame(grep, m_system.getComponent("grep"));
        assertNull(m_system.getComponent("Encapsulated"));
        assertEquals(2, m_system.getAttachments().size());
    }
}
