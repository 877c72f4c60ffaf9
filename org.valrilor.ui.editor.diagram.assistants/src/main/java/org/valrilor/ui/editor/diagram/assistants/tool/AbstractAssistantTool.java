package org.valrilor.ui.editor.diagram.assistants.tool;

import org.valrilor.acme.element.IAcmeElementType;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;
import org.eclipse.gef.tools.TargetingTool;

/**
 * The tracker of an assistant button: a click with the left button executes the command that the
 * host edit part gives for the tool's request (see {@link #getCommand()}).
 */
public abstract class AbstractAssistantTool extends TargetingTool implements DragTracker {

    private final EditPart m_host;

    private final CreateRequest m_createRequest;

    private final IAcmeElementType m_elementType;

    /**
     * Tool for a ready request. The element type stays null, so getElementType returns null for
     * tools made this way.
     */
    protected AbstractAssistantTool(EditPart host, CreateRequest req) {
        m_host = host;
        m_createRequest = req;
        m_elementType = null;
    }

    /**
     * Tool for an element type. The create request stays null, so getCreateRequest returns null
     * for tools made this way.
     */
    protected AbstractAssistantTool(EditPart host, IAcmeElementType type) {
        m_host = host;
        m_createRequest = null;
        m_elementType = type;
    }

    protected EditPart getHost() {
        return m_host;
    }

    protected CreateRequest getCreateRequest() {
        return m_createRequest;
    }

    protected IAcmeElementType getElementType() {
        return m_elementType;
    }

    /**
     * Returns true when the host gives an executable command for this tool's request.
     */
    public boolean isCommandEnabled() {
        Command cmd = getCommand();
        return cmd != null && cmd.canExecute();
    }

    @Override
    protected String getCommandName() {
        return getTargetRequest().getType().toString();
    }

    /**
     * Only the left button (1) acts, and only when the command can execute. Every release is
     * reported as handled, whatever the button.
     */
    @Override
    protected boolean handleButtonUp(int button) {
        if (1 == button && isCommandEnabled()) {
            executeCommand(getCommand());
        }
        return true;
    }
}
