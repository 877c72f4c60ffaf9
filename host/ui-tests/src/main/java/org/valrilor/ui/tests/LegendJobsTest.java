/*
 * Tests the diagram legend of a small pipeline design through the editor's live UI. Each test
 * opens the design in a fresh project, generates a legend for its system and refreshes the diagram
 * before looking up legend edit parts. Changes go through the diagram's command stack or through
 * simulated mouse drags from UITestSupport, so undo and the dirty flag can be checked. Rows are
 * read back from the legend edit part's children, where each LegendItemDescriptionEditPart label
 * carries one type name. The expected order FilterT, SinkT, PipeT puts component types before the
 * connector type, and reordering changes it only within the component column.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.ValriLorMultiPageEditorContributor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.valrilor.ui.legend.action.GenerateLegendAction;
import org.valrilor.ui.legend.figure.LegendItemIcon;
import org.valrilor.ui.legend.figure.LegendItemLabel;
import org.valrilor.ui.legend.command.ReorderLegendItemCommand;
import org.valrilor.ui.legend.command.SetLegendConstraintCommand;
import org.valrilor.ui.legend.command.SetSeparatorConstraintCommand;
import org.valrilor.ui.legend.model.AcmeLegend;
import org.valrilor.ui.legend.model.AcmeLegendItemDescription;
import org.valrilor.ui.legend.model.ColumnSeparator;
import org.valrilor.ui.legend.part.ColumnSeparatorEditPart;
import org.valrilor.ui.legend.part.LegendEditPart;
import org.valrilor.ui.legend.part.LegendElementFactory;
import org.valrilor.ui.legend.part.LegendItemDescriptionEditPart;
import org.valrilor.ui.legend.part.LegendItemIconEditPart;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.IFileEditorInput;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The diagram legend, generated for a system as AcmeLegend.generateFromSystem does: the diagram
 * shows a legend box listing the element types the system uses, each with its icon and name,
 * deleting the box takes the legend off the system until undone, and a legend made from the Design
 * menu is kept with the design.
 */
class LegendJobsTest extends UITestSupport
{
    /**
     * Declares two component types and one connector type; FilterT is used by two components, yet
     * the tests expect each type once in the legend, so three rows.
     */
    private static final String PIPE = String.join("\n",
            "Family PipeFam = {",
            "    Component Type FilterT = { };",
            "    Component Type SinkT = { };",
            "    Connector Type PipeT = { };",
            "};",
            "System pipeline : PipeFam = new PipeFam extended with {",
            "    Component grep : FilterT = new FilterT extended with { Port output; };",
            "    Component sort : FilterT = new FilterT;",
            "    Component out : SinkT = new SinkT;",
            "    Connector pipe : PipeT = new PipeT extended with { Roles { source; sink; } };",
            "};");

    /**
     * The legend made in setup for m_system; the menu test replaces it with a new one.
     */
    private AcmeLegend m_legend;

    @BeforeEach
    void openDesignWithLegend() throws Exception
    {
        // Each run deletes and recreates the project, so files saved by an earlier test do not
        // carry over.
        openDesign("valrilor-legend-test", PIPE);
        m_legend = AcmeLegend.generateFromSystem(m_system);
        // The tests fetch the legend's edit part straight after setup, so the diagram is refreshed
        // for the system and pending UI events are run first to lay out the figures.
        LegendElementFactory.refreshSystem(m_system);
        processEvents();
    }

    @AfterEach
    void closeEditors()
    {
        // Closes without saving, so edits a test leaves unsaved are dropped.
        m_page.closeAllEditors(false);
        processEvents();
    }

    @Test
    void theLegendListsTheTypesUsedWithTheirIconsAndNames()
    {
        // A null part here means the legend is not shown in the diagram.
        LegendEditPart legend = (LegendEditPart) m_diagram.getEditPart(m_legend);
        assertNotNull(legend);
        // generateFromSystem is expected to store the legend as the system's "acme-legend" user
        // data; the delete and menu tests read the same key.
        assertSame(m_legend, m_system.getUserData("acme-legend"));
        List<String> names = new ArrayList<String>();
        for (Object child : legend.getChildren()) {
            if (child instanceof LegendItemDescriptionEditPart) {
                LegendItemDescriptionEditPart description = (LegendItemDescriptionEditPart) child;
                names.add(((LegendItemLabel) description.getFigure()).getText());
                // The icon part is taken as the child just before each description, so children
                // must come as icon then description. Each icon must sit wholly left of its label,
                // and the names read so far serve as the failure message.
                LegendItemIconEditPart icon = (LegendItemIconEditPart) legend.getChildren()
                        .get(legend.getChildren().indexOf(child) - 1);
                assertNotNull(((LegendItemIcon) icon.getFigure()).getIcon());
                Rectangle iconBounds = icon.getFigure().getBounds();
                assertTrue(iconBounds.right() <= description.getFigure().getBounds().x, names.toString());
            }
        }
        // FilterT appears once though two components use it.
        assertEquals(List.of("FilterT", "SinkT", "PipeT"), names);
        Rectangle box = legend.getFigure().getBounds();
        // The box's bounds must take the model's size and be non-empty.
        assertEquals(m_legend.getSize(), box.getSize());
        assertTrue(box.width > 0 && box.height > 0);
    }

