package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeConnector;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.ui.editor.diagram.palette.AcmeTypeToolEntry;
import org.valrilor.ui.editor.diagram.style.VisualizationManager;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.palette.PaletteContainer;
import org.eclipse.gef.palette.ToolEntry;
import org.eclipse.gef.ui.palette.PaletteViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The creation jobs of the diagram, run through the real editor in the IDE workbench: a palette
 * type tool clicked on the canvas, the Design menu's New Port on a selected component, the Connect
 * tool from a connector to a port, each undone through the diagram's command stack.
 */
class CreationJobsTest extends UITestSupport
{
    private static final String PIPE = String.join("\n",
            "Family PipeFam = {",
            "    Component Type FilterT = { Port input; Port output; };",
            "    Connector Type PipeT = { Roles { source; sink; } };",
            "};",
            "System pipeline : PipeFam = new PipeFam extended with {",
            "    Component grep = { Port input; Port output; };",
            "    Component sorter = { Port input; };",
            "    Connector pipe = { Roles { source; sink; } };",
            "    Attachments { grep.output to pipe.source; };",
            "};");

    @BeforeEach
    void openDesign() throws Exception
    {
        openDesign("valrilor-creation-test", PIPE);
    }

    @AfterEach
    void closeEditors()
    {
        m_page.closeAllEditors(false);
        processEvents();
    }

    @Test
    void clickingTheCanvasWithATypeToolCreatesAComponentOfThatTypeThereAndUndoRemovesIt()
    {
        useTool("FilterT");
        clickAt(m_diagram, new Point(420, 330));
        processEvents();

        assertEquals(3, m_system.getComponents().size());
        IAcmeComponent created = m_system.getComponent("Component1");
        assertTrue(created.declaresType("FilterT"), created.getName());
        assertEquals(2, created.getPorts().size());
        assertNotNull(m_diagram.getEditPart(created));
        created.getPorts().forEach(port -> assertNotNull(m_diagram.getEditPart(port), port.getName()));
        Point location = VisInfoManager.getLocation(created, true);
        assertTrue(Math.abs(location.x - 420) < 5 && Math.abs(location.y - 330) < 5, String.valueOf(location));

        undo();
        assertEquals(2, m_system.getComponents().size());
        assertNull(m_diagram.getEditPart(created));
    }

    @Test
    void aTypeToolShowsTheSmallImageOfItsTypesStyle()
    {
        PaletteViewer palette = m_diagram.getEditDomain().getPaletteViewer();
        AcmeTypeToolEntry entry = (AcmeTypeToolEntry) findToolEntry(palette.getPaletteRoot(), "FilterT");
        Image image = image(((GraphicalEditPart) palette.getEditPartRegistry().get(entry)).getFigure());
        assertNotNull(image);
        assertEquals(VisualizationManager.getVisualization(entry.getAcmeType()).getSmallImage(entry.getAcmeType())
                .getImage().getBounds(), image.getBounds());
    }

    /** The image the figure or one of its descendants shows, or null. */
    private static Image image(IFigure figure)
    {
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
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(grep));
        processEvents();
        IAction newPort = m_diagram.getActionRegistry().getAction("New Port");
        assertTrue(newPort.isEnabled());
        Display.getCurrent().asyncExec(() -> confirmDialog("New Port"));
        newPort.run();
        processEvents();

        assertEquals(3, grep.getPorts().size());
        IAcmePort port = grep.getPorts().stream().filter(p -> p.getName().startsWith("Port")).findFirst().get();
        assertNotNull(m_diagram.getEditPart(port));

        undo();
        assertEquals(2, grep.getPorts().size());
        assertNull(m_diagram.getEditPart(port));
        assertFalse(m_diagram.isDirty());
    }

    @Test
    void connectingAConnectorToAPortGivesItARoleAttachedThereAndUndoRemovesIt()
    {
        IAcmeConnector pipe = m_system.getConnector("pipe");
        IAcmePort input = m_system.getComponent("sorter").getPorts().iterator().next();
        VisInfoManager.setLocation(pipe, new Point(420, 330));
        processEvents();
        Point from = centre(pipe);
        Point to = centre(input);
        useTool("Connect");
        clickAt(m_diagram, from);
        clickAt(m_diagram, to);
        processEvents();

        IAcmeRole role = pipe.getRoles().stream()
                .filter(r -> m_system.getAttachments(r).stream().anyMatch(a -> a.getPort() == input)).findFirst().get();
        assertEquals(2, m_system.getAttachments().size());
        assertNotNull(m_diagram.getEditPart(role));

        undo();
        assertEquals(1, m_system.getAttachments().size());
        assertEquals(2, pipe.getRoles().size());
    }

    private void undo()
    {
        m_diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId()).run();
        processEvents();
    }

    /**
     * Presses OK in the open dialog with the given title, as the user does.
     */
    private static void confirmDialog(String title)
    {
        for (Shell shell : Display.getCurrent().getShells()) {
            if (title.equals(shell.getText()) && shell.getDefaultButton() != null) {
                shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
                return;
            }
        }
        Display.getCurrent().asyncExec(() -> confirmDialog(title));
    }

    private static ToolEntry findToolEntry(PaletteContainer container, String label)
    {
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
        Point centre = figure.getBounds().getCenter();
        figure.translateToAbsolute(centre);
        return centre;
    }

    /**
     * Makes the palette's tool of the given label the active tool, as choosing it does.
     */
    private void useTool(String label)
    {
        m_diagram.getEditDomain().setActiveTool(
                findToolEntry(m_diagram.getEditDomain().getPaletteViewer().getPaletteRoot(), label).createTool());
    }
}
