/*
 * A drag tracker locked onto one host edit part that either creates a new element or assigns a
 * type to the host, depending on its mode. createTargetRequest builds the request for that mode,
 * and getCommand asks the host for a command and returns it only when it can execute. Target
 * feedback is suppressed.
 */
package org.valrilor.ui.editor.diagram.assistants.tool;

import org.valrilor.acme.element.IAcmeElementType;
import org.valrilor.ui.editor.diagram.assistants.policy.ElementAssistantModeT;
import org.valrilor.ui.editor.diagram.assistants.request.AssignTypeRequest;
import org.valrilor.ui.editor.diagram.palette.AcmeElementCreationTool;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateRequest;

public class AssistantTool extends AbstractAssistantTool implements DragTracker {

    /**
     * The first constructor never changes this, so a tool built from a CreateRequest always
     * creates.
     */
    private ElementAssistantModeT m_mode = ElementAssistantModeT.CREATE;

    public AssistantTool(EditPart host, CreateRequest req) {
        super(host, req);
        lockTargetEditPart(host);
    }

    public AssistantTool(EditPart host, IAcmeElementType type,
            ElementAssistantModeT mode) {
        super(host, type);
        m_mode = mode;
        lockTargetEditPart(host);
    }

    @Override
    protected Request createTargetRequest() {
        if (m_mode == ElementAssistantModeT.CREATE) {
            // Used to create new elements.
            if (getCreateRequest() != null) {
                // A request supplied to the constructor takes precedence over one built from the
                // element type.
                return getCreateRequest();
            }
            return AcmeElementCreationTool.getCreateAcmeElementRequest(getElementType());
        } else {
            // Used to add types to existing elements.
            Request r = new AssignTypeRequest(getElementType());
            return r;
        }
    }

    @Override
    protected Command getCommand() {
        Request request = getTargetRequest();
        // Creation requests are placed at the current mouse location; assign-type requests carry
        // no location.
        if (request instanceof CreateRequest) {
            Point thePoint = getCurrentInput().getMouseLocation();
            ((CreateRequest) request).setLocation(thePoint);
        }
        Command cmd = getHost().getCommand(request);
        // A null or non-executable command both yield null.
        if ((cmd != null) && cmd.canExecute()) {
            return cmd;
        }
        return null;
    }

    // Do nothing.  This implementation avoids showing feedback.
    protected void showTargetFeedback() { }
    
}
