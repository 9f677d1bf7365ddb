/*
 * Holds the result of classifying one construct with Scanner.scanTag: the kind code, prefix, name,
 * the position-keyed attribute map and, for scripting only, the shared ScriptHandler of the script
 * kind. The constructor is package-private, so instances come only from this package. Its kind
 * codes differ from Scanner.scan's token types, where 3 means a start tag rather than a
 * declaration.
 */
package com.m7.wide.mldoc.parser;

import java.util.SortedMap;

/**
 * What {@link Scanner#scanTag} found at the start of a text: its kind, the tag's prefix and name,
 * the attributes with their positions, and for scripting the handler of the script kind.
 */
public class ScannerTagInfo {

    /** A start tag. */
    public static final int START_TAG = 0;
    /** An end tag. */
    public static final int END_TAG = 1;
    /** A comment. */
    public static final int COMMENT = 2;
    /** A declaration or processing instruction. */
    public static final int DECLARATION = 3;
    /** Scripting: a JSP script, directive or expression-language expression. */
    public static final int SCRIPTING = 7;
    /** Not markup. */
    public static final int NONE = -1;

    /**
     * Fields other than the kind may be null: end tags, comments, declarations and non-markup
     * carry no attributes, and only scripting carries a handler.
     */
    ScannerTagInfo(int tagType, String prefix, String name, SortedMap attributes,
                   ScriptHandler handler) {
        mTagType = tagType;
        mPrefix = prefix;
        mName = name;
        mAttributes = attributes;
        mHandler = handler;
    }

    /**
     * @return the kind: 0 start tag, 1 end tag, 2 comment, 3 declaration, 7 scripting, -1 none
     */
    public int getTagType() {
        return mTagType;
    }

    /**
     * @return the tag prefix, or null
     */
    public String getPrefix() {
        return mPrefix;
    }

    /**
     * @return the local tag name (the directive name for a JSP directive), or null
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the attributes of a tag or directive, ordered by position: each key is the name (or
     *         a whole construct written without '='), each value the quoted value or null
     */
    public SortedMap getPosAttributes() {
        // Returns the map stored at construction itself, not a copy, so changes to it show in this
        // object.
        return mAttributes;
    }

    /**
     * @return the handler of the script kind for scripting, otherwise null
     */
    public ScriptHandler getScriptHandler() {
        return mHandler;
    }

    /** The kind. */
    private final int mTagType;
    /** The prefix. */
    private final String mPrefix;
    /** The name. */
    private final String mName;
    /** The attributes. */
    private final SortedMap mAttributes;
    /** The script handler. */
    private final ScriptHandler mHandler;
}
