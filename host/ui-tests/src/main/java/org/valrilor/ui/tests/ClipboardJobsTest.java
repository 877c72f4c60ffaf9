package org.valrilor.ui.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.valrilor.acme.element.IAcmeComponent;
import org.valrilor.acme.element.representation.IAcmeRepresentation;
import org.valrilor.ui.editor.diagram.action.NavigateUpAction;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The clipboard jobs of the diagram, run through the real editor in the IDE workbench: a component
 * resized and copied by Edit > Copy pasted as a new one with its ports on its box, and a cut component pasted
 * back with its representation, which stays out of the diagram and, opened, shows its system under its
 * name, each undone through the diagram's command stack.
 */
class ClipboardJobsTest extends UITestSupport
{
    /**
     * grep has two ports, a property and a representation whose inner system has one attachment
     * and one binding. The outer system has one attachment, the one checked after the undos.
     */
    private static final String PIPE = String.join("\n",
            "System pipeline = {",
            "    Component grep = { Port input; Port output; Property speed : int = 3;",
            "        Representation detail = {",
            "            System inner = { Component scan = { Port feed; }; Connector link = { Roles { src; dst; } };",
            "                Attachments { scan.feed to link.src; }; };",
            "            Bindings { input to scan.feed; };",
            "        };",
            "    };",
            "    Connector pipe = { Roles { source; sink; } };",
            "    Attachments { grep.output to pipe.source; };",
            "};");

    @BeforeEach
    void openDesign() throws Exception
    {
        openDesign("valrilor-clipboard-test", PIPE);
    }

    @AfterEach
    void closeEditors()
    {
        m_page.closeAllEditors(false);
        processEvents();
    }

    @Test
    void aCopiedComponentPastesAsANewComponentWithItsPortsAndUndoRemovesIt()
    {
        IAcmeComponent grep = m_system.getComponent("grep");
        select(grep);
        // The original is made taller by its bottom handle first.
        GraphicalEditPart part = (GraphicalEditPart) m_diagram.getEditPart(grep);
        // The copy matters: getBounds is the figure's own rectangle, and translating it in place
        // would move the figure.
        Rectangle bounds = part.getFigure().getBounds().getCopy();
        part.getFigure().translateToAbsolute(bounds);
        drag(m_diagram, bounds.getBottom(), bounds.getBottom().getTranslated(0, 30));
        run(ActionFactory.COPY.getId(), grep);
        run(ActionFactory.PASTE.getId(), m_system);

        // The pasted component is named grep1 because grep is taken.
        IAcmeComponent copy = m_system.getComponent("grep1");
        assertEquals(2, copy.getPorts().size());
        assertNotNull(copy.getProperty("speed"));
        assertNotNull(m_diagram.getEditPart(copy));
        copy.getPorts().forEach(port -> assertNotNull(m_diagram.getEditPart(port), port.getName()));
        // Each port sits on the border of the copy's box (stored by its centre).
        Rectangle box = VisInfoManager.getBounds(copy);
        // The stored box is centred, so it is shifted to its top-left. For example, a 100x60 box
        // centred at (200, 150) becomes x 150, y 120.
        box.translate(-box.width / 2, -box.height / 2);
        // The port must be inside the box grown by 1 and outside the box shrunk by 1, which allows
        // a one-pixel band on each side of the border. shrink changes its rectangle, hence the
        // copy.
        copy.getPorts().forEach(port -> assertTrue(
                box.getExpanded(1, 1).contains(VisInfoManager.getLocation(port, false))
                        && !box.getCopy().shrink(1, 1).contains(VisInfoManager.getLocation(port, false)),
                port.getName()));

        undo();
        assertNull(m_system.getComponent("grep1"));
        assertNull(m_diagram.getEditPart(copy));
        // After the undo, only the original grep is left.
        assertEquals(1, m_system.getComponents().size());
    }

    @Test
    void aCutComponentLeavesTheDiagramPastesBackUnderItsNameAndUndoRestoresTheOriginal()
    {
        IAcmeComponent grep = m_system.getComponent("grep");
        select(grep);
        run(ActionFactory.CUT.getId(), grep);
        assertNull(m_system.getComponent("grep"));
        assertNull(m_diagram.getEditPart(grep));

        run(ActionFactory.PASTE.getId(), m_system);
        IAcmeComponent pasted = m_system.getComponent("grep");
        assertEquals(2, pasted.getPorts().size());
        assertNotNull(m_diagram.getEditPart(pasted));
        IAcmeRepresentation detail = pasted.getRepresentation("detail");
        assertNotNull(detail.getSystem().getComponent("scan"));
        // Components of the inner system get no edit part in the outer diagram.
        assertNull(m_diagram.getEditPart(detail.getSystem().getComponent("scan")));
        assertEquals(1, detail.getSystem().getAttachments().size());
        assertEquals(1, detail.getBindings().size());
        // Opened (as by a double click), the pasted representation shows its system under its name; then back up.
        m_diagram.getEditPart(pasted).performRequest(new Request(RequestConstants.REQ_OPEN));
        processEvents();
        assertEquals("inner", m_diagram.getSystem().getName());
        // This returns to the pipeline system so that the edit parts checked after the undos are
        // those of the outer diagram.
        m_diagram.getActionRegistry().getAction(NavigateUpAction.ID).run();
        processEvents();

        // The first undo takes back the paste, the second the cut. assertSame shows that the
        // original object returns, not a copy.
        undo();
        undo();
        assertSame(grep, m_system.getComponent("grep"));
        assertNotNull(m_diagram.getEditPart(grep));
        assertEquals(1, m_system.getAttachments().size());
    }

    private void select(Object element)
    {
        m_diagram.getGraphicalViewer().select(m_diagram.getEditPart(element));
        processEvents();
    }

    /**
     * Runs the diagram's action of the given id on the element selected, as the Edit menu does.
     */
    private void run(String id, Object selected)
    {
        // Selecting first lets the action's enablement follow the selection. The assertion makes a
        // disabled action fail under its id instead of doing nothing.
        select(selected);
        IAction action = m_diagram.getActionRegistry().getAction(id);
        assertTrue(action.isEnabled(), id);
        action.run();
        processEvents();
    }

    private void undo()
    {
        m_diagram.getActionRegistry().getAction(ActionFactory.UNDO.getId()).run();
        processEvents();
    }
}
