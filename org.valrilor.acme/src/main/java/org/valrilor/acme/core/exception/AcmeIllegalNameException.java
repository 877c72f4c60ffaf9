package org.valrilor.acme.core.exception;

/**
 * A name was refused: it is not a legal Acme name or is already taken in its scope.
 */
public class AcmeIllegalNameException extends AcmeException {

    private static final long serialVersionUID = 1L;

    /**
     * Takes only a message, which should say why the name failed.
     */
    public AcmeIllegalNameException(String message) {
        super(message);
    }
}
