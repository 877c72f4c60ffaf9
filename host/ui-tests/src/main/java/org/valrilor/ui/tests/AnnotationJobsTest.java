/*
 * Works the diagram's annotation support on a one-component design. The design is written into a
 * fresh project and opened in a ValriLorMultiPageEditor before each test, and all editors are
 * closed unsaved after it. The editor, its DiagramEditor page and the first system are re-read
 * through open and system, so after a close and reopen the tests see the newly loaded objects.
 * Annotations are reached as the AcmeAnnotations list that AnnotationsPlugin returns for the
 * system. Tests either draw annotations with palette tools and mouse events, or add them to that
 * list and refresh the system's edit part, and then assert on the model, the edit parts, undo and
 * the saved result.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.editor.diagram.annotation.AnnotationsPlugin;
import org.valrilor.ui.editor.diagram.annotation.model.AcmeAnnotations;
import org.valrilor.ui.editor.diagram.annotation.model.AnnotationElement;
import org.valrilor.ui.editor.diagram.annotation.model.LabelAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LineAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.LineBendpoint;
import org.valrilor.ui.editor.diagram.annotation.model.NoteAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.RectangleAnnotation;
import org.valrilor.ui.editor.diagram.annotation.model.command.DeleteLineBendpointCommand;
import org.valrilor.ui.editor.diagram.annotation.model.command.MoveLineBendpointCommand;
import org.valrilor.ui.editor.diagram.annotation.part.NoteEditPart;
import org.valrilor.ui.editor.diagram.annotation.part.ShapeEditPart;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.Polyline;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.ui.actions.GEFActionConstants;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.views.properties.IPropertySheetEntry;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The diagram annotation jobs, run through the real editor in the IDE workbench: the Annotations
 * palette group, a rectangle drawn on the canvas with its tool, kept through save and reopen, and
 * notes shown by their own edit part.
 */
class AnnotationJobsTest extends UITestSupport
{
    private static final String DESIGN = String.join("\n",
            "System pipeline = {",
            "    Component grep = { Port output; };",
            "};");

    /**
     * The design file; each open() reads it again.
     */
    private IFile m_file;

    /**
     * Replaced by each open(), together with the inherited m_diagram.
     */
    private ValriLorMultiPageEditor m_editor;

    @BeforeEach
    void openDesign() throws Exception
    {
        IProject project = newProject("valrilor-annotation-test");
        m_file = write(project, "pipe.acme", DESIGN);
        // m_page is set before open(); closeEditors uses it after each test.
        m_page = activePage();
        open();
    }

    @AfterEach
    void closeEditors()
    {
        m_page.closeAllEditors(false);
        processEvents();
    }

    @Test
    void theAnnotationsGroupOfThePaletteHoldsTheSixTools()
    {
        PaletteContainer group = findContainer(m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(),
                "Annotations");
        assertNotNull(group);
        // Every child of the group is cast to ToolEntry; the expected order is the order in which
        // the palette holds them.
        List<String> labels = ((List<?>) group.getChildren()).stream().map(e -> ((ToolEntry) e).getLabel())
                .collect(Collectors.toList());
        assertEquals(List.of("Rectangle", "Ellipse", "RoundedRect", "Line", "Label", "Note"), labels);
    }

    @Test
    void aRectangleDrawnOnTheCanvasIsAnAnnotationOfTheSystemAndIsKeptThroughSaveAndReopen() throws Exception
    {
        // findTool looks only inside the Annotations group.
        m_diagram.getEditDomain().setActiveTool(findTool(
                m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), "Rectangle").createTool());
        clickAt(m_diagram, new Point(400, 300));
        processEvents();

        // The design starts with no annotations, so the click yields the only one.
        AcmeAnnotations annotations = AnnotationsPlugin.getAnnotations(system());
        assertEquals(1, annotations.size());
        RectangleAnnotation rectangle = (RectangleAnnotation) annotations.get(0);
        assertTrue(m_diagram.getEditPart(rectangle) instanceof ShapeEditPart);
        Point location = rectangle.getLocation();
        // The location must be within 4 pixels of the click on each axis; the message shows the
        // actual point.
        assertTrue(Math.abs(location.x - 400) < 5 && Math.abs(location.y - 300) < 5, String.valueOf(location));

