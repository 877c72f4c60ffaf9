package org.valrilor.acme.model.command;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.model.IAcmeCommandFactory;

/**
 * An undoable change of an Acme model. A command is executed once, then may be undone and redone
 * in turn.
 *
 * @param <T> what {@link #execute()} returns, e.g. the created element
 */
public interface IAcmeCommand<T> {

    /**
     * Carries out the change.
     * @return the result of the change, e.g. the created element
     * @throws AcmeException if the change is refused, e.g. for an illegal name
     */
    T execute() throws AcmeException;

    /**
     * Reverts the change carried out by {@link #execute()} or {@link #redo()}.
     */
    T undo() throws AcmeException;

    /**
     * Carries out again a change reverted by {@link #undo()}.
     */
    T redo() throws AcmeException;

    /**
     * Whether {@link #execute()} may be called now.
     */
    boolean canExecute();

    /**
     * Whether {@link #undo()} may be called now.
     */
    boolean canUndo();

    /**
     * Whether {@link #redo()} may be called now.
     */
    boolean canRedo();

    /**
     * Returns a description of the change for people, e.g. for an undo menu.
     */
    String getLabel();

    /**
     * Returns the factory that made the command.
     */
    IAcmeCommandFactory getCommandFactory();
}
