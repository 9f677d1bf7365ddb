package com.m7.wide.mldoc;

/**
 * An attribute a tag definition declares.
 */
public class TagAttribute {

    /**
     * @param name the attribute name
     */
    public TagAttribute(String name) {
        mName = name;
    }

    /**
     * @return the attribute name
     */
    public String getName() {
        return mName;
    }

    /** The name. */
    private final String mName;
}
