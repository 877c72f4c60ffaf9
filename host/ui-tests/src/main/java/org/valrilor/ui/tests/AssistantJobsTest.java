package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmeSystem;
import org.valrilor.ui.editor.ValriLorMultiPageEditor;
import org.valrilor.ui.editor.diagram.DiagramEditor;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Handle;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.editparts.LayerManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The diagram assistant: selecting a component shows a button per type of its family that it may
 * take; clicking one assigns the type (undoable). Assistance turned off in the assistants'
 * preferences shows nothing.
 */
class AssistantJobsTest
{
    private static final String PIPE = String.join("\n",
            "Family PipeFam = {",
            "    Component Type FilterT = { };",
            "};",
            "System pipeline : PipeFam = new PipeFam extended with {",
            "    Component grep = { Port input; };",
            "};");

    private static final String ASSISTANTS = "org.valrilor.ui.editor.diagram.assistants";

    private IWorkbenchPage m_page;

    private DiagramEditor m_diagram;

    private IAcmeComponent m_grep;

    @BeforeEach
    void openDesign() throws Exception
    {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("valrilor-assistant-test");
        if (project.exists()) {
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        IFile file = project.getFile("pipe.acme");
        file.create(new ByteArrayInputStream(PIPE.getBytes(StandardCharsets.UTF_8)), true, null);
        m_page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        ValriLorMultiPageEditor editor = (ValriLorMultiPageEditor) IDE.openEditor(m_page, file, true);
        processEvents();
        m_diagram = editor.getAdapter(DiagramEditor.class);
        IAcmeSystem system = editor.getAcmeResource().getModel().getSystems().iterator().next();
        m_grep = system.getComponent("grep");
    }

    @AfterEach
    void closeEditors()
    {
        InstanceScope.INSTANCE.getNode(ASSISTANTS).remove("EnableAssistance");
        m_page.closeAllEditors(false);
        processEvents();
    }

    private static void processEvents()
    {
        Display display = Display.getCurrent();
        while (display.readAndDispatch()) {
            // run what is queued
        }
    }

    @Test
    void selectingAComponentShowsItsAssistantWhoseButtonAssignsTheTypeAndUndoRemovesIt()
    {
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(m_grep));
        processEvents();
        IFigure button = findButton("Assign type FilterT");
        assertNotNull(button);

        Point centre = button.getBounds().getCenter();
        button.translateToAbsolute(centre);
        clickAt(centre);
        processEvents();
        assertTrue(m_grep.declaresType("FilterT"));

        IAction undo = m_diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId());
        undo.run();
        processEvents();
        assertFalse(m_grep.declaresType("FilterT"));

        m_diagram.getGraphicalViewer().deselectAll();
        processEvents();
        assertNull(findButton("Assign type FilterT"));
    }

    @Test
    void assistanceTurnedOffInThePreferencesShowsNoAssistant()
    {
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(ASSISTANTS);
        preferences.putBoolean("EnableAssistance", false);
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(m_grep));
        processEvents();
        assertNull(findButton("Assign type FilterT"));
    }

    /**
     * The handle in the diagram's handle layer whose tooltip is tip, or null.
     */
    private IFigure findButton(String tip)
    {
        IFigure layer = LayerManager.Helper.find((GraphicalEditPart) m_diagram.getEditPart(m_grep))
                .getLayer(LayerConstants.HANDLE_LAYER);
        return findButton(layer, tip);
    }

    private static IFigure findButton(IFigure figure, String tip)
    {
        if (figure instanceof Handle && figure.getToolTip() instanceof Label
                && tip.equals(((Label) figure.getToolTip()).getText())) {
            return figure;
        }
        for (Object child : figure.getChildren()) {
            IFigure found = findButton((IFigure) child, tip);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Moves the mouse to the given point of the viewer's canvas and clicks the left button there.
     */
    private void clickAt(Point at)
    {
        Event event = new Event();
        event.widget = m_diagram.getGraphicalViewer().getControl();
        event.display = Display.getCurrent();
        event.button = 1;
        event.x = at.x;
        event.y = at.y;
        MouseEvent click = new MouseEvent(event);
        m_diagram.getEditDomain().mouseMove(click, m_diagram.getGraphicalViewer());
        m_diagram.getEditDomain().mouseDown(click, m_diagram.getGraphicalViewer());
        m_diagram.getEditDomain().mouseUp(click, m_diagram.getGraphicalViewer());
    }
}
