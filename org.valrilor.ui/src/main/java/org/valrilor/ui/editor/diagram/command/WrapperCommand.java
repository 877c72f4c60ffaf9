package org.valrilor.ui.editor.diagram.command;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.Debug;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * A GEF command that runs an Acme model command, so that model changes go through the diagram's
 * command stack and can be undone there. A failure of the Acme command is kept, for
 * {@link #checkError()}, and thrown on as an IllegalStateException, so that a command stack does
 * not take the failed command for undo.
 */
public class WrapperCommand extends Command
{
    private final IAcmeCommand<?> m_command;

    private Object m_result;

    private Exception m_error;

    public WrapperCommand(IAcmeCommand<?> command)
    {
        this(command, command.getLabel());
    }

    public WrapperCommand(IAcmeCommand<?> command, String label)
    {
        super(label);
        m_command = command;
    }

    @Override
    public boolean canExecute()
    {
        return m_command.canExecute();
    }

    @Override
    public void execute()
    {
        // Cleared first so that a successful re-execute is not kept from undo by an earlier
        // failure.
        m_error = null;
        try {
            m_result = m_command.execute();
        } catch (AcmeException | RuntimeException e) {
            m_error = e;
            Debug.errorln(e);
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean canUndo()
    {
        // m_error stays set until the next execute, so one failed run, undo or redo blocks undo
        // from then on.
        return m_error == null && m_command.canUndo();
    }

    @Override
    public void undo()
    {
        try {
            m_command.undo();
        } catch (AcmeException e) {
            // Unlike execute, a failed undo or redo does not throw. The error is kept and shown to
            // the user instead.
            m_error = e;
            reportException(e);
        }
    }

    @Override
    public void redo()
    {
        try {
            m_result = m_command.redo();
        } catch (AcmeException e) {
            m_error = e;
            reportException(e);
        }
    }

    /**
     * Returns what the Acme command returned when it was last executed or redone.
     */
    public Object getResult()
    {
        return m_result;
    }

    /**
     * Throws the failure of the last run of the Acme command, if it failed.
     */
    public void checkError() throws Exception
    {
        if (m_error != null) {
            throw m_error;
        }
    }

    /**
     * Tells the user that the command failed.
     */
    public void reportException(Exception e)
    {
        // A null label falls back to "Error", and a null message shows as the text "null".
        MessageDialog.openError(Display.getDefault().getActiveShell(), getLabel() == null ? "Error" : getLabel(),
                String.valueOf(e.getMessage()));
    }
}
