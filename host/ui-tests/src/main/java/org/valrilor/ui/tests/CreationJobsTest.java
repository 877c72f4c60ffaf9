/*
 * Each test works on the pipeline design in PIPE, opened by openDesign before it, and drives the
 * diagram as a user would. useTool makes a palette entry the active tool, the inherited clickAt
 * and drag send mouse gestures to canvas points taken from centre, and undo runs the diagram's
 * Undo action before the model and its edit parts are checked. Actions that open a modal dialog
 * block inside run, so the helper that answers the dialog is queued with asyncExec beforehand, and
 * definePattern queues itself again until the wizard's shell exists. m_diagram is the diagram that
 * undo, useTool, centre, moveTo, newPattern and chooseFromPaletteTree act on;
 * openDesignImportingItsFamily and the family-imported test point it at another open design for a
 * while. m_refusals gathers the wizard's refusal messages, and every editor is closed unsaved
 * after each test.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.valrilor.acme.ModelHelper;
import org.valrilor.ui.AcmeUIPlugin;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.ui.editor.diagram.palette.AcmeTypeToolEntry;
import org.valrilor.ui.editor.diagram.palette.PaletteTree;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.connection.ConnectionPattern;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.valrilor.ui.editor.family.FamilyEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ContextMenuProvider;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.tools.CreationTool;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The creation jobs of the diagram, run through the real editor in the IDE workbench: a palette
 * type tool clicked on the canvas, a component or a connector, the Design menu's New Port on a
 * selected component, the Connect tool from a connector to a port and between two components,
 * each undone through the diagram's command stack; a taken name, a failed command and the deletion
 * of a port inherited from a type refused; connection patterns, defined with Design > New
 * Connection Pattern... (which refuses an empty or taken name) or read from the design's .mtd, as
 * palette tools, chosen from the palette tree's menu, that connect by their pattern and are saved
 * with the design, also where the design imports its family, and kept with those another open
 * design defines in that family (undone there alone, and dropped when it is closed unsaved).
 */
class CreationJobsTest extends UITestSupport
{
    /**
     * The tests count against this design: two components (grep with two ports, sorter with one),
     * the connector pipe with two roles, and one attachment, grep.output to pipe.source.
     * openDesignImportingItsFamily splits the text at "System", so the family block must stay
     * first and the word must not occur before the system.
     */
    private static final String PIPE = String.join("\n",
            "Family PipeFam = {",
            "    Component Type FilterT = { Port input; Port output; };",
            "    Port Type InputT = { };",
            "    Connector Type PipeT = { Roles { source; sink; } };",
            "};",
            "System pipeline : PipeFam = new PipeFam extended with {",
            "    Component grep = { Port input; Port output; };",
            "    Component sorter = { Port input; };",
            "    Connector pipe = { Roles { source; sink; } };",
            "    Attachments { grep.output to pipe.source; };",
            "};");

    /** The palette label of the pattern connecting two FilterT components by a PipeT. */
    private static final String PATTERN_TOOL = "[FilterT-PortT] | RoleT -> PipeT -> RoleT | [PortT-FilterT]";

    /** The messages with which the New Connection Pattern wizard refused names. */
    private final List<String> m_refusals = new ArrayList<String>();

    /** The diagram of office.acme, open beside a design that imports the same family file. */
    private DiagramEditor m_office;

    /**
     * Every test begins with the same freshly opened design, so the counts asserted below hold at
     * the start of each one.
     */
    @BeforeEach
    void openDesign() throws Exception
    {
        openDesign("valrilor-creation-test", PIPE);
    }

    @AfterEach
    void closeEditors()
    {
        // Closing without saving throws away each test's unsaved changes before the next test
        // opens its design.
        m_page.closeAllEditors(false);
        // Lets the closing finish before the next test runs.
        processEvents();
    }

