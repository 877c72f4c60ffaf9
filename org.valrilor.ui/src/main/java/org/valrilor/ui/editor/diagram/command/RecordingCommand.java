package org.valrilor.ui.editor.diagram.command;

import java.util.ArrayList;
import java.util.List;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.model.command.IAcmeCommand;
import org.valrilor.ui.Debug;
import org.eclipse.gef.commands.Command;

/**
 * A GEF command that runs model commands one by one while it executes and keeps them: undo
 * reverts them in reverse order, redo runs them again in order.
 */
public abstract class RecordingCommand extends Command
{
    /**
     * Model commands in the order they ran.
     */
    protected final List<IAcmeCommand<?>> m_commands = new ArrayList<IAcmeCommand<?>>();

    protected RecordingCommand(String label)
    {
        super(label);
    }

    @Override
    public boolean canUndo()
    {
        // Nothing is recorded until a model command has run, so the command is not undoable before
        // that.
        return !m_commands.isEmpty();
    }

    @Override
    public void undo()
    {
        // Reverse order, so later changes are reverted before those they build on. A failing undo
        // is logged, and the rest still run.
        for (int i = m_commands.size() - 1; i >= 0; i--) {
            try {
                m_commands.get(i).undo();
            } catch (AcmeException e) {
                Debug.errorln(e);
            }
        }
    }

    @Override
    public void redo()
    {
        for (IAcmeCommand<?> command : m_commands) {
            try {
                command.redo();
            } catch (AcmeException e) {
                Debug.errorln(e);
            }
        }
    }

    /**
     * Executes the command and keeps it for undo and redo.
     */
    protected <T> T run(IAcmeCommand<? extends T> command) throws AcmeException
    {
        T result = command.execute();
        // Recorded only after execute returns, so a command that throws is never undone or redone.
        m_commands.add(command);
        return result;
    }
}
