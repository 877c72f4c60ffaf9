package org.valrilor.acme.core.exception;

/**
 * A visit over model elements was stopped by the visitor.
 */
public class AcmeVisitorException extends AcmeException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message. getElementSet rethrows it as IllegalStateException.
     */
    public AcmeVisitorException(String message) {
        super(message);
    }
}
