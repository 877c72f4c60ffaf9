package org.valrilor.acme.core.exception;

/**
 * A model delegate could not carry out or allow a change it was told of.
 */
public class AcmeDelegationException extends AcmeException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message; no cause can be attached.
     */
    public AcmeDelegationException(String message) {
        super(message);
    }
}
