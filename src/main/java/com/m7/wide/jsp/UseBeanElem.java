/*
 * A jsp:useBean element that gets its variables from whatever tag definition is found for it.
 * getVariable asks that definition to resolve its variable declarations against this element and
 * picks one by position.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.Variable;

import java.util.List;

/**
 * A jsp:useBean action: it declares the bean named by its id attribute.
 */
public class UseBeanElem extends TagElem {

    /**
     * @param document the document
     * @param text the tag text
     */
    public UseBeanElem(Document document, String text) {
        super(document, START_TAG, "jsp", "useBean", text);
    }

    /**
     * @param index the index of the variable; the bean is variable 0
     * @return the variable (named by id, typed by type, class or else java.lang.Object), or null
     *         when the tag has no such variable
     */
    public Variable getVariable(int index) {
        TagDefinition definition = getTagDefinition();
        // Without a known definition there are no variables to resolve.
        if (definition == null) {
            return null;
        }
        List variables = definition.getVariables(this);
        // An index at or past the number of resolved variables yields null rather than an
        // exception.
        return index < variables.size() ? (Variable) variables.get(index) : null;
    }
}