    /**
     * Dragging a row within its column reorders the legend (icon and description together), and
     * undo restores the order.
     */
    @Test
    void reorderingARowMovesItsIconAndDescriptionAndUndoRestoresTheOrder()
    {
        LegendEditPart legend = (LegendEditPart) m_diagram.getEditPart(m_legend);
        // The component column's rows, FilterT then SinkT.
        List<AcmeLegendItemDescription> components = legend.getColumnDescriptions(AcmeLegend.COMPONENT_COLUMN);
        // The command is built for FilterT's icon with SinkT's description as target and
        // setBefore(true); the assertions below expect FilterT to end up after SinkT.
        ReorderLegendItemCommand reorder = new ReorderLegendItemCommand(m_legend, components.get(0).getItemIcon());
        reorder.setBefore(true);
        reorder.setDescription(components.get(1));
        CommandStack stack = m_diagram.getGraphicalViewer().getEditDomain().getCommandStack();
        stack.execute(reorder);
        processEvents();
        assertEquals(List.of("SinkT", "FilterT", "PipeT"), shownNames(legend));
        // The list still holds the same model objects, so a smaller y for SinkT's figure shows the
        // rows were laid out again, not just relabelled.
        assertTrue(figureOf(components.get(1)).getBounds().y < figureOf(components.get(0)).getBounds().y);

        // One undo restores the first order.
        stack.undo();
        processEvents();
        assertEquals(List.of("FilterT", "SinkT", "PipeT"), shownNames(legend));
    }

    /**
     * A row dragged over the lower half of the PipeT row and dropped right of the middle of every
     * row, where no row is the drop target, stays where it was.
     */
    @Test
    void aRowDroppedRightOfTheLastRowKeepsTheOrder()
    {
        LegendEditPart legend = (LegendEditPart) m_diagram.getEditPart(m_legend);
        IFigure filter = figureOf(legend.getColumnDescriptions(AcmeLegend.COMPONENT_COLUMN).get(0));
        Rectangle sink = figureOf(legend.getColumnDescriptions(AcmeLegend.COMPONENT_COLUMN).get(1)).getBounds();
        Rectangle pipe = figureOf(legend.getColumnDescriptions(AcmeLegend.CONNECTOR_COLUMN).get(0)).getBounds();
        Point from = filter.getBounds().getCenter();
        // The drop point is 12 pixels right of the PipeT row's centre and 5 pixels above the SinkT
        // row's bottom, in the same coordinates as the row bounds.
        Point to = new Point(pipe.getCenter().x + 12, sink.bottom() - 5);
        // Both points are turned into canvas coordinates with the FilterT figure's translation, as
        // drag expects.
        filter.translateToAbsolute(from);
        filter.translateToAbsolute(to);
        drag(m_diagram, from, to);
        // No row is the drop target there, so the order must stay.
        assertEquals(List.of("FilterT", "SinkT", "PipeT"), shownNames(legend));
    }

    /**
     * Collects the label text of each description child in child order, skipping other children
     * such as icons and column separators.
     */
    private List<String> shownNames(LegendEditPart legend)
    {
        List<String> names = new ArrayList<String>();
        for (Object child : legend.getChildren()) {
            if (child instanceof LegendItemDescriptionEditPart) {
                names.add(((LegendItemLabel) ((LegendItemDescriptionEditPart) child).getFigure()).getText());
            }
        }
        return names;
    }

    /**
     * A model object with no part in the diagram fails here with a NullPointerException.
     */
    private IFigure figureOf(Object model)
    {
        return ((GraphicalEditPart) m_diagram.getEditPart(model)).getFigure();
    }