        m_editor.doSave(new NullProgressMonitor());
        m_page.closeEditor(m_editor, false);
        processEvents();
        open();

        AcmeAnnotations reopened = AnnotationsPlugin.getAnnotations(system());
        assertEquals(1, reopened.size());
        // Reopening reads a new annotation object whose location equals the saved one.
        assertNotSame(rectangle, reopened.get(0));
        assertEquals(location, ((RectangleAnnotation) reopened.get(0)).getLocation());
        assertNotNull(m_diagram.getEditPart(reopened.get(0)));
    }

    @Test
    void theLabelAndNoteToolsCreateUndoablyAndTheLabelIsKeptThroughSaveAndReopen() throws Exception
    {
        // The Label is created first and the Note second, both at (300, 200), so the list holds
        // them in that order.
        for (String tool : new String[] { "Label", "Note" }) {
            m_diagram.getEditDomain().setActiveTool(findTool(
                    m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), tool).createTool());
            clickAt(m_diagram, new Point(300, 200));
            processEvents();
        }
        AcmeAnnotations annotations = AnnotationsPlugin.getAnnotations(system());
        assertEquals(List.of(LabelAnnotation.class, NoteAnnotation.class),
                annotations.stream().map(Object::getClass).collect(Collectors.toList()));
        assertTrue(m_diagram.getEditPart(annotations.get(1)) instanceof NoteEditPart);

        // Undo removes the last creation, the note. annotations is the same list read before the
        // undo, so its size drops to 1.
        undo();
        assertEquals(1, annotations.size());
        m_editor.doSave(new NullProgressMonitor());
        m_page.closeEditor(m_editor, false);
        processEvents();
        open();
        assertEquals(LabelAnnotation.class, AnnotationsPlugin.getAnnotations(system()).get(0).getClass());
    }

    @Test
    void draggingAnAnnotationMovesAndResizesItUndoably()
    {
        RectangleAnnotation rectangle = new RectangleAnnotation();
        rectangle.setLocation(new Point(100, 100));
        // The rectangle is placed at (100, 100), and the final assertion shows its size is 50 by
        // 50. Pressing inside it at (125, 125) and releasing at (225, 165) moves it by (100, 40)
        // to (200, 140), putting its bottom-right corner at (250, 190).
        show(rectangle);
        drag(m_diagram, new Point(125, 125), new Point(225, 165));
        processEvents();
        assertEquals(new Point(200, 140), rectangle.getLocation());
        assertTrue(m_editor.isDirty());
        // This drag starts just inside the corner at (250, 190) and adds (20, 10), growing the
        // rectangle from 50x50 to 70x60.
        drag(m_diagram, new Point(249, 189), new Point(269, 199));
        processEvents();
        assertEquals(new Dimension(70, 60), rectangle.getSize());
        // The first undo reverts the resize and the second reverts the move.
        undo();
        undo();
        assertEquals(new Rectangle(100, 100, 50, 50), new Rectangle(rectangle.getLocation(), rectangle.getSize()));
    }

    @Test
    void movingAnAnnotationBackwardAndForwardTakesItOnePlaceEachTime()
    {
        RectangleAnnotation rectangle = show(new RectangleAnnotation());
        List<?> children = ((EditPart) m_diagram.getEditPart(system())).getChildren();
        EditPart part = (EditPart) m_diagram.getEditPart(rectangle);
        // top is the rectangle's index among the system part's children before any move.
        int top = children.indexOf(part);
        m_diagram.getGraphicalViewer().select(part);
        processEvents();
        // Each BEHIND run must lower the index by exactly one, down to 0; a single FORWARD from 0
        // must then give 1.
        for (int place = top - 1; place >= 0; place--) {
            m_diagram.getActionRegistry().getAction("BEHIND").run();
            processEvents();
            assertEquals(place, ((EditPart) m_diagram.getEditPart(system())).getChildren().indexOf(part));
        }
        m_diagram.getActionRegistry().getAction("FORWARD").run();
        processEvents();
        assertEquals(1, ((EditPart) m_diagram.getEditPart(system())).getChildren().indexOf(part));
    }

    @Test
    void aLineDrawnWithTheGridOnStartsAndEndsAtTheGridPointsNearestThePressAndRelease()
    {
        // With the grid on, the expected points are the nearest multiples of 12 on each axis. For
        // example, 103 is 5 from 108 and 7 from 96, and 149 is 5 from 144.
        m_diagram.getActionRegistry().getAction(GEFActionConstants.TOGGLE_GRID_VISIBILITY).run();
        m_diagram.getEditDomain().setActiveTool(findTool(
                m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), "Line").createTool());
        drag(m_diagram, new Point(103, 101), new Point(205, 149));

        LineAnnotation line = (LineAnnotation) AnnotationsPlugin.getAnnotations(system()).get(0);
        assertEquals(new Point(108, 96), line.getStart());
        assertEquals(new Point(204, 144), line.getEnd());
    }

    @Test
    void draggingAnEndHandleOfALineMovesThatEndUndoably()
    {
        LineAnnotation line = new LineAnnotation();
        line.setStart(new Point(100, 100));
        line.setEnd(new Point(200, 100));
        show(line);
        // Clicking the middle of the line selects it, so the drag that follows starts on the end
        // at (200, 100).
        clickAt(m_diagram, new Point(150, 100));
        processEvents();
        drag(m_diagram, new Point(200, 100), new Point(240, 160));
        assertEquals(new Point(240, 160), line.getEnd());
        assertTrue(m_editor.isDirty());
        undo();
        assertEquals(new Point(200, 100), line.getEnd());
    }

    @Test
    void inThePropertiesViewANumberFieldRefusesTextAndEachColourFieldHasItsName() throws Exception
    {
        RectangleAnnotation rectangle = show(new RectangleAnnotation());
        // showView activates the Properties view, so the editor is activated again before the
        // rectangle is selected.
        IViewPart view = m_page.showView(IPageLayout.ID_PROP_SHEET);
        m_page.activate(m_editor);
        m_diagram.getGraphicalViewer().select((EditPart) m_diagram.getEditPart(rectangle));
        processEvents();
        Tree tree = (Tree) ((PropertySheet) view).getCurrentPage().getControl();
        // Top-level rows are keyed by their first-column text; if two rows had the same name, the
        // later one would win.
        Map<String, TreeItem> items = new HashMap<String, TreeItem>();
        for (TreeItem item : tree.getItems()) {
            items.put(item.getText(0), item);
        }
        assertEquals(rectangle.getBackgroundColor().toString(), items.get("Background Color").getText(1));
        assertEquals(rectangle.getForegroundColor().toString(), items.get("Foreground Color").getText(1));

        IPropertySheetEntry x = (IPropertySheetEntry) items.get("X").getData();
        ((Text) x.getEditor(tree).getControl()).setText("abc");
        x.applyEditorValue();
        assertEquals("Not a valid number", x.getErrorText());
        assertEquals(0, rectangle.getLocation().x);

        LineAnnotation line = new LineAnnotation();
        line.setStart(new Point(100, 100));
        line.setEnd(new Point(200, 100));
        m_diagram.getGraphicalViewer().select((EditPart) m_diagram.getEditPart(show(line)));
        processEvents();
        // The third row for a line is checked to be Width by its display name before it is edited.
        IPropertySheetEntry width = (IPropertySheetEntry) tree.getItem(2).getData();
        assertEquals("Width", width.getDisplayName());
        ((Text) width.getEditor(tree).getControl()).setText("abc");
        width.applyEditorValue();
        assertEquals("Not a valid number", width.getErrorText());
        // A failed edit keeps the line width at 1, and a valid 4 reaches the Polyline figure.
        assertEquals(Integer.valueOf(1), line.getLineWidth());
        ((Text) width.getEditor(tree).getControl()).setText("4");
        width.applyEditorValue();
        assertEquals(4, ((Polyline) ((GraphicalEditPart) m_diagram.getEditPart(line)).getFigure()).getLineWidth());
        m_page.closeEditor(m_editor, false);
        // Hides the Properties view that this test opened.
        m_page.hideView(view);
    }

    @Test
    void aNoteIsShownByANoteEditPart()
    {
        NoteAnnotation note = new NoteAnnotation();
        // The note is added and the system's part refreshed inline, the same steps that show()
        // performs.
        AnnotationsPlugin.getAnnotations(system()).add(note);
        ((EditPart) m_diagram.getEditPart(system())).refresh();
        processEvents();

        assertTrue(m_diagram.getEditPart(note) instanceof NoteEditPart);
    }

    @Test
    void movingAndDeletingABendPointOfALineIsUndoable()
    {
        LineAnnotation line = new LineAnnotation();
        for (int x : new int[] { 10, 20 }) {
            LineBendpoint bendpoint = new LineBendpoint();
            bendpoint.setLocation(new Point(x, x));
            line.getBendpoints().add(bendpoint);
        }
        // The commands run directly, with no stack or editor. Index 1 is the second bend point,
        // (20, 20), which moves to (30, 5) and back again.
        MoveLineBendpointCommand move = new MoveLineBendpointCommand();
        move.setLine(line);
        move.setIndex(1);
        move.setLocation(new Point(30, 5));
        move.execute();
        assertEquals(new Point(30, 5), line.getBendpoints().get(1).getLocation());
        move.undo();
        assertEquals(new Point(20, 20), line.getBendpoints().get(1).getLocation());

        // Deleting index 0 removes (10, 10); undo reinserts it at the front, restoring the
        // original order.
        DeleteLineBendpointCommand delete = new DeleteLineBendpointCommand();
        delete.setLine(line);
        delete.setIndex(0);
        delete.execute();
        assertEquals(List.of(new Point(20, 20)), locations(line));
        delete.undo();
        assertEquals(List.of(new Point(10, 10), new Point(20, 20)), locations(line));
    }

    /** Adds the annotation to the system and shows it on the diagram. */
    private <T extends AnnotationElement> T show(T annotation)
    {
        // Refreshing the system's edit part makes it create a child part for the new annotation.
        AnnotationsPlugin.getAnnotations(system()).add(annotation);
        ((EditPart) m_diagram.getEditPart(system())).refresh();
        processEvents();
        return annotation;
    }

    private void undo()
    {
        m_diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId()).run();
        processEvents();
    }

    private static List<Point> locations(LineAnnotation line)
    {
        return line.getBendpoints().stream().map(b -> b.getLocation()).collect(Collectors.toList());
    }

    private void open() throws Exception
    {
        m_editor = openEditor(m_file);
        m_diagram = m_editor.getAdapter(DiagramEditor.class);
    }

    private IAcmeSystem system()
    {
        // The first system of the editor's current model; it is re-read on each call, so it
        // follows a reopen.
        return m_editor.getAcmeResource().getModel().getSystems().iterator().next();
    }

    private static PaletteContainer findContainer(PaletteContainer container, String label)
    {
        for (Object entry : container.getChildren()) {
            if (entry instanceof PaletteContainer) {
                PaletteContainer child = (PaletteContainer) entry;
                // The search is depth-first over containers only: a container whose label matches
                // is returned, otherwise its children are searched, and the result is null if
                // nothing matches.
                PaletteContainer found = label.equals(child.getLabel()) ? child : findContainer(child, label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ToolEntry findTool(PaletteContainer container, String label)
    {
        // Looks only inside the Annotations group and returns null when no tool there has the
        // label.
        for (Object entry : findContainer(container, "Annotations").getChildren()) {
            if (label.equals(((ToolEntry) entry).getLabel())) {
                return (ToolEntry) entry;
            }
        }
        return null;
    }
}
