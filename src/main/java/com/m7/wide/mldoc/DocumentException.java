package com.m7.wide.mldoc;

/**
 * Thrown when a document cannot be read or parsed.
 */
public class DocumentException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     * @param cause the underlying failure
     */
    public DocumentException(String message, Throwable cause) {
        super(message, cause);
    }
}
