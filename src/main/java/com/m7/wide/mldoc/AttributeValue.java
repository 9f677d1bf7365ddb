/*
 * Holds an attribute value's text and, for values written as expressions, the element parsed from
 * it. The text is fixed at construction; the element is attached afterwards by code in this
 * package.
 */
package com.m7.wide.mldoc;

/**
 * The value of a tag attribute, without its quotes. A value written as an expression
 * ("${...}" or "&lt;%= ... %&gt;") in a JSP page also has the element parsed from it.
 */
public class AttributeValue {

    /**
     * @param value the attribute value, without quotes
     */
    public AttributeValue(String value) {
        mString = value;
    }

    /**
     * @return the value as written, without quotes
     */
    public String getString() {
        return mString;
    }

    /**
     * @return the element parsed from an expression value, placed at the value's model offset;
     *         null for a plain value
     */
    public DocumentElement getDocElement() {
        return mDocElement;
    }

    /** Sets the element parsed from the value. */
    void setDocElement(DocumentElement element) {
        // Package-private, so only classes of this package can attach the element; until one does,
        // getDocElement returns null.
        mDocElement = element;
    }

    /** The value text. */
    private final String mString;
    /** The element parsed from the value, or null. */
    private DocumentElement mDocElement;
}
