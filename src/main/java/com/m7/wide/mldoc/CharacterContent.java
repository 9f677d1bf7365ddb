/*
 * Wraps a document's text as an immutable value; Document.getText builds one from the element
 * tree, and toString returns the text unchanged.
 */
package com.m7.wide.mldoc;

/**
 * The character content of a document, as it would be written to its file.
 */
public class CharacterContent {

    /**
     * @param text the content
     */
    public CharacterContent(String text) {
        mText = text;
    }

    /**
     * @return the content as a string
     */
    public String toString() {
        return mText;
    }

    /** The content. */
    private final String mText;
}
