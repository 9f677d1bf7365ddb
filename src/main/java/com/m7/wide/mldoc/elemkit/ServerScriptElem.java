/*
 * Represents a page's server script as a document element of the SERVER_SCRIPT type, holding the
 * script text; it adds no behaviour of its own to the base element.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;

/**
 * A server script of a page (type 9): a scriptlet ("&lt;% ... %&gt;"), an expression
 * ("&lt;%= ... %&gt;"), a declaration ("&lt;%! ... %&gt;") or a JSP comment
 * ("&lt;%-- ... --%&gt;").
 */
public class ServerScriptElem extends DocumentElement {

    /**
     * @param document the document
     * @param text the script text
     */
    public ServerScriptElem(Document document, String text) {
        super(document, SERVER_SCRIPT, text);
    }
}
