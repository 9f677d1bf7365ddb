package com.m7.wide.mldoc;

/**
 * The binding of a tag prefix to a tag library in a document.
 */
public class TagLibBinding {

    /**
     * @param prefix the prefix
     * @param tagLibrary the library
     */
    public TagLibBinding(String prefix, TagLibrary tagLibrary) {
        mPrefix = prefix;
        mTagLibrary = tagLibrary;
    }

    /**
     * @return the prefix
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @return the library bound to the prefix
     */
    public TagLibrary getTagLibrary() {
        return mTagLibrary;
    }

    /** The prefix. */
    private final String mPrefix;
    /** The library. */
    private final TagLibrary mTagLibrary;
}
