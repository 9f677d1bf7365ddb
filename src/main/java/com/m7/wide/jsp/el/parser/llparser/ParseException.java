/*
 * Checked exception carrying only a message that tells why an expression-language text could not
 * be parsed.
 */
package com.m7.wide.jsp.el.parser.llparser;

/**
 * Thrown when an expression-language text cannot be parsed.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public ParseException(String message) {
        super(message);
    }
}
