/*
 * Models a JSP include directive as a start tag named "include" that opens no body. It resolves
 * the file attribute through the IncludeElem helpers, against the URL of the file that holds the
 * directive. JspDocument.elementParsed asks getIncludeUrl for that URL and parses the included
 * file into the tree right after the directive.
 */
package com.m7.wide.jsp;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.IncludeElem;

import java.net.URL;

/**
 * An include directive ("&lt;%@ include file="..." %&gt;"). The document shows the included
 * file's elements right after it.
 */
public class IncludeDirectiveElem extends TagElem {

    /**
     * @param document the document
     * @param text the directive text
     * @param sourceUrl the URL of the file the directive is written in
     */
    public IncludeDirectiveElem(Document document, String text, URL sourceUrl) {
        // A start tag with no prefix; the attributes are read from the directive text.
        super(document, START_TAG, null, "include", text);
        // Kept because a relative path resolves against the file that holds the directive. That
        // file can be an included file and so differ from the document's own URL.
        mSourceUrl = sourceUrl;
    }

    /**
     * @return the web application path of the included file, without leading '/' (for example
     *         "inc/header.jspf"), or null when the directive names no file of the web application
     */
    public String getIncludeUri() {
        return IncludeElem.toIncludeUri(getDocument(), getIncludeUrl());
    }

    /**
     * @return the URL of the included file: a "/" path is relative to the web application root,
     *         any other one to the including file; null when the directive names no file
     */
    public URL getIncludeUrl() {
        AttributeValue file = getAttributeValue("file");
        // An empty file attribute counts as missing, so no include is attempted.
        if (file == null || file.getString().length() == 0) {
            return null;
        }
        return IncludeElem.resolveInclude(getDocument(), mSourceUrl, file.getString());
    }

    /**
     * A directive has no body.
     * @see com.m7.wide.mldoc.TagElem#opensBody()
     */
    protected boolean opensBody() {
        // Without a body the parser does not look for a closing tag.
        return false;
    }

    /** The URL of the including file. */
    private final URL mSourceUrl;
}