    /**
     * Design > Generate Legend gives the shown system a new legend; edited, reordered and resized,
     * it is saved with the design and shown as left when the design is reopened.
     */
    @Test
    void aLegendGeneratedFromTheDesignMenuIsKeptThroughSaveAndReopen() throws Exception
    {
        // The design editor is active, so its action bars hold the Design menu.
        ValriLorMultiPageEditor editor = (ValriLorMultiPageEditor) m_page.getActiveEditor();
        IMenuManager design = editor.getEditorSite().getActionBars().getMenuManager()
                .findMenuUsingPath(ValriLorMultiPageEditorContributor.MENU_DESIGN);
        ((ActionContributionItem) design.find(GenerateLegendAction.class.getName())).getAction().run();
        processEvents();
        AcmeLegend legend = (AcmeLegend) m_system.getUserData("acme-legend");
        // The action stores a new legend in place of the one from setup.
        assertNotSame(m_legend, legend);
        LegendEditPart part = (LegendEditPart) m_diagram.getEditPart(legend);
        List<AcmeLegendItemDescription> components = part.getColumnDescriptions(AcmeLegend.COMPONENT_COLUMN);
        // The rename is set straight on the model, outside the command stack, and must still
        // survive the save.
        components.get(0).setDescription("Filters");
        ReorderLegendItemCommand reorder = new ReorderLegendItemCommand(legend, components.get(0).getItemIcon());
        reorder.setBefore(true);
        reorder.setDescription(components.get(1));
        SetLegendConstraintCommand resize = new SetLegendConstraintCommand();
        resize.setLegend(legend);
        // Location and size in one rectangle: x 30, y 300, width 400, height 120.
        resize.setLocation(new Rectangle(30, 300, 400, 120));
        // Picks the component column's separator among the legend's children.
        ColumnSeparatorEditPart separator = (ColumnSeparatorEditPart) part.getChildren().stream()
                .filter(c -> c instanceof ColumnSeparatorEditPart
                        && ((ColumnSeparator) ((EditPart) c).getModel()).getColumn() == AcmeLegend.COMPONENT_COLUMN)
                .findFirst().get();
        CommandStack stack = m_diagram.getGraphicalViewer().getEditDomain().getCommandStack();
        // Chained, the three commands go onto the stack as one command; the separator command gets
        // the value 100.
        stack.execute(reorder.chain(resize).chain(new SetSeparatorConstraintCommand(separator, part, 100)));
        processEvents();
        // The component width after the separator change, read from Filters, which is now the
        // column's second row.
        int width = components.get(0).getWidth();
        assertTrue(width > 0);

        editor.doSave(new NullProgressMonitor());
        m_page.closeEditor(editor, false);
        processEvents();
        // The closed editor's input still names the saved file, which is opened again.
        ValriLorMultiPageEditor reopened = openEditor(((IFileEditorInput) editor.getEditorInput()).getFile());
        AcmeLegend back = (AcmeLegend) reopened.getAcmeResource().getModel().getSystems().iterator().next()
                .getUserData("acme-legend");
        LegendEditPart backPart = (LegendEditPart) reopened.getAdapter(DiagramEditor.class).getEditPart(back);
        // The new order and the new name both come back from the file.
        assertEquals(List.of("SinkT", "Filters", "PipeT"), shownNames(backPart));
        assertEquals(new Rectangle(30, 300, 400, 120), backPart.getFigure().getBounds());
        // The resize is expected to be recorded as a user resize.
        assertTrue(back.userResized());
        // The reordered Filters row is second, get(1), and must keep its width.
        assertEquals(width, backPart.getColumnDescriptions(AcmeLegend.COMPONENT_COLUMN).get(1).getWidth());
    }

    @Test
    void draggingTheLegendMovesItAndItsHandleResizesItUndoably()
    {
        // Zooming in makes canvas and model distances differ, so the expected model changes below
        // are the drag distances divided by the zoom.
        m_diagram.getZoomManager().zoomIn();
        GraphicalEditPart legend = (GraphicalEditPart) m_diagram.getEditPart(m_legend);
        Rectangle box = legend.getFigure().getBounds().getCopy();
        Point at = box.getTopLeft();
        legend.getFigure().getParent().translateToAbsolute(at);
        // Grabs the box 5 pixels inside its corner and drags 60 by 45 canvas pixels; the expected
        // model move of 40 by 30 matches a zoom of 1.5.
        drag(m_diagram, at.getTranslated(5, 5), at.getTranslated(65, 50));
        assertEquals(box.getTranslated(40, 30), new Rectangle(m_legend.getLocation(), m_legend.getSize()));
        // The second drag starts exactly at the top-left corner, where the test expects the resize
        // handle: 45 by 30 canvas pixels up and left grow the box by 30 by 20 in the model.
        at = legend.getFigure().getBounds().getTopLeft();
        legend.getFigure().getParent().translateToAbsolute(at);
        drag(m_diagram, at, at.getTranslated(-45, -30));
        assertEquals(box.getSize().expand(30, 20), m_legend.getSize());
        // The edits made by drags must mark the diagram dirty.
        assertTrue(m_diagram.isDirty());
        CommandStack stack = m_diagram.getGraphicalViewer().getEditDomain().getCommandStack();
        // Two undos, resize then move, must bring back the bounds taken before either drag.
        stack.undo();
        stack.undo();
        assertEquals(box, new Rectangle(m_legend.getLocation(), m_legend.getSize()));
    }

    @Test
    void deletingTheLegendTakesItOffTheSystemAndUndoBringsItBack()
    {
        EditPart legend = m_diagram.getEditPart(m_legend);
        // The delete command is asked of the legend part with a delete request, as GEF's delete
        // action does.
        m_diagram.getGraphicalViewer().getEditDomain().getCommandStack()
                .execute(legend.getCommand(new GroupRequest(RequestConstants.REQ_DELETE)));
        processEvents();
        // Deleting must remove both the user data and the edit part.
        assertNull(m_system.getUserData("acme-legend"));
        assertNull(m_diagram.getEditPart(m_legend));

        m_diagram.getGraphicalViewer().getEditDomain().getCommandStack().undo();
        processEvents();
        // Undo must restore the same legend object, not a copy.
        assertSame(m_legend, m_system.getUserData("acme-legend"));
        assertNotNull(m_diagram.getEditPart(m_legend));
    }
}
