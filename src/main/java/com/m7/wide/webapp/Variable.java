/*
 * Pairs a variable name with its declared DataType as an unchanging value, both stored as given. A
 * null type is allowed and marks a declaration without a type, so callers of getType must check
 * for null before using it.
 */
package com.m7.wide.webapp;

/**
 * A scripting variable that a page of a web application declares (for example the id of a
 * jsp:useBean element), with its name and declared data type.
 */
public class Variable {

    /** The name the page uses for the variable. */
    private final String mName;

    /** The declared type of the variable, or null when the declaration gives none. */
    private final DataType mType;

    /**
     * Creates a variable.
     *
     * @param name the variable name
     * @param type the declared type, or null when unknown
     */
    public Variable(String name, DataType type) {
        mName = name;
        mType = type;
    }

    /**
     * Returns the variable name.
     *
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the declared type of the variable.
     *
     * @return the type, or null when the declaration gives none
     */
    public DataType getType() {
        return mType;
    }
}
