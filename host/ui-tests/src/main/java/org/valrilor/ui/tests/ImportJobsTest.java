/*
 * Builds a fresh workspace project for each test with a families folder holding a family file,
 * writes designs that import it, and opens them in the multi-page editor. The diagram part is then
 * driven through the menus its type-assignment actions build, through its command stack and
 * through the workbench dialogs. menu collects the entries a menu action builds and entry picks
 * one by its text. A modal dialog is answered by queuing an asyncExec before running the action
 * that opens it, so the queued runnable finds the dialog's shell while it is open. Saved text is
 * read back, and designs are reopened, to check that imports survive a save and a load.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.action.IAcmeMenuBuilder;
import org.valrilor.ui.editor.diagram.action.ImportFamilyAction;
import org.valrilor.ui.editor.diagram.action.TypeAssignmentMenuAction;
import org.valrilor.ui.editor.diagram.figure.AcmeVisElement;
import org.valrilor.ui.editor.diagram.style.ElementVisualization;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.PaletteDrawer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Designs that import family files, in the real editor: the imported families give the types the
 * Assign Type and Assign Family menus offer, and Import Family adds an import to a design.
 */
class ImportJobsTest extends UITestSupport
{
    /**
     * PipeFam gives FilterT one input port; LayerFam is empty and only appears as a second family
     * that can be assigned.
     */
    private static final String FAMILIES = String.join("\n",
            "Family PipeFam = { Component Type FilterT = { Port input; }; };",
            "Family LayerFam = { };");

    /**
     * Created before each test and deleted after it, so tests can reuse the same file names.
     */
    private IProject m_project;

    @BeforeEach
    void createProject() throws Exception
    {
        m_project = newProject("valrilor-import-test");
        m_project.getFolder("families").create(true, true, null);
        write("families/styles.acme", FAMILIES);
        // closeEditors uses this page after each test.
        m_page = activePage();
    }

    @AfterEach
    void closeEditors() throws Exception
    {
        m_page.closeAllEditors(false);
        processEvents();
        m_project.delete(true, true, null);
    }

    private IFile write(String name, String text) throws Exception
    {
        // Paths are relative to the test project.
        return write(m_project, name, text);
    }

    /** Selects the element's part and returns the entries of the menu the action id builds. */
    private static List<IAction> menu(DiagramEditor diagram, Object element, String id)
    {
        // The menu actions work on the current selection, so the element's part is selected and
        // events are processed before the menu is built.
        diagram.getGraphicalViewer().select(diagram.getEditPart(element));
        processEvents();
        IAcmeMenuBuilder builder = (IAcmeMenuBuilder) diagram.getActionRegistry().getAction(id);
        // A disabled action fails the test, with its id as the message.
        assertTrue(((IAction) builder).isEnabled(), id);
        List<IAction> actions = new ArrayList<IAction>();
        for (IContributionItem item : builder.buildMenu().getItems()) {
            // Each item is cast to ActionContributionItem, so the built menu must hold only action
            // items.
            actions.add(((ActionContributionItem) item).getAction());
        }
        return actions;
    }

    private static IAction entry(List<IAction> actions, String text)
    {
        // When no entry has exactly this text, orElseThrow fails the test with
        // NoSuchElementException.
        return actions.stream().filter(a -> a.getText().equals(text)).findFirst().orElseThrow();
    }

    @Test
    void assignTypeOffersTheImportedTypesAndSavingKeepsTheImport() throws Exception
    {
        // The import names the families file by its workspace path, starting with the project
        // name.
        IFile design = write("shop.acme", "import \"/valrilor-import-test/families/styles.acme\";\n"
                + "System shop : PipeFam = { Component grep = { }; };\n");
        ValriLorMultiPageEditor editor = openEditor(design);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = editor.getAcmeResource().getModel().getSystems().iterator().next();
        // The system's family PipeFam is declared only in the imported file, so a satisfied
        // declared type shows the import was loaded.
        assertTrue(system.getDeclaredTypes().iterator().next().isSatisfied());
        IAcmeComponent grep = system.getComponent("grep");

        entry(menu(diagram, grep, TypeAssignmentMenuAction.ASSIGN_TYPE), "FilterT").run();
        processEvents();
        assertTrue(grep.declaresType("FilterT"));
        assertTrue(grep.getDeclaredTypes().iterator().next().isSatisfied());
        // The assignment goes through the editor, so the editor is marked dirty.
        assertTrue(editor.isDirty());

        editor.doSave(new NullProgressMonitor());
        String saved = new String(design.getContents().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("import \"/valrilor-import-test/families/styles.acme\";"), saved);
        assertTrue(saved.contains("grep : FilterT"), saved);
        // The saved design has no Family text, so the imported families were kept in their own
        // file and not written into it.
        assertFalse(saved.contains("Family"), saved);
    }

