package org.valrilor.acme.core.exception;

/**
 * A model operation failed; thrown by command execution, undo and redo.
 */
public class AcmeException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * There is only a message constructor; a cause cannot be chained.
     */
    public AcmeException(String message) {
        super(message);
    }
}