    @Test
    void clickingTheCanvasWithATypeToolCreatesAComponentOfThatTypeThereAndUndoRemovesIt()
    {
        // The FilterT entry is the type tool; the click that follows creates a component of that
        // type where it lands.
        useTool("FilterT");
        clickAt(m_diagram, new Point(420, 330));
        processEvents();

        // Three components: grep, sorter and the new one.
        assertEquals(3, m_system.getComponents().size());
        // The new component takes the generated name Component1, because the design holds no
        // element of that name.
        IAcmeComponent created = m_system.getComponent("Component1");
        assertTrue(created.declaresType("FilterT"), created.getName());
        // Its two ports come from FilterT's declarations of input and output.
        assertEquals(2, created.getPorts().size());
        assertNotNull(m_diagram.getEditPart(created));
        created.getPorts().forEach(port -> assertNotNull(m_diagram.getEditPart(port), port.getName()));
        Point location = VisInfoManager.getLocation(created, true);
        // The stored location must lie within 5 pixels of the click point in each direction.
        assertTrue(Math.abs(location.x - 420) < 5 && Math.abs(location.y - 330) < 5, String.valueOf(location));
        // Its ports are on its border, not on the grid cell its part first put it in.
        Dimension size = VisInfoManager.getSize(created);
        created.getPorts().forEach(port -> {
            Point at = VisInfoManager.getLocation(port, true);
            // Each port must lie no more than half the width or half the height, plus one pixel,
            // from the component's location. For a 60 by 40 component at (420, 330), x must fall
            // in 389..451 and y in 299..361.
            assertTrue(Math.abs(at.x - location.x) <= size.width / 2 + 1 && Math.abs(at.y - location.y) <= size.height / 2 + 1,
                    port.getName() + " at " + at);
        });

        // A single undo removes the component together with its ports, so the creation is one
        // command on the stack.
        undo();
        assertEquals(2, m_system.getComponents().size());
        assertNull(m_diagram.getEditPart(created));
    }

    @Test
    void aTypeToolShowsTheSmallImageOfItsTypesStyle()
    {
        PaletteViewer palette = m_diagram.getEditDomain().getPaletteViewer();
        AcmeTypeToolEntry entry = (AcmeTypeToolEntry) findToolEntry(palette.getPaletteRoot(), "FilterT");
        // The palette's edit part for the entry supplies the figure, and image searches that
        // figure's tree.
        Image image = image(((GraphicalEditPart) palette.getEditPartRegistry().get(entry)).getFigure());
        assertNotNull(image);
        // Only the bounds are compared, not the Image instances: the tool must show an image the
        // size of the style's small image.
        assertEquals(VisualizationManager.getVisualization(entry.getAcmeType()).getSmallImage(entry.getAcmeType())
                .getImage().getBounds(), image.getBounds());
    }

    /** The image the figure or one of its descendants shows, or null. */
    private static Image image(IFigure figure)
    {
        // The search is depth first: the figure itself, then each child in order. The first image
        // found wins, and the result is null when no ImageFigure in the tree holds one.
        if (figure instanceof ImageFigure && ((ImageFigure) figure).getImage() != null) {
            return ((ImageFigure) figure).getImage();
        }
        for (Object child : figure.getChildren()) {
            Image image = image((IFigure) child);
            if (image != null) {
                return image;
            }
        }
        return null;
    }

    @Test
    void newPortOnASelectedComponentAddsANamedPortAndUndoRemovesIt()
    {
        IAcmeComponent grep = m_system.getComponent("grep");
        // Selecting grep's edit part is what enables New Port.
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(grep));
        // Lets the selection reach the action before isEnabled is checked.
        processEvents();
        IAction newPort = m_diagram.getActionRegistry().getAction("New Port");
        assertTrue(newPort.isEnabled());
        // run opens the New Port dialog modally and does not return until it closes. confirmDialog
        // is therefore queued here and runs inside the dialog's event loop.
        Display.getCurrent().asyncExec(() -> confirmDialog("New Port"));
        newPort.run();
        processEvents();

        assertEquals(3, grep.getPorts().size());
        // grep's own ports are input and output, so the added port is the one whose generated name
        // starts with "Port".
        IAcmePort port = grep.getPorts().stream().filter(p -> p.getName().startsWith("Port")).findFirst().get();
        assertNotNull(m_diagram.getEditPart(port));

