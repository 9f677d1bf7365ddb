/*
 * Holds the tag library a document binds to a prefix; the library is set once at construction and
 * only read back afterwards.
 */
package com.m7.wide.mldoc;

/**
 * The binding of a tag prefix to a tag library in a document.
 */
public class TagLibBinding {

    /**
     * @param tagLibrary the library
     */
    public TagLibBinding(TagLibrary tagLibrary) {
        mTagLibrary = tagLibrary;
    }

    /**
     * @return the library bound to the prefix
     */
    public TagLibrary getTagLibrary() {
        return mTagLibrary;
    }

    /** The library. */
    private final TagLibrary mTagLibrary;
}
