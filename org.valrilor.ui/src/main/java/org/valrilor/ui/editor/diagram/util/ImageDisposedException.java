package org.valrilor.ui.editor.diagram.util;

/**
 * Exception type where an image has been disposed.
 * 
 * @see ManagedImage
 * 
 */
public class ImageDisposedException extends Exception {
    /**
     * default constructor
     */
    public ImageDisposedException() {
    }

    /**
     * Constructs an ImageDisposedException
     * @param message a description of the exception
     * @param cause the underlying cause of the exception 
     */
    public ImageDisposedException(String message, Throwable cause) {
        // This is a checked exception, so methods that can raise it must declare it, and their
        // callers must catch or rethrow it.
        super(message, cause);
    }

    /**
     * Constructs a new ImageDisposedException
     * @param message a description of the exception
     */
    public ImageDisposedException(String message) {
        super(message);
    }

    /**
     * Constructs a new ImageDisposedException
     * @param cause the underlying cause of the exception
     */
    public ImageDisposedException(Throwable cause) {
        super(cause);
    }

}
