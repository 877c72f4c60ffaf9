package org.valrilor.ui.editor.diagram.command;

import org.valrilor.acme.ModelHelper;
import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.element.IAcmeAttachment;
import org.valrilor.acme.element.IAcmePort;
import org.valrilor.acme.element.IAcmeRole;
import org.valrilor.acme.model.command.IAcmeAttachmentCommand;
import org.valrilor.ui.Debug;
import org.valrilor.ui.editor.diagram.part.RoleEditPart;
import org.valrilor.ui.editor.diagram.visinfo.VisInfoManager;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;

/**
 * Moves the end of a role: onto an available port, which attaches the role to that port, or to a
 * free place of the diagram. An attached role whose end leaves its port is detached from it.
 */
public class MoveRoleCommand extends Command
{
    /**
     * The edit part under the role's end; its model is taken as the port whenever the end is over
     * a port.
     */
    private final EditPart m_target;

    private final boolean m_inPort;

    private final boolean m_inAvailablePort;

    private Point m_location;

    private RoleEditPart m_rolePart;

    private Point m_oldLocation;

    private IAcmeAttachmentCommand m_attach;

    private IAcmeAttachmentCommand m_detach;

    /**
     * @param target the edit part under the role's end: a port, or the system
     * @param inPort whether the end is over a port
     * @param inAvailablePort whether that port can take another attachment
     */
    public MoveRoleCommand(EditPart target, boolean inPort, boolean inAvailablePort)
    {
        super("Move role");
        m_target = target;
        m_inPort = inPort;
        m_inAvailablePort = inAvailablePort;
    }

    public void setLocation(Point location)
    {
        m_location = location.getCopy();
    }

    public void setRoleEditPart(RoleEditPart rolePart)
    {
        m_rolePart = rolePart;
    }

    public EditPart getTargetEditPart()
    {
        return m_target;
    }

    private IAcmeRole getRole()
    {
        return (IAcmeRole) m_rolePart.getModel();
    }

    @Override
    public boolean canExecute()
    {
        if (m_rolePart == null || m_location == null) {
            return false;
        }
        // Off a port the move is always allowed. Over a port it is allowed only if that port can
        // take another attachment, or if it is the port the role is already attached to.
        return !m_inPort || m_inAvailablePort || staysAttached(ModelHelper.findAttachment(getRole()));
    }

    /**
     * Whether the end stays on the port of the attachment.
     */
    private boolean staysAttached(IAcmeAttachment attachment)
    {
        // Identity comparison: the attached port must be the very model object of the target.
        return attachment != null && m_inPort && attachment.getPort() == m_target.getModel();
    }

    @Override
    public void execute()
    {
        IAcmeRole role = getRole();
        // Read before anything changes, so that undo can put the end back.
        m_oldLocation = m_rolePart.getFigure().getEnd();
        IAcmeAttachment attachment = ModelHelper.findAttachment(role);
        // Staying on the same port keeps the attachment, so there is nothing to detach.
        if (attachment != null && !staysAttached(attachment)) {
            m_detach = role.getCommandFactory().attachmentDeleteCommand(attachment);
            try {
                m_detach.execute();
            } catch (AcmeException e) {
                Debug.errorln(e);
                // A failed model command is dropped so that undo and redo skip it; the new
                // location is still set.
                m_detach = null;
            }
        }
        if (m_inAvailablePort) {
            // The cast relies on the target's model being a port whenever it is an available port.
            m_attach = role.getCommandFactory().attachmentCreateCommand((IAcmePort) m_target.getModel(), role);
            try {
                m_attach.execute();
            } catch (AcmeException e) {
                Debug.errorln(e);
                m_attach = null;
            }
        }
        VisInfoManager.setLocation(role, m_location);
    }

    @Override
    public void undo()
    {
        // One try covers both steps, so an exception from undoing the attachment leaves the
        // detachment as it is. The location is restored either way.
        try {
            // Reverted in reverse order of execute: the new attachment goes first, then the old
            // one comes back.
            if (m_attach != null) {
                m_attach.undo();
            }
            if (m_detach != null) {
                m_detach.undo();
            }
        } catch (AcmeException e) {
            Debug.errorln(e);
        }
        VisInfoManager.setLocation(getRole(), m_oldLocation);
    }

    @Override
    public void redo()
    {
        try {
            if (m_detach != null) {
                m_detach.redo();
            }
            if (m_attach != null) {
                m_attach.redo();
            }
        } catch (AcmeException e) {
            Debug.errorln(e);
        }
        VisInfoManager.setLocation(getRole(), m_location);
    }
}
