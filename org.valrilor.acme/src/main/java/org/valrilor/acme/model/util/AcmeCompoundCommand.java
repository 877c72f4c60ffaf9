package org.valrilor.acme.model.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.command.IAcmeCommand;

/**
 * Several commands run as one: executed and redone in order, undone in reverse order. If one of
 * them fails while executing, those already executed are undone and the failure is passed on.
 * The result is the list of the commands' results.
 */
public class AcmeCompoundCommand implements IAcmeCommand<Object> {

    private final List<IAcmeCommand<?>> m_commands;

    /**
     * @param commands the commands in execution order; the list is copied
     */
    public AcmeCompoundCommand(List<IAcmeCommand<?>> commands) {
        // Copied so that later changes to the caller's list do not change what is executed or
        // undone.
        m_commands = new ArrayList<IAcmeCommand<?>>(commands);
    }

    @Override
    public Object execute() throws AcmeException {
        List<Object> results = new ArrayList<Object>();
        for (IAcmeCommand<?> command : m_commands) {
            try {
                results.add(command.execute());
            } catch (AcmeException | RuntimeException e) {
                // Only the first results.size() commands succeeded, so exactly those are undone,
                // last first, and the failing one is not. With three commands where the third
                // fails, commands 1 then 0 are undone.
                for (int i = results.size() - 1; i >= 0; i--) {
                    m_commands.get(i).undo();
                }
                throw e;
            }
        }
        return results;
    }

    @Override
    public Object undo() throws AcmeException {
        List<Object> results = new ArrayList<Object>();
        for (int i = m_commands.size() - 1; i >= 0; i--) {
            // Inserting at 0 keeps results in execution order although undo runs last to first.
            results.add(0, m_commands.get(i).undo());
        }
        return results;
    }

    @Override
    public Object redo() throws AcmeException {
        List<Object> results = new ArrayList<Object>();
        for (IAcmeCommand<?> command : m_commands) {
            results.add(command.redo());
        }
        return results;
    }

    @Override
    public boolean canExecute() {
        // allMatch is true on an empty list, so an empty compound can execute, undo and redo.
        return m_commands.stream().allMatch(IAcmeCommand::canExecute);
    }

    @Override
    public boolean canUndo() {
        return m_commands.stream().allMatch(IAcmeCommand::canUndo);
    }

    @Override
    public boolean canRedo() {
        return m_commands.stream().allMatch(IAcmeCommand::canRedo);
    }

    @Override
    public String getLabel() {
        // An empty compound gives an empty label.
        return m_commands.stream().map(IAcmeCommand::getLabel).collect(Collectors.joining(", "));
    }

    /**
     * Returns the factory of the first command, or null for an empty compound.
     */
    @Override
    public IAcmeCommandFactory getCommandFactory() {
        return m_commands.isEmpty() ? null : m_commands.get(0).getCommandFactory();
    }
}
