package org.valrilor.ui.editor.diagram.assistants.policy;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.CommandHelper;
import org.valrilor.acme.element.IAcmeElementInstance;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.acme.model.util.AcmeCompoundCommand;
import org.valrilor.ui.editor.diagram.assistants.AssistantPlugin;
import org.valrilor.ui.editor.diagram.assistants.prefs.DiagramAssistantPreferences;
import org.valrilor.ui.editor.diagram.assistants.request.AssignTypeRequest;
import org.valrilor.ui.editor.diagram.command.WrapperCommand;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartListener;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.GraphicalEditPolicy;
import org.eclipse.swt.widgets.Display;

/**
 * Shows an assistant next to the host figure while the mouse hovers over the host, and while the
 * host is the primary selection. A hover assistant hides after a delay unless the mouse is over it.
 * The policy also gives the command of an {@link AssignTypeRequest}: the host element declares and
 * instantiates the requested type (undoable).
 */
public abstract class AssistantEditPolicy extends GraphicalEditPolicy implements MouseMotionListener {

    /**
     * The last mouse location over the host or the assistant, null before the mouse came.
     */
    private Point m_mouseLocation;

    /**
     * True while the mouse is over the assistant.
     */
    private boolean m_mouseOverAssistant;

    private final EditPartListener m_selectionListener = new EditPartListener.Stub() {
        @Override
        public void selectedStateChanged(EditPart part) {
            // Only a primary selection shows the assistant, with no mouse point; a non-primary
            // selection neither shows nor hides it.
            if (EditPart.SELECTED_PRIMARY == part.getSelected()) {
                if (shouldShowAssistant())
                    showAssistant(null);
            }
            else if (EditPart.SELECTED_NONE == part.getSelected())
                hideAssistant();
        }
    };

    /**
     * Hides the assistant when its delay ran out, or waits again while it should stay.
     */
    private final Runnable m_hideTask = new Runnable() {
        @Override
        public void run() {
            // The task can run after the host deactivated or the assistant was hidden some other
            // way; it then does nothing.
            if (!getHost().isActive() || !isAssistantShowing())
                return;
            // While the assistant must stay, the check repeats every 2000 ms.
            if (shouldAvoidHidingAssistant())
                hideAssistantAfterDelay(2000);
            else
                hideAssistant();
        }
    };

    protected abstract void showAssistant(Point referencePoint);

    protected abstract void hideAssistant();

    protected abstract boolean isAssistantShowing();

    /**
     * Returns true when source is the assistant figure or one of its parts.
     */
    protected abstract boolean isAssistant(Object source);

    @Override
    public void activate() {
        super.activate();
        getHostFigure().addMouseMotionListener(this);
        getHost().addEditPartListener(m_selectionListener);
    }

    @Override
    public void deactivate() {
        getHost().removeEditPartListener(m_selectionListener);
        // Listeners are removed before hiding, so no further event reaches this policy after
        // deactivation.
        getHostFigure().removeMouseMotionListener(this);
        hideAssistant();
        super.deactivate();
    }

    /**
     * Returns true when assistance is enabled in the preferences and the host is active.
     */
    protected boolean shouldShowAssistant() {
        // Activity is checked first, so the preferences are read only for an active host.
        return getHost().isActive() && AssistantPlugin.getDefault().getPluginPreferences()
                .getBoolean(DiagramAssistantPreferences.ENABLE_ASSISTANCE);
    }

    /**
     * Returns true while the assistant must stay: the mouse is over it or the host is selected.
     */
    protected boolean shouldAvoidHidingAssistant() {
        // Any selection, primary or not, counts here.
        return m_mouseOverAssistant || EditPart.SELECTED_NONE != getHost().getSelected();
    }

    /**
     * Hides the assistant after delay milliseconds, unless it should stay then.
     */
    protected void hideAssistantAfterDelay(int delay) {
        // Must run on the UI thread, since Display.getCurrent() belongs to the calling thread.
        Display.getCurrent().timerExec(delay, m_hideTask);
    }

    protected Point getMouseLocation() {
        return m_mouseLocation;
    }

    @Override
    public Command getCommand(Request request) {
        // Only an AssignTypeRequest on an Acme element instance gets a command; null means this
        // policy adds nothing.
        if (!(request instanceof AssignTypeRequest) || !(getHost().getModel() instanceof IAcmeElementInstance))
            return null;
        IAcmeElementInstance<?, ?> element = (IAcmeElementInstance<?, ?>) getHost().getModel();
        AssignTypeRequest assign = (AssignTypeRequest) request;
        List<IAcmeCommand<?>> commands = new ArrayList<IAcmeCommand<?>>();
        // The type is declared before it is instantiated; both go into one compound command,
        // wrapped as a single command named after the type.
        commands.add(CommandHelper.generateAddDeclaredTypeCommand(element, assign.getElementType()));
        commands.add(CommandHelper.generateAddInstantiatedTypeCommand(element, assign.getElementType()));
        return new WrapperCommand(new AcmeCompoundCommand(commands), "Assign type " + assign.getElementType().getName());
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        // Events from the host figure arrive here too; only the assistant's own enter and exit
        // change the flag.
        if (isAssistant(me.getSource()))
            m_mouseOverAssistant = true;
    }

    @Override
    public void mouseExited(MouseEvent me) {
        if (isAssistant(me.getSource()))
            m_mouseOverAssistant = false;
    }

    @Override
    public void mouseHover(MouseEvent me) {
        // Recorded for every hover, but the assistant is shown only for hovers over the host, at
        // the hover point.
        m_mouseLocation = me.getLocation();
        if (!isAssistant(me.getSource()) && shouldShowAssistant())
            showAssistant(m_mouseLocation);
    }

    @Override
    public void mouseMoved(MouseEvent me) {
        m_mouseLocation = me.getLocation();
    }

    @Override
    public void mouseDragged(MouseEvent me) {
    }
}
