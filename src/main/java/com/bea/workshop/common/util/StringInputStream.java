/*
 * Wraps a string as an in-memory input stream by encoding it to bytes once, at construction.
 */
package com.bea.workshop.common.util;

import java.io.ByteArrayInputStream;

/**
 * An input stream over the bytes of a string, e.g. the new content of a workspace file.
 */
public class StringInputStream extends ByteArrayInputStream
{
    /**
     * Creates a stream of a string's bytes in the platform's default encoding (the default
     * encoding of workspace files).
     *
     * @param text the string
     */
    public StringInputStream(String text)
    {
        // A null text throws NullPointerException. Reads return these bytes, not the string.
        super(text.getBytes());
    }
}
