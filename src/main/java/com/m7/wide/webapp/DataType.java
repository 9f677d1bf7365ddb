/*
 * Wraps the fully qualified class name of a declared variable type. The name is stored exactly as
 * given: nothing checks its form or loads the class, and getName and toString both return it
 * unchanged, so a type prints as its plain name.
 */
package com.m7.wide.webapp;

/**
 * The data type of a variable that a page of a web application declares, known by its fully
 * qualified class name, for example "java.lang.String" for a bean declared with
 * type="java.lang.String".
 */
public class DataType {

    /** The fully qualified class name of the type. */
    private final String mName;

    /**
     * Creates a data type.
     *
     * @param name the fully qualified class name of the type
     */
    public DataType(String name) {
        mName = name;
    }

    /**
     * Returns the fully qualified class name of the type.
     *
     * @return the class name, for example "com.acme.Cart"
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the class name, so a type prints as the name it stands for.
     *
     * @return the class name
     */
    public String toString() {
        return mName;
    }
}
