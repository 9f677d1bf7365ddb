/*
 * Holds a JSP tag's handler class name and its scripting-variable declarations, and resolves those
 * declarations against one concrete tag occurrence. Attributes are added through the inherited
 * TagDefinition support, which TldTagLibrary calls alongside addVariable while it reads a
 * descriptor or tag file. getVariables is recomputed on every call from the stored declarations
 * and the attributes of the tag passed in.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a JSP tag: a custom tag of a tag library (with its handler class) or a JSP
 * standard action (prefix "jsp", no handler class).
 */
public class JspTagDefinition extends TagDefinition {

    /**
     * @param name the local tag name
     * @param tagClassName the tag handler class, or null
     */
    public JspTagDefinition(String name, String tagClassName) {
        super(name);
        mTagClassName = tagClassName;
    }

    /**
     * @return the fully qualified name of the tag handler class, or null
     */
    public String getTagClassName() {
        return mTagClassName;
    }

    /**
     * Declares a scripting variable the tag introduces.
     * @param nameGiven the fixed variable name, or null
     * @param nameFromAttribute the attribute whose value names the variable, or null
     * @param className the variable's class, or null for java.lang.String
     */
    public void addVariable(String nameGiven, String nameFromAttribute, String className) {
        // Each declaration is stored as a three-element array in the order given name, attribute
        // name, class, and getVariables reads those positions. Defaulting a null class here means
        // every declaration always carries a type.
        mVariables.add(new String[] {nameGiven, nameFromAttribute,
                                     className == null ? "java.lang.String" : className});
    }

    /**
     * @see com.m7.wide.mldoc.TagDefinition#getVariables(com.m7.wide.mldoc.DocumentElement)
     */
    public List getVariables(DocumentElement tag) {
        List result = new ArrayList();
        for (int i = 0; i < mVariables.size(); i++) {
            String[] declaration = (String[]) mVariables.get(i);
            String name = declaration[0];
            // A given name wins; the attribute is consulted only without one. Example:
            // nameFromAttribute "var" on a tag written var="item" yields a variable named "item".
            if (name == null && declaration[1] != null) {
                AttributeValue value = tag.getAttributeValue(declaration[1]);
                name = value == null ? null : value.getString();
            }
            // A declaration whose name resolves to null or empty is dropped, so the result can be
            // shorter than mVariables and never holds null entries.
            if (name != null && name.length() > 0) {
                result.add(new Variable(name, new DataType(declaration[2])));
            }
        }
        return result;
    }

    /** The handler class. */
    private final String mTagClassName;
    /** The variable declarations: name given, name from attribute, class. */
    private final List mVariables = new ArrayList();
}
