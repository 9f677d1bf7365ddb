/*
 * A tag definition for a tag file: it has no handler class and records where the tag file lives,
 * and it is created by TldTagLibrary.
 */
package com.m7.wide.jsp;

/**
 * The definition of a tag implemented by a tag file (.tag or .tagx); it has no handler class.
 */
public class TagFileDefinition extends JspTagDefinition {

    /**
     * @param name the local tag name
     * @param tagFilePath the web application path of the tag file, without leading '/'
     */
    public TagFileDefinition(String name, String tagFilePath) {
        // A null handler class, because the tag file itself supplies the implementation.
        super(name, null);
        mTagFilePath = tagFilePath;
    }

    /**
     * @return the web application path of the tag file, without leading '/', for example
     *         "WEB-INF/tags/box.tag"
     */
    public String getTagFilePath() {
        return mTagFilePath;
    }

    /** The tag file path. */
    private final String mTagFilePath;
}
