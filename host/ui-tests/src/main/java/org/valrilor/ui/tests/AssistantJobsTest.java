/*
 * Drives the diagram editor that openDesign opens on the PIPE design through viewer selection,
 * mouse clicks and drags on the canvas, and the Undo action from the action registry, checking the
 * model after each step. Each test selects an edit part and calls processEvents so the assistant
 * handles appear in the handle layer, then finds them by tooltip with findButton. The preference
 * keys the tests set live in the instance-scope node named by ASSISTANTS. They are removed after
 * each test so no setting carries into the next one.
 */
package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.IAcmePort;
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
import org.eclipse.ui.actions.ActionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The diagram assistant: selecting a component shows a button per type of its family that it may
 * take; clicking one assigns the type (undoable). Assistance turned off in the assistants'
 * preferences shows nothing. A limit setting offers the types it names. Dragging from the
 * connection handle of a selected port to another port connects them (undoable).
 */
class AssistantJobsTest extends UITestSupport
{
    /**
     * grep has no type and one port, so the assistant can offer FilterT for it; cat already has
     * FilterT and gives the drag test a second port to connect to.
     */
    private static final String PIPE = String.join("\n",
            "Family PipeFam = {",
            "    Component Type FilterT = { };",
            "};",
            "System pipeline : PipeFam = new PipeFam extended with {",
            "    Component grep = { Port input; };",
            "    Component cat : FilterT = new FilterT extended with { Port output; };",
            "};");

    private static final String ASSISTANTS = "org.valrilor.ui.editor.diagram.assistants";

    /**
     * Reset before each test from the freshly opened system; the button lookups search the layer
     * reached through this component's edit part.
     */
    private IAcmeComponent m_grep;

    @BeforeEach
    void openDesign() throws Exception
    {
        openDesign("valrilor-assistant-test", PIPE);
        m_grep = m_system.getComponent("grep");
    }

    @AfterEach
    void closeEditors()
    {
        // Removing the keys, rather than writing other values, lets the next test start from the
        // defaults.
        InstanceScope.INSTANCE.getNode(ASSISTANTS).remove("EnableAssistance");
        InstanceScope.INSTANCE.getNode(ASSISTANTS).remove("AssistanceLimit");
        // Passing false closes the editors without saving the changes the test made.
        m_page.closeAllEditors(false);
        processEvents();
    }

    @Test
    void selectingAComponentShowsItsAssistantWhoseButtonAssignsTheTypeAndUndoRemovesIt()
    {
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(m_grep));
        // The handles are added while the selection change is handled, so pending events are
        // processed before the lookup.
        processEvents();
        IFigure button = findButton("Assign type FilterT");
        assertNotNull(button);

        // The bounds are in the figure's own coordinates; translating the centre gives the canvas
        // point the click is sent to.
        Point centre = button.getBounds().getCenter();
        button.translateToAbsolute(centre);
        clickAt(m_diagram, centre);
        processEvents();
        assertTrue(m_grep.declaresType("FilterT"));

        // The registry's Undo action reverses the last command on the diagram's command stack,
        // here the type assignment.
        IAction undo = m_diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId());
        undo.run();
        processEvents();
        assertFalse(m_grep.declaresType("FilterT"));

        // With nothing selected the button is gone from the handle layer, so the handles follow
        // the selection.
        m_diagram.getGraphicalViewer().deselectAll();
        processEvents();
        assertNull(findButton("Assign type FilterT"));
    }

    @Test
    void assistanceTurnedOffInThePreferencesShowsNoAssistant()
    {
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(ASSISTANTS);
        // Written before the selection, so the setting is already in place when the handles would
        // be built.
        preferences.putBoolean("EnableAssistance", false);
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(m_grep));
        processEvents();
        assertNull(findButton("Assign type FilterT"));
    }

    @Test
    void eachLimitSettingOffersTheTypesItNames()
    {
        // Each value is set and checked, and then the part is deselected, so the next value's
        // selection builds its handles afresh.
        for (String limit : new String[] { "Assistance.TypeFromSameFamily", "Assistance.Existing" }) {
            InstanceScope.INSTANCE.getNode(ASSISTANTS).put("AssistanceLimit", limit);
            m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(m_grep));
            processEvents();
            assertNotNull(findButton("Assign type FilterT"), limit);
            m_diagram.getGraphicalViewer().deselectAll();
            processEvents();
        }
    }

    @Test
    void draggingFromThePortsConnectionHandleToAnotherPortConnectsThemAndUndoDisconnects()
    {
        // grep and cat each declare one port, so the first from each iterator is input and output.
        IAcmePort input = m_grep.getPorts().iterator().next();
        IAcmePort output = m_system.getComponent("cat").getPorts().iterator().next();
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(input));
        processEvents();
        // The port's connection handle is found in the same way as the type buttons, by its
        // Connect tooltip.
        IFigure handle = findButton("Connect");
        assertNotNull(handle);

        // Both ends are centres in canvas coordinates: the drag starts on the handle and ends on
        // the output port's figure.
        drag(m_diagram, centre(handle), centre(((GraphicalEditPart) m_diagram.getEditPart(output)).getFigure()));
        processEvents();
        assertTrue(ModelHelper.arePortsAttached(input, output));
        m_diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId()).run();
        processEvents();
        assertFalse(ModelHelper.arePortsAttached(input, output));
    }

    /** The centre of the figure, in the viewer's canvas. */
    private static Point centre(IFigure figure)
    {
        // getCenter gives a new point, so translating it in place leaves the figure's bounds
        // unchanged.
        Point centre = figure.getBounds().getCenter();
        figure.translateToAbsolute(centre);
        return centre;
    }

    /**
     * The handle in the diagram's handle layer whose tooltip is tip, or null.
     */
    private IFigure findButton(String tip)
    {
        // The handle layer is reached from grep's part; the same lookup also finds the selected
        // port's Connect handle.
        IFigure layer = LayerManager.Helper.find((GraphicalEditPart) m_diagram.getEditPart(m_grep))
                .getLayer(LayerConstants.HANDLE_LAYER);
        return findButton(layer, tip);
    }

    /**
     * Depth-first over the figure tree: a figure matches only if it is a Handle whose tooltip is a
     * Label with text equal to tip. The first match in child order wins, and null means nothing
     * below matched.
     */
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
}
