package org.valrilor.basicmodel.command;

import org.valrilor.acme.core.exception.AcmeException;
import org.valrilor.acme.model.IAcmeCommandFactory;
import org.valrilor.acme.model.command.IAcmeCommand;

/**
 * Base of the commands of an {@link AcmeCommandFactory}: {@link #execute()} once, then
 * {@link #undo()} and {@link #redo()} in turn. Redo carries out the change again with the same
 * objects, so that a redone creation brings back the very element undo took away.
 *
 * @param <T> what the command returns, e.g. the created element
 */
public abstract class AcmeModelCommand<T> implements IAcmeCommand<T> {

    /**
     * NEW goes to DONE by execute; DONE and UNDONE then alternate by undo and redo. Nothing goes
     * back to NEW.
     */
    private enum State { NEW, DONE, UNDONE }

    private final AcmeCommandFactory m_factory;
    private final String m_label;
    private State m_state = State.NEW;
    private T m_result;

    protected AcmeModelCommand(AcmeCommandFactory factory, String label) {
        m_factory = factory;
        m_label = label;
    }

    /**
     * Carries out the change, the first time or again after an undo.
     * @return the result of the change
     */
    protected abstract T perform() throws AcmeException;

    /**
     * Reverts the change carried out by {@link #perform()}.
     */
    protected abstract void revert() throws AcmeException;

    @Override
    public T execute() throws AcmeException {
        check(canExecute(), "executed");
        // The state changes only after perform returns, so a perform that throws leaves the
        // command where it was and it can be tried again.
        m_result = perform();
        m_state = State.DONE;
        return m_result;
    }

    @Override
    public T undo() throws AcmeException {
        check(canUndo(), "undone");
        revert();
        m_state = State.UNDONE;
        // Undo returns the result of the last perform.
        return m_result;
    }

    @Override
    public T redo() throws AcmeException {
        check(canRedo(), "redone");
        // Redo calls perform again, so a subclass has to keep whatever it made the first time to
        // bring back the same objects.
        m_result = perform();
        m_state = State.DONE;
        return m_result;
    }

    private void check(boolean allowed, String what) {
        if (!allowed) {
            // An unchecked exception, apart from the AcmeException a change itself may throw.
            throw new IllegalStateException(m_label + " cannot be " + what + " now");
        }
    }

    @Override
    public boolean canExecute() {
        return m_state == State.NEW;
    }

    @Override
    public boolean canUndo() {
        return m_state == State.DONE;
    }

    @Override
    public boolean canRedo() {
        return m_state == State.UNDONE;
    }

    @Override
    public String getLabel() {
        return m_label;
    }

    @Override
    public IAcmeCommandFactory getCommandFactory() {
        return m_factory;
    }

    /**
     * Returns the factory that made the command, with the model it changes.
     */
    protected AcmeCommandFactory getFactory() {
        return m_factory;
    }
}
