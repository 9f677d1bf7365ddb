package com.m7.wide.mldoc;

/**
 * A library of tags that a document binds to a prefix.
 */
public interface TagLibrary {

    /**
     * @param name a local tag name
     * @return the tag's definition, or null when the library has no such tag
     */
    TagDefinition getTagDefinition(String name);
}