        undo();
        assertEquals(2, grep.getPorts().size());
        assertNull(m_diagram.getEditPart(port));
        // Undo brings the command stack back to the point where the design was opened, so the
        // editor is no longer dirty.
        assertFalse(m_diagram.isDirty());
    }

    @Test
    void connectingAConnectorToAPortGivesItARoleAttachedThereAndUndoRemovesIt()
    {
        IAcmeConnector pipe = m_system.getConnector("pipe");
        IAcmePort input = m_system.getComponent("sorter").getPorts().iterator().next();
        // Puts pipe at a known point before the centres used for the clicks are taken.
        VisInfoManager.setLocation(pipe, new Point(420, 330));
        processEvents();
        Point from = centre(pipe);
        Point to = centre(input);
        useTool("Connect");
        // The Connect tool starts at the connector and ends at sorter's input port.
        clickAt(m_diagram, from);
        clickAt(m_diagram, to);
        processEvents();

        // The new role is the one attached to sorter's input. findFirst().get() fails the test
        // when no role is attached there.
        IAcmeRole role = pipe.getRoles().stream()
                .filter(r -> m_system.getAttachments(r).stream().anyMatch(a -> a.getPort() == input)).findFirst().get();
        // Two attachments: grep.output to pipe.source and the new one.
        assertEquals(2, m_system.getAttachments().size());
        assertNotNull(m_diagram.getEditPart(role));

        undo();
        assertEquals(1, m_system.getAttachments().size());
        // Undo also takes away the role the connection added, leaving source and sink.
        assertEquals(2, pipe.getRoles().size());
    }

    @Test
    void aRoleAttachedByConnectFollowsTheFirstMoveOfItsComponent()
    {
        IAcmeConnector pipe = m_system.getConnector("pipe");
        IAcmeComponent sorter = m_system.getComponent("sorter");
        IAcmePort input = sorter.getPorts().iterator().next();
        VisInfoManager.setLocation(pipe, new Point(420, 330));
        processEvents();
        useTool("Connect");
        clickAt(m_diagram, centre(pipe));
        clickAt(m_diagram, centre(input));
        processEvents();
        // Drags sorter 40 pixels right and 30 down, the first move since the role was attached.
        drag(m_diagram, centre(sorter), centre(sorter).getTranslated(40, 30));

        IAcmeRole role = pipe.getRoles().stream()
                .filter(r -> m_system.getAttachments(r).stream().anyMatch(a -> a.getPort() == input)).findFirst().get();
        // The role's end, read with false, must equal the port's location, read with true, after
        // the move.
        assertEquals(VisInfoManager.getLocation(input, true), VisInfoManager.getLocation(role, false));
    }

    @ParameterizedTest(name = "family imported: {0}")
    @ValueSource(booleans = { false, true })
    void aNewConnectionPatternIsAPaletteToolThatConnectsByThePatternAndSavingKeepsIt(boolean familyImported)
            throws Exception
    {
        // In the imported case the rest of the test works in shop.acme, while office.acme stays
        // open with its own pattern "Office pipe".
        if (familyImported) {
            openDesignImportingItsFamily();
        }
        // Defines "Filter pipe" in whichever design m_diagram points at.
        newPattern("Filter pipe");
        if (familyImported) {
            // Undone and redone in office.acme, its pattern is taken out and put back, and shop's kept;
            // one then defined there goes when office.acme is closed unsaved, also after a rename.
            DiagramEditor shop = m_diagram;
            // undo and newPattern act on m_diagram, so it points at office.acme's diagram for
            // these steps and at shop's again once office.acme is closed.
            m_diagram = m_office;
            undo();
            // Redo runs on office.acme's own action, and its pattern must come back.
            m_office.getActionRegistry().getAction(ActionFactory.REDO.getId()).run();
            m_page.activate(m_office.getMultiPageEditor());
            newPattern("Dropped pipe");
            // A click on empty canvas selects the system, which rename then renames.
            clickAt(m_office, new Point(5, 5));
            rename(m_office, "offices");
            // Closing unsaved must drop "Dropped pipe", which the assertion on patternNames checks
            // at the end.
            m_page.closeEditor(m_office.getMultiPageEditor(), false);
            m_diagram = shop;
        }

        // Two FilterT components at (300, 330) and (560, 330), named Component1 and Component2 in
        // that order.
        useTool("FilterT");
        clickAt(m_diagram, new Point(300, 330));
        useTool("FilterT");
        clickAt(m_diagram, new Point(560, 330));
        processEvents();
        List<IAcmeComponent> filters = List.of(m_system.getComponent("Component1"), m_system.getComponent("Component2"));
        // The tree's button then shows "Connections: ", the chosen tool's label and the ▸ mark.
        assertEquals("Connections: " + PATTERN_TOOL + " \u25b8", chooseFromPaletteTree(PATTERN_TOOL));
        // With the pattern tool active, a click on each filter connects them.
        clickAt(m_diagram, centre(filters.get(0)));
        clickAt(m_diagram, centre(filters.get(1)));
        processEvents();
        // The connector made is the only one besides pipe.
        IAcmeConnector made = m_system.getConnectors().stream().filter(c -> c != m_system.getConnector("pipe"))
                .findFirst().get();
        assertTrue(made.declaresType("PipeT"));
        // Each filter must have one of the new connector's roles attached to a port of it, and
        // that role must be of type RoleT.
        for (IAcmeComponent filter : filters) {
            IAcmeRole role = made.getRoles().stream().filter(r -> m_system.getAttachments(r).stream()
                    .anyMatch(a -> a.getPort().getParent() == filter)).findFirst().get();
            assertTrue(role.declaresType("RoleT"), role.getName());
        }
        undo();
        assertFalse(m_system.getConnectors().contains(made));
        // Redo puts the connector back, so the save below writes it.
        m_diagram.getActionRegistry().getAction(ActionFactory.REDO.getId()).run();

        IFile design = ((IFileEditorInput) m_diagram.getMultiPageEditor().getEditorInput()).getFile();
        // Saves, closes everything and reopens the file, so the assertions that follow read only
        // what was written.
        m_diagram.getMultiPageEditor().doSave(new NullProgressMonitor());
        m_page.closeAllEditors(false);
        ValriLorMultiPageEditor reopened = openEditor(design);
        // Two connectors after reopening: pipe and the one the pattern made.
        assertEquals(2, reopened.getAcmeResource().getModel().getSystems().iterator().next().getConnectors().size());
        ConnectionPattern pattern = patternTool(reopened.getAdapter(DiagramEditor.class));
        // In the imported case the palette tree also holds "Office pipe", read from the family
        // file's .mtd. "Dropped pipe" must be absent in both cases.
        assertEquals(familyImported ? List.of("Filter pipe", "Office pipe") : List.of("Filter pipe"),
                patternNames(reopened.getAdapter(DiagramEditor.class)));
        assertEquals("PipeT", pattern.getConnectorType().getName());
    }

    @Test
    void theNewConnectionPatternWizardRefusesAnEmptyOrTakenNameWithAMessage()
    {
        // The first call defines the pattern. The empty name and the repeated name are then
        // refused, and definePattern records each refusal in order.
        newPattern("Filter pipe");
        newPattern("");
        newPattern("Filter pipe");

        assertEquals(List.of("Enter a name for the pattern", "PipeFam already has a pattern named Filter pipe"),
                m_refusals);
    }

    @Test
    void aPatternInTheDesignsMtdIsAPaletteToolAndSavingKeepsIt() throws Exception
    {
        IFile design = ((IFileEditorInput) m_diagram.getMultiPageEditor().getEditorInput()).getFile();
        // The editor is closed before the .mtd is written, so the next open reads it.
        m_page.closeAllEditors(false);
        // Two rules for PipeFam: "Filter pipe" with no source attribute, and "Into input" whose
        // second association uses InputT and which names InputT as its source.
        write(design.getProject(), "pipe.acme.mtd", String.join("\n",
                "<mtd><element name=\"PipeFam\"><data key=\"connection-patterns\" version=\"1\"><content>",
                "<portConnectionRule connector=\"PipeT\" name=\"Filter pipe\">",
                "<association portType=\"PortT\" roleType=\"RoleT\" componentType=\"FilterT\"/>",
                "<association portType=\"PortT\" roleType=\"RoleT\" componentType=\"FilterT\"/>",
                "</portConnectionRule><portConnectionRule connector=\"PipeT\" name=\"Into input\" source=\"InputT\">",
                "<association portType=\"PortT\" roleType=\"RoleT\" componentType=\"FilterT\"/>",
                "<association portType=\"InputT\" roleType=\"RoleT\" componentType=\"FilterT\"/>",
                "</portConnectionRule></content></data></element></mtd>"));
        ValriLorMultiPageEditor editor = openEditor(design);
        ConnectionPattern pattern = patternTool(editor.getAdapter(DiagramEditor.class));
        assertEquals("PipeT", pattern.getConnectorType().getName());
        // Index 1 is the second end of the pattern.
        assertEquals("FilterT", pattern.getComponentTypes()[1].getName());

        editor.doSave(new NullProgressMonitor());
        String saved = new String(design.getProject().getFile("pipe.acme.mtd").getContents().readAllBytes());
        // After saving, the rule written without a source carries source="PortT".
        assertTrue(saved.contains("<portConnectionRule connector=\"PipeT\" name=\"Filter pipe\" source=\"PortT\">"), saved);
        // The second end is kept as the source.
        assertTrue(saved.contains("<portConnectionRule connector=\"PipeT\" name=\"Into input\" source=\"InputT\">"), saved);
    }

    @Test
    void organizedByElementTypeThePaletteShowsThePatternsInTheirDrawer() throws Exception
    {
        newPattern("Filter pipe");
        MenuManager menu = new MenuManager();
        ((ContextMenuProvider) m_diagram.getEditDomain().getPaletteViewer().getContextMenu()).buildContextMenu(menu);
        try {
            for (IContributionItem item : menu.getItems()) {
                // The action's checked state is set before run, as clicking its menu item would
                // set it.
                if (item instanceof ActionContributionItem
                        && "Organize by element type".equals(((ActionContributionItem) item).getAction().getText())) {
                    ((ActionContributionItem) item).getAction().setChecked(true);
                    ((ActionContributionItem) item).getAction().run();
                }
            }
            processEvents();
            // The drawer is found by climbing from the pattern tool through its containers; the
            // loop assumes one of them is a PaletteDrawer.
            PaletteContainer container = findToolEntry(m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(),
                    PATTERN_TOOL).getParent();
            while (!(container instanceof PaletteDrawer)) {
                container = container.getParent();
            }
            assertEquals("Connection Patterns", container.getLabel());
            // Opened again so organized, the palette still has the Connect tool.
            saveAndReopen();
            assertNotNull(findToolEntry(m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), "Connect"));
        } finally {
            // The organization is a preference, so it is set back to its default even when an
            // assertion fails, and later tests see the default palette.
            AcmeUIPlugin.getDefault().getPreferenceStore().setToDefault("DiagramEditor.paletteOrganization");
        }
    }

    @Test
    void draggingARoleEndOntoAFreePortAttachesItAndUndoDetachesIt()
    {
        IAcmeRole sink = role("sink");
        IAcmePort input = m_system.getComponent("sorter").getPorts().iterator().next();
        // Drags the sink role's end from its grip onto sorter's free input port.
        drag(m_diagram, grip(m_diagram, sink), centre(input));

        assertSame(input, ModelHelper.findAttachment(sink).getPort());
        // The attachment is made by the role move itself, so the top of the stack is the move
        // command.
        assertEquals("Move role", m_diagram.getCommandStack().getUndoCommand().getLabel());
        undo();
        assertNull(ModelHelper.findAttachment(sink));
    }

    @Test
    void draggingAnAttachedRoleEndOffItsPortDetachesItAndUndoAttachesItAgain()
    {
        IAcmeRole source = role("source");
        // Drags the source role's end to 100 pixels below the centre of its connector, away from
        // grep's output.
        drag(m_diagram, grip(m_diagram, source), centre(source.getParent()).getTranslated(0, 100));

        assertNull(ModelHelper.findAttachment(source));
        undo();
        // Undo reattaches it to grep's output, where the design put it.
        assertEquals("output", ModelHelper.findAttachment(source).getPort().getName());
    }

    /**
     * The role of the connector pipe, placed at (420, 330).
     */
    private IAcmeRole role(String name)
    {
        // Moving pipe first gives grip a known place to find the role's end.
        VisInfoManager.setLocation(m_system.getConnector("pipe"), new Point(420, 330));
        processEvents();
        // Throws NoSuchElementException when pipe has no role of that name.
        return m_system.getConnector("pipe").getRoles().stream().filter(r -> r.getName().equals(name)).findFirst()
                .get();
    }

    @Test
    void portAndRoleToolsClickedOnAComponentAndAConnectorAddAPortAndARoleAndUndoRemovesThem()
    {
        IAcmeComponent sorter = m_system.getComponent("sorter");
        IAcmeConnector pipe = m_system.getConnector("pipe");
        VisInfoManager.setLocation(pipe, new Point(420, 330));
        processEvents();
        // The InputT port tool clicked on sorter adds a port of that type. The RoleT tool clicked
        // on pipe adds a third role.
        useTool("InputT");
        clickAt(m_diagram, centre(sorter));
        useTool("RoleT");
        clickAt(m_diagram, centre(pipe));
        processEvents();

        IAcmePort port = sorter.getPorts().stream().filter(p -> p.declaresType("InputT")).findFirst().get();
        assertNotNull(m_diagram.getEditPart(port));
        assertEquals(3, pipe.getRoles().size());

        // One undo per creation, the role first, then the port.
        undo();
        undo();
        assertEquals(1, sorter.getPorts().size());
        assertEquals(2, pipe.getRoles().size());
    }

    @Test
    void connectingTwoComponentsPastAConnectorGivesEachANewPortAttachedToANewConnectorAndUndoRemovesThem()
    {
        IAcmeComponent grep = m_system.getComponent("grep");
        IAcmeComponent sorter = m_system.getComponent("sorter");
        IAcmeConnector pipe = m_system.getConnector("pipe");
        VisInfoManager.setLocation(pipe, new Point(420, 330));
        processEvents();
        useTool("Connect");
        // The Connect tool starts at grep, passes over pipe without a click, and ends at sorter.
        clickAt(m_diagram, centre(grep));
        // The connector passed on the way is not kept as an end.
        moveTo(centre(pipe));
        clickAt(m_diagram, centre(sorter));
        processEvents();

        // A second connector is made. grep gains a port and sorter goes from one port to two.
        assertEquals(2, m_system.getConnectors().size());
        assertEquals(3, grep.getPorts().size());
        assertEquals(2, sorter.getPorts().size());
        // grep has two attachments, its output to pipe and its new port to the new connector;
        // sorter has one.
        assertEquals(2, m_system.getAttachments().stream().filter(a -> a.getPort().getParent() == grep).count());
        assertEquals(1, m_system.getAttachments().stream().filter(a -> a.getPort().getParent() == sorter).count());

        // A single undo removes the connector, both new ports and the new attachment, so the
        // connection is one command.
        undo();
        assertEquals(1, m_system.getConnectors().size());
        assertEquals(2, grep.getPorts().size());
        assertEquals(1, sorter.getPorts().size());
        assertEquals(1, m_system.getAttachments().size());
    }

    @Test
    void newPortRefusesANameTheComponentAlreadyHas()
    {
        IAcmeComponent grep = m_system.getComponent("grep");
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(grep));
        processEvents();
        // An array, so the queued lambda can write the result the test reads after run returns.
        boolean[] refused = new boolean[1];
        Display.getCurrent().asyncExec(() -> {
            Shell shell = shell("New Port");
            // The first editable Text is the name field; "input" is already one of grep's ports.
            controls(shell).stream().filter(c -> c instanceof Text && ((Text) c).getEditable()).map(c -> (Text) c)
                    .findFirst().get().setText("input");
            // The name counts as refused when the dialog's default button is disabled. Closing the
            // shell lets run return.
            refused[0] = !shell.getDefaultButton().isEnabled();
            shell.close();
        });
        m_diagram.getActionRegistry().getAction("New Port").run();
        processEvents();

        assertTrue(refused[0]);
        // Nothing was added.
        assertEquals(2, grep.getPorts().size());
    }

    @Test
    void aModelCommandThatFailsLeavesTheUndoStackAsItWas()
    {
        IAcmeComponent grep = m_system.getComponent("grep");
        // The same empty list is passed as both list arguments of portCreateCommand.
        List<String> none = Collections.emptyList();
        // The model command is wrapped so that the GEF command stack can execute it.
        Command added = new WrapperCommand(grep.getCommandFactory().portCreateCommand(grep, "extra", none, none));
        m_diagram.getCommandStack().execute(added);
        // "input" is taken in grep, so this command fails.
        m_diagram.getCommandStack().execute(
                new WrapperCommand(grep.getCommandFactory().portCreateCommand(grep, "input", none, none)));

        // The failed command never reaches the stack: the undo command is still the one that added
        // "extra".
        assertSame(added, m_diagram.getCommandStack().getUndoCommand());
        undo();
        // Undoing "extra" leaves grep with its two ports.
        assertEquals(2, grep.getPorts().size());
    }

    @Test
    void aPortAComponentHasFromItsTypeIsRefusedByDelete()
    {
        useTool("FilterT");
        clickAt(m_diagram, new Point(420, 330));
        processEvents();
        IAcmeComponent created = m_system.getComponent("Component1");
        // The first port of Component1 comes from FilterT.
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(created.getPorts().iterator().next()));
        processEvents();
        // Delete answers with a dialog, which is queued to be closed once it shows.
        Display.getCurrent().asyncExec(() -> shell("Delete").close());
        m_diagram.getActionRegistry().getAction(ActionFactory.DELETE.getId()).run();
        processEvents();

        assertEquals(2, created.getPorts().size());
        // The stack can still undo the creation, and both ports remain.
        assertTrue(m_diagram.getCommandStack().canUndo());
    }

    /**
     * Opens instead the design shop.acme whose family is in the file families/pipe.acme it
     * imports, as the New Acme Design wizard writes a design with a family, while the design
     * office.acme, which imports the same file, is open with the pattern "Office pipe" defined in
     * it; the family file is then opened in the Family Editor, office.acme saved, and the family
     * file saved in the Family Editor, and the family file's .mtd holds that pattern.
     */
    private void openDesignImportingItsFamily() throws Exception
    {
        IProject project = ((IFileEditorInput) m_diagram.getMultiPageEditor().getEditorInput()).getFile().getProject();
        m_page.closeAllEditors(false);
        project.getFolder("families").create(true, true, null);
        // The family file holds only the Family block of PIPE.
        write(project, "families/pipe.acme", PIPE.substring(0, PIPE.indexOf("System")));
        // The design imports the family file by its workspace path and keeps only the system part.
        String design = "import \"/" + project.getName() + "/families/pipe.acme\";\n" + PIPE.substring(PIPE.indexOf("System"));
        ValriLorMultiPageEditor office = openEditor(write(project, "office.acme", design));
        // newPattern works on m_diagram, so it points at office.acme while "Office pipe" is
        // defined.
        m_diagram = m_office = office.getAdapter(DiagramEditor.class);
        newPattern("Office pipe");
        ValriLorMultiPageEditor editor = openEditor(write(project, "shop.acme", design));
        // Opens the family file in the Family Editor by its id, so that its save writes the
        // family's .mtd.
        IEditorPart family = IDE.openEditor(m_page, project.getFile("families/pipe.acme"), FamilyEditor.ID);
        office.doSave(new NullProgressMonitor());
        family.doSave(new NullProgressMonitor());
        m_page.closeEditor(family, false);
        // The pattern defined in office.acme must be in the family file's .mtd after both saves.
        assertTrue(new String(project.getFile("families/pipe.acme.mtd").getContents().readAllBytes())
                .contains("name=\"Office pipe\""));
        // From here on the tests work on shop.acme's diagram and system.
        m_diagram = editor.getAdapter(DiagramEditor.class);
        m_system = editor.getAcmeResource().getModel().getSystems().iterator().next();
    }

    private void undo()
    {
        m_diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId()).run();
        // Lets the edit parts refresh before the caller checks them.
        processEvents();
    }

    /**
     * Defines the pattern connecting two FilterT components by a PipeT with Design &gt; New
     * Connection Pattern..., under the given name.
     */
    private void newPattern(String name)
    {
        // The wizard opens modally inside run, so its handling is queued first. The seven types
        // name the source component, port, role, the connector, and the target role, port and
        // component.
        Display.getCurrent().asyncExec(
                () -> definePattern(name, "FilterT", "PortT", "RoleT", "PipeT", "RoleT", "PortT", "FilterT"));
        // The action's id is "New Connection Rule".
        m_diagram.getActionRegistry().getAction("New Connection Rule").run();
        processEvents();
    }

    /**
     * In the New Connection Pattern wizard, chooses the types by name in its lists (source
     * component, port, role, connector, target role, port, component), presses Next, enters the
     * name and presses Finish; where Finish is disabled, keeps the wizard's message in
     * {@link #m_refusals} and closes it.
     */
    private void definePattern(String name, String... types)
    {
        // The wizard's shell is the one whose data is a WizardDialog.
        for (Shell shell : Display.getCurrent().getShells()) {
            if (shell.getData() instanceof WizardDialog) {
                List<Control> controls = controls(shell);
                List<Combo> combos = controls.stream().filter(Combo.class::isInstance).map(Combo.class::cast).toList();
                // Combo i gets type i. select sends no event, so Selection is notified by hand for
                // the wizard's listeners to see the choice.
                for (int i = 0; i < types.length; i++) {
                    combos.get(i).select(combos.get(i).indexOf(types[i]));
                    combos.get(i).notifyListeners(SWT.Selection, new Event());
                }
                press(controls, IDialogConstants.NEXT_LABEL);
                // The controls were collected before Next, so only the name fields now showing are
                // filled. Read-only fields are skipped.
                controls.stream().filter(c -> c instanceof Text && c.isVisible() && (c.getStyle() & SWT.READ_ONLY) == 0)
                        .forEach(c -> ((Text) c).setText(name));
                // A disabled Finish marks a refusal: the current page's error message is kept and
                // the wizard closed, so run returns.
                if (!button(controls, IDialogConstants.FINISH_LABEL).isEnabled()) {
                    m_refusals.add(((WizardDialog) shell.getData()).getCurrentPage().getErrorMessage());
                    shell.close();
                    return;
                }
                press(controls, IDialogConstants.FINISH_LABEL);
                return;
            }
        }
        // The wizard is not open yet, so the same call is queued again to run after the pending
        // events.
        Display.getCurrent().asyncExec(() -> definePattern(name, types));
    }

    private static void press(List<Control> controls, String label)
    {
        Button button = button(controls, label);
        // Fails the test when the button is disabled, since a real click would do nothing.
        assertTrue(button.isEnabled(), label);
        // The listeners get the Selection a click would send.
        button.notifyListeners(SWT.Selection, new Event());
    }

    private static Button button(List<Control> controls, String label)
    {
        // The first button whose text equals the label exactly; get fails when there is none.
        return controls.stream().filter(c -> c instanceof Button && label.equals(((Button) c).getText()))
                .map(Button.class::cast).findFirst().get();
    }

    /**
     * The pattern of the diagram's palette tool labelled {@link #PATTERN_TOOL}.
     */
    private static ConnectionPattern patternTool(DiagramEditor diagram)
    {
        // findToolEntry gives the first tool of the label in the palette's tree order.
        return pattern(findToolEntry(diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), PATTERN_TOOL));
    }

    /**
     * The names of the patterns of the diagram's palette tools labelled {@link #PATTERN_TOOL}, in
     * the palette tree that holds the first.
     */
    private static List<String> patternNames(DiagramEditor diagram)
    {
        // Takes every entry under the parent of the first matching tool and treats each one as a
        // pattern tool. The names come in palette order.
        return findToolEntry(diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), PATTERN_TOOL).getParent()
                .getChildren().stream().map(tool -> pattern((ToolEntry) tool).getName()).toList();
    }

    private static ConnectionPattern pattern(ToolEntry tool)
    {
        // The tool's creation factory property holds the factory, and its object type is the
        // pattern.
        return (ConnectionPattern) ((CreationFactory) tool.getToolProperty(CreationTool.PROPERTY_CREATION_FACTORY))
                .getObjectType();
    }

    /**
     * The open dialog of the given title.
     */
    private static Shell shell(String title)
    {
        // The first open shell whose text is the title; get fails when none is open.
        return Arrays.stream(Display.getCurrent().getShells()).filter(s -> title.equals(s.getText())).findFirst().get();
    }

    /**
     * Moves the mouse, with no button pressed, to the given point of the diagram's canvas.
     */
    private void moveTo(Point at)
    {
        // The event is built on the viewer's control, at the point in the canvas coordinates
        // centre gives.
        Event event = new Event();
        event.widget = m_diagram.getGraphicalViewer().getControl();
        event.display = Display.getCurrent();
        event.x = at.x;
        event.y = at.y;
        // The edit domain passes the move to the active tool, so a tool in the middle of a gesture
        // sees the pointer pass over that point.
        m_diagram.getEditDomain().mouseMove(new MouseEvent(event), m_diagram.getGraphicalViewer());
    }

    private static ToolEntry findToolEntry(PaletteContainer container, String label)
    {
        // Depth first in child order. A matching tool is returned before the search goes into
        // containers that come after it. The result is null when no tool has the label.
        for (Object entry : container.getChildren()) {
            if (entry instanceof ToolEntry && label.equals(((ToolEntry) entry).getLabel())) {
                return (ToolEntry) entry;
            }
            if (entry instanceof PaletteContainer) {
                ToolEntry found = findToolEntry((PaletteContainer) entry, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The centre of the element's figure, in the viewer's canvas.
     */
    private Point centre(Object element)
    {
        IFigure figure = ((GraphicalEditPart) m_diagram.getEditPart(element)).getFigure();
        // The bounds' centre is in the figure's own coordinates. Translating it to absolute gives
        // the canvas point that clicks use.
        Point centre = figure.getBounds().getCenter();
        figure.translateToAbsolute(centre);
        return centre;
    }

    /**
     * Chooses the palette's tool of the given label from the menu of the palette tree that holds
     * it, as the user does from the tree's button, taking the last such entry (the one under By
     * Ports, not the tree's first tool), and returns the button's text; the menu, opened again,
     * has that entry checked.
     */
    private String chooseFromPaletteTree(String label)
    {
        PaletteViewer palette = m_diagram.getEditDomain().getPaletteViewer();
        // Starts at the tool's parent and climbs while the next parent is a PaletteTree, ending at
        // the outermost tree. The cast below assumes the tool sits under one.
        PaletteContainer tree = findToolEntry(palette.getPaletteRoot(), label).getParent();
        while (tree.getParent() instanceof PaletteTree) {
            tree = tree.getParent();
        }
        // Runs the last matching action in the tree's submenu.
        lastAction(((PaletteTree) tree).getSubMenu(palette), label).run();
        processEvents();
        // The submenu is built anew and must show that entry checked.
        assertTrue(lastAction(((PaletteTree) tree).getSubMenu(palette), label).isChecked());
        IFigure button = ((GraphicalEditPart) palette.getEditPartRegistry().get(tree)).getFigure();
        // The button's first child is the Label whose text is returned.
        return ((Label) button.getChildren().get(0)).getText();
    }

    private static IAction lastAction(MenuManager menu, String text)
    {
        // Later matches replace earlier ones, so the last match in menu order wins, including
        // matches inside submenus. Items other than submenus are taken to be action items.
        IAction found = null;
        for (IContributionItem item : menu.getItems()) {
            IAction action = item instanceof MenuManager ? lastAction((MenuManager) item, text)
                    : ((ActionContributionItem) item).getAction();
            if (action != null && text.equals(action.getText())) {
                found = action;
            }
        }
        return found;
    }

    /**
     * Makes the palette's tool of the given label the active tool, as choosing it does.
     */
    private void useTool(String label)
    {
        // Each call creates a new tool from the entry and makes it the active tool. A label with
        // no entry fails with a null entry.
        m_diagram.getEditDomain().setActiveTool(
                findToolEntry(m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), label).createTool());
    }
}
