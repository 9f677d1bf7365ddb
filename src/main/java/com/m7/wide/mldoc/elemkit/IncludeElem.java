/*
 * Models a start tag whose named attribute points at another resource, and resolves that attribute
 * into a URL and a web-application path. getIncludeUrl reads the attribute, rejects dynamic or
 * colon-bearing values, strips any query and passes the path to resolveInclude. getIncludeUri then
 * turns that URL into a path relative to the application root through toIncludeUri. Both static
 * helpers take the document explicitly, so they can be used without an element.
 */
package com.m7.wide.mldoc.elemkit;

import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.webapp.WebApp;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * A custom tag that includes another resource at request time, such as JSTL's c:import: the
 * resource is named by one of its attributes.
 */
public class IncludeElem extends com.m7.wide.mldoc.TagElem {

    /**
     * @param document the document
     * @param prefix the tag prefix
     * @param name the local tag name
     * @param text the tag text
     * @param sourceUrl the URL of the file the tag is written in
     * @param attributeName the attribute naming the included resource
     */
    public IncludeElem(Document document, String prefix, String name, String text, URL sourceUrl,
                       String attributeName) {
        super(document, START_TAG, prefix, name, text);
        mSourceUrl = sourceUrl;
        mAttributeName = attributeName;
    }

    /**
     * @return the web application path (without leading '/') of the included resource; null
     *         when it is given by an expression, is not a file of the web application or
     *         cannot be resolved
     */
    public String getIncludeUri() {
        return toIncludeUri(getDocument(), getIncludeUrl());
    }

    /**
     * @param document the including document
     * @param url the URL of an included file, or null
     * @return the web application path (without leading '/') of the URL in the document's web
     *         application, or its path when the document has no web application; null when
     *         the URL is null or not a file of the web application
     */
    public static String toIncludeUri(Document document, URL url) {
        if (url == null) {
            return null;
        }
        WebApp webApp = document.getWebApp();
        // Without a web application the raw URL path is used; otherwise the folder mapper decides,
        // and a null from it yields null here.
        String uri = webApp == null ? url.getPath() : webApp.getFolderMapper().makeAbsoluteUri(url);
        if (uri == null) {
            return null;
        }
        // Drops one leading slash, so "/WEB-INF/a.jsp" becomes "WEB-INF/a.jsp".
        return uri.startsWith("/") ? uri.substring(1) : uri;
    }

    /**
     * @return the URL of the included resource; null when it is given by an expression or
     *         cannot be resolved
     */
    public URL getIncludeUrl() {
        AttributeValue value = getAttributeValue(mAttributeName);
        if (value == null) {
            return null;
        }
        String path = value.getString();
        // A value holding a scriptlet, an expression-language expression or any colon (as in a
        // scheme such as "http:") cannot be resolved from the text alone, so it yields null, as
        // does an empty value.
        if (path.length() == 0 || path.indexOf("<%") >= 0 || path.indexOf("${") >= 0
                || path.indexOf("#{") >= 0 || path.indexOf(':') >= 0) {
            return null;
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            // Only the part before '?' names the file, so "a.jsp?x=1" resolves as "a.jsp".
            path = path.substring(0, query);
        }
        return resolveInclude(getDocument(), mSourceUrl, path);
    }

    /**
     * @param document the including document
     * @param sourceUrl the URL of the including file
     * @param path the path of the included file: a "/" path is relative to the root of the
     *        document's web application, any other one to the including file
     * @return the URL of the included file, or null when it cannot be resolved
     */
    public static URL resolveInclude(Document document, URL sourceUrl, String path) {
        WebApp webApp = document.getWebApp();
        if (webApp != null) {
            return webApp.getFolderMapper().resolveUri(sourceUrl, path);
        }
        try {
            // Without a web application the path resolves against the including file's URL, so a
            // "/x.jsp" path replaces that URL's whole path rather than pointing into an
            // application.
            return new URL(sourceUrl, path);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /** The URL of the file holding the tag. */
    private final URL mSourceUrl;
    /** The attribute naming the included resource. */
    private final String mAttributeName;
}
