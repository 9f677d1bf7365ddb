/*
 * Parses a tag library descriptor so that each <function> start tag becomes a FunctionElem, and
 * finds a declared function by name. Document.parseSource calls the createParsedElement override
 * for every token, which is how FunctionElems get into the tree that getFunction later walks.
 */
package com.m7.wide.jsp.tld;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementIteratorUtil;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.webapp.WebApp;

import java.net.URL;

/**
 * A tag library descriptor (.tld file). Its &lt;function&gt; declarations are {@link FunctionElem}s.
 */
public class TldDocument extends Document {

    /**
     * @param documentUrl the URL of the descriptor
     * @param webApp the web application, or null
     */
    public TldDocument(URL documentUrl, WebApp webApp) {
        super(documentUrl, webApp);
    }

    /**
     * @param name a function name
     * @return the function declared with that name, or null
     */
    public FunctionElem getFunction(String name) {
        ElementIterator iter = ElementIteratorUtil.getTagIterator(this, "function", null);
        while (iter.hasNext()) {
            DocumentElement e = iter.nextElement();
            // The instanceof check skips "function" tags that are not FunctionElems. The name must
            // not be null because equals is called on it. When two functions share a name, the
            // first one found wins.
            if (e instanceof FunctionElem && name.equals(((FunctionElem) e).getFunctionName())) {
                return (FunctionElem) e;
            }
        }
        return null;
    }

    /**
     * Makes &lt;function&gt; start tags {@link FunctionElem}s.
     * @see com.m7.wide.mldoc.Document#createParsedElement(com.m7.wide.mldoc.parser.Scanner.Token, java.lang.String, java.net.URL)
     */
    protected DocumentElement createParsedElement(Scanner.Token token, String text, URL url) {
        // Any prefix matches, but only start tags; end tags and all other tokens get the plain
        // Document handling.
        if (token.mType == DocumentElement.START_TAG && "function".equals(token.mName)) {
            return new FunctionElem(this, token.mPrefix, text);
        }
        return super.createParsedElement(token, text, url);
    }
}