    @Test
    void importFamilyAddsTheImportAndItsFamiliesBecomeAssignable() throws Exception
    {
        m_project.getFolder("designs").create(true, true, null);
        IFile design = write("designs/plain.acme", "System plain = { };\n");
        ValriLorMultiPageEditor editor = openEditor(design);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = editor.getAcmeResource().getModel().getSystems().iterator().next();
        // Before any import, the only entry in the family menu is the Import Family action itself.
        List<IAction> before = menu(diagram, system, TypeAssignmentMenuAction.ASSIGN_FAMILY);
        assertEquals(1, before.size());
        IAction importFamily = assertInstanceOf(ImportFamilyAction.class, before.get(0));

        // Queued before run because the dialog opens modally inside run; the modal loop runs the
        // queued pick, which chooses the file and closes the dialog.
        Display.getCurrent().asyncExec(() -> pick(m_project.getFile("families/styles.acme")));
        importFamily.run();
        processEvents();
        List<String> families = new ArrayList<String>();
        menu(diagram, system, TypeAssignmentMenuAction.ASSIGN_FAMILY).forEach(a -> families.add(a.getText()));
        // The Import Family entry comes first, followed by the two families of the imported file.
        assertEquals(List.of("Import Family...", "LayerFam", "PipeFam"), families);
        assertTrue(editor.isDirty());

        // Undoing the import removes the families from the menu again; redo brings them back
        // before PipeFam is assigned.
        diagram.getCommandStack().undo();
        assertEquals(1, menu(diagram, system, TypeAssignmentMenuAction.ASSIGN_FAMILY).size());
        diagram.getCommandStack().redo();
        entry(menu(diagram, system, TypeAssignmentMenuAction.ASSIGN_FAMILY), "PipeFam").run();
        processEvents();
        assertTrue(system.getDeclaredTypes().iterator().next().isSatisfied());

        // the import is written by workspace path; a relative import resolves from the design's folder
        editor.doSave(new NullProgressMonitor());
        // The editor is closed so the design is parsed afresh from the rewritten file when it is
        // reopened.
        m_page.closeAllEditors(false);
        String saved = new String(design.getContents().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(saved.startsWith("import \"/valrilor-import-test/families/styles.acme\";"), saved);
        // Replacing the workspace prefix with ../ makes the import relative: from
        // designs/plain.acme, ../families/styles.acme leads to the same families file.
        design.setContents(new ByteArrayInputStream(saved.replace("/valrilor-import-test/", "../")
                .getBytes(StandardCharsets.UTF_8)), true, false, null);
        // The declared family is satisfied only if the relative import resolves when the design is
        // reopened.
        system = openEditor(design).getAcmeResource().getModel().getSystems().iterator().next();
        assertTrue(system.getDeclaredTypes().iterator().next().isSatisfied());
    }

    @Test
    void importFamilyResolvesTheImportsOfTheImportedFileAtOnceAndAtLoad() throws Exception
    {
        write("families/base.acme", "Family BaseFam = { Component Type ServerT = { }; };");
        // client.acme imports base.acme by a path relative to its own folder, and ClientFam
        // extends BaseFam.
        write("families/client.acme", "import \"base.acme\";\n"
                + "Family ClientFam extends BaseFam with { Component Type ClientT = { }; };");
        m_project.getFolder("designs").create(true, true, null);
        IFile design = write("designs/plain.acme", "System plain = { Component grep = { }; };\n");
        ValriLorMultiPageEditor editor = openEditor(design);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = editor.getAcmeResource().getModel().getSystems().iterator().next();
        IAction importFamily = menu(diagram, system, TypeAssignmentMenuAction.ASSIGN_FAMILY).get(0);
        Display.getCurrent().asyncExec(() -> pick(m_project.getFile("families/client.acme")));
        importFamily.run();
        processEvents();
        entry(menu(diagram, system, TypeAssignmentMenuAction.ASSIGN_FAMILY), "ClientFam").run();
        processEvents();
        IAcmeComponent grep = system.getComponent("grep");
        // ServerT is declared only in base.acme, so it can be assigned only if the nested import
        // was resolved.
        entry(menu(diagram, grep, TypeAssignmentMenuAction.ASSIGN_TYPE), "ServerT").run();
        assertTrue(grep.getDeclaredTypes().iterator().next().isSatisfied());
        // Both the imported family and the family it extends get a drawer in the palette.
        assertTrue(drawers(diagram).containsAll(List.of("ClientFam", "BaseFam")), drawers(diagram).toString());

        editor.doSave(new NullProgressMonitor());
        m_page.closeAllEditors(false);
        // Reopening the saved design checks that the chain of imports also resolves at load, not
        // only right after the import.
        grep = openEditor(design).getAcmeResource().getModel().getSystems().iterator().next().getComponent("grep");
        assertTrue(grep.getDeclaredTypes().iterator().next().isSatisfied());
    }

    @Test
    void unassignFamilyRemovesTheFamilysDrawerFromThePalette() throws Exception
    {
        // This relative import resolves from the project root, where shop.acme is written.
        IFile design = write("shop.acme", "import \"families/styles.acme\";\nSystem shop : PipeFam = { };\n");
        ValriLorMultiPageEditor editor = openEditor(design);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = editor.getAcmeResource().getModel().getSystems().iterator().next();
        assertTrue(drawers(diagram).contains("PipeFam"));

        IAction unassign = entry(menu(diagram, system, TypeAssignmentMenuAction.UNASSIGN_FAMILY), "PipeFam");
        // Unassigning asks for confirmation in a shell titled Command confirm; the queued runnable
        // presses its OK button while that dialog is open.
        Display.getCurrent().asyncExec(() -> find(Arrays.stream(Display.getCurrent().getShells())
                .filter(s -> s.getText().equals("Command confirm")).findFirst().orElseThrow(), Button.class, "OK")
                .notifyListeners(SWT.Selection, new Event()));
        unassign.run();
        processEvents();
        // Only PipeFam was declared, so after unassigning the system declares no types.
        assertTrue(system.getDeclaredTypes().isEmpty());
        assertFalse(drawers(diagram).contains("PipeFam"), drawers(diagram).toString());
    }

    @Test
    void theStylesInTheMtdOfAnImportedFamilyFileDrawTheDesignAndItsPalette() throws Exception
    {
        // An .mtd file next to the imported family file, keyed PipeFam.FilterT, gives FilterT an
        // oval shape strategy.
        write("families/styles.acme.mtd", "<mtd><element name=\"PipeFam.FilterT\"><data key=\"element-visualization\""
                + " version=\"1\"><content><visualization type=\"COMPONENT\"><shape visualizationStrategyKey="
                + "\"org.valrilor.ui.OvalVisualizationStrategy\"><fillColor red=\"255\" green=\"255\" blue=\"200\"/>"
                + "<outlineColor red=\"0\" green=\"0\" blue=\"0\"/><size width=\"60\" height=\"40\"/></shape><label"
                + " source=\"Acme Identifier\" horizAlign=\"Center\" vertAlign=\"Center\" margin=\"2\"/>"
                + "</visualization></content></data></element></mtd>");
        IFile design = write("shop.acme", "import \"families/styles.acme\";\n"
                + "System shop : PipeFam = { Component grep : FilterT = { }; };\n");
        ValriLorMultiPageEditor editor = openEditor(design);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeComponent grep = editor.getAcmeResource().getModel().getSystems().iterator().next().getComponent("grep");
        AcmeVisElement figure = (AcmeVisElement) ((GraphicalEditPart) diagram.getEditPart(grep)).getFigure();
        // The component's figure uses the strategy taken from the imported file's .mtd.
        assertEquals("org.valrilor.ui.OvalVisualizationStrategy", figure.getVisualization().getVisualizationStrategyKey());

        IAcmeElementType<?, ?> filter = grep.getDeclaredTypes().iterator().next().getElementType();
        ElementVisualization style = (ElementVisualization) filter.getUserData(VisualizationManager.KEY);
        // The palette tool's small icon must have the same pixel data as the style's small image
        // for the type; getImageData(100) reads the icon at 100 percent zoom.
        assertArrayEquals(style.getSmallImage(filter).getImageData().data,
                tool(diagram, "FilterT").getSmallIcon().getImageData(100).data);
    }

    @Test
    void anInstanceOfAnImportedTypeGetsTheTypesPorts() throws Exception
    {
        // new FilterT instantiates the type, so grep gets the type's input port without declaring
        // any port itself.
        IFile design = write("shop.acme", "import \"families/styles.acme\";\n"
                + "System shop : PipeFam = { Component grep : FilterT = new FilterT; };\n");
        ValriLorMultiPageEditor editor = openEditor(design);
        DiagramEditor diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeComponent grep = editor.getAcmeResource().getModel().getSystems().iterator().next().getComponent("grep");
        assertEquals(1, grep.getPorts().size());
        IAcmePort input = grep.getPorts().iterator().next();
        assertEquals("input", input.getName());
        // The inherited port gets its own edit part in the diagram.
        assertNotNull(diagram.getEditPart(input));
    }

    /** The tool entry of the label on the diagram's palette, or null. */
    private static ToolEntry tool(DiagramEditor diagram, String label)
    {
        // Breadth-first over the palette: nested containers are appended to the list while it is
        // walked by index, so they are visited too. The first ToolEntry with an equal label wins.
        List<PaletteContainer> containers = new ArrayList<PaletteContainer>(
                List.of(diagram.getEditDomain().getPaletteViewer().getPaletteRoot()));
        for (int i = 0; i < containers.size(); i++) {
            for (Object child : containers.get(i).getChildren()) {
                if (child instanceof ToolEntry && label.equals(((ToolEntry) child).getLabel())) {
                    return (ToolEntry) child;
                }
                if (child instanceof PaletteContainer) {
                    containers.add((PaletteContainer) child);
                }
            }
        }
        return null;
    }

    /** The labels of the drawers of the diagram's palette. */
    private static List<String> drawers(DiagramEditor diagram)
    {
        // Uses the same breadth-first walk as tool; a drawer is also a container, so drawers
        // nested inside drawers are listed as well.
        List<String> labels = new ArrayList<String>();
        List<PaletteContainer> containers = new ArrayList<PaletteContainer>(
                List.of(diagram.getEditDomain().getPaletteViewer().getPaletteRoot()));
        for (int i = 0; i < containers.size(); i++) {
            for (Object child : containers.get(i).getChildren()) {
                if (child instanceof PaletteDrawer) {
                    labels.add(((PaletteDrawer) child).getLabel());
                }
                if (child instanceof PaletteContainer) {
                    containers.add((PaletteContainer) child);
                }
            }
        }
        return labels;
    }

    /** In the open file dialog, selects the file and presses OK. */
    private static void pick(IFile file)
    {
        // The dialog is found by its Import Family title among the display's open shells.
        Composite shell = Arrays.stream(Display.getCurrent().getShells())
                .filter(s -> s.getText().equals("Import Family")).findFirst().orElseThrow();
        Tree tree = find(shell, Tree.class);
        TreeItem[] items = tree.getItems();
        // Walks the file's path one segment at a time from the project. For
        // /valrilor-import-test/families/styles.acme the loop runs three times: it expands the
        // project item, then the families item, and then selects the file item.
        for (int depth = 0; depth < file.getFullPath().segmentCount(); depth++) {
            Object wanted = file.getWorkspace().getRoot().findMember(
                    file.getFullPath().uptoSegment(depth + 1));
            // Tree items are matched by their data against the workspace resource for the current
            // prefix; if none matches, the test fails.
            TreeItem item = Arrays.stream(items).filter(i -> wanted.equals(i.getData()))
                    .findFirst().orElseThrow();
            Event event = new Event();
            event.item = item;
            if (wanted instanceof IFile) {
                tree.setSelection(item);
                tree.notifyListeners(SWT.Selection, event);
            } else {
                // The Expand event lets the tree's listeners fill the item's children before they
                // are read as the next level.
                tree.notifyListeners(SWT.Expand, event);
                item.setExpanded(true);
                items = item.getItems();
            }
        }
        Button ok = find(shell, Button.class, "OK");
        // OK must be enabled, which shows the dialog accepted the file selection.
        assertTrue(ok.isEnabled());
        ok.notifyListeners(SWT.Selection, new Event());
    }

    private static <T extends Control> T find(Control control, Class<T> type, String... text)
    {
        // Text, when given, is compared with the Button's text, so a search by text works only for
        // Buttons. Without text, the first control of the type found depth-first wins.
        if (type.isInstance(control) && (text.length == 0 || text[0].equals(((Button) control).getText()))) {
            return type.cast(control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                T found = find(child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
