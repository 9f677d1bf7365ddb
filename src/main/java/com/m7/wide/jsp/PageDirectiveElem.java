/*
 * A page-style directive element that always parses as a start tag without a prefix and never
 * opens a body, so content after it is never nested inside it.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;

/**
 * A JSP directive other than include and taglib: page, or in tag files tag, attribute and variable.
 */
public class PageDirectiveElem extends TagElem {

    /**
     * @param document the document
     * @param name the directive name
     * @param text the directive text
     */
    public PageDirectiveElem(Document document, String name, String text) {
        // A null prefix and the START_TAG type are always used, whatever the directive name.
        super(document, START_TAG, null, name, text);
    }

    /**
     * A directive has no body.
     * @see com.m7.wide.mldoc.TagElem#opensBody()
     */
    protected boolean opensBody() {
        return false;
    }
}
