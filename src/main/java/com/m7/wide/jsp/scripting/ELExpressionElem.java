/*
 * Models one EL expression as a document element whose type is always EL_EXPRESSION, the same type
 * Document.createScriptElement gives script text that does not start with "<%".
 */
package com.m7.wide.jsp.scripting;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;

/**
 * An expression-language expression of a JSP page ("${...}" or "#{...}"), in template text or as
 * an attribute value.
 */
public class ELExpressionElem extends DocumentElement {

    /**
     * @param document the document
     * @param text the expression text
     */
    public ELExpressionElem(Document document, String text) {
        super(document, EL_EXPRESSION, text);
    }
}
