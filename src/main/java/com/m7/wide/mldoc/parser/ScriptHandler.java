/*
 * Two shared instances stand for the two script kinds, and the private constructor keeps them the
 * only ones. Both behave alike, because neither method depends on which instance it runs on.
 */
package com.m7.wide.mldoc.parser;

import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.assist.ScanInfo;

/**
 * Handles one kind of script in markup: server scripts ("&lt;% ... %&gt;") or expression-language
 * expressions ("${...}").
 */
public class ScriptHandler {

    /** Server scripts. */
    public static final ScriptHandler SERVER_SCRIPT = new ScriptHandler();
    /** Expression-language expressions. */
    public static final ScriptHandler EXPRESSION_LANGUAGE = new ScriptHandler();

    private ScriptHandler() {
    }

    /**
     * Scans a text and tells where the scan ended.
     * @param text the text
     * @return the scan state at the end of the text
     */
    public ScanInfo getScanInfo(String text) {
        // Delegates to Scanner.endsInsideTag, which always scans with JSP syntax, whatever
        // document the text belongs to.
        return new ScanInfo(Scanner.endsInsideTag(text));
    }

    /**
     * Parses a script into an element of the document.
     * @param text the text holding the script
     * @param start the script's start in text
     * @param end the offset after the script in text
     * @param document the document the element is made for
     * @param parent when not null, the element is inserted into it
     * @param before the child of parent to insert before; null appends
     * @return the element
     */
    public DocumentElement parse(String text, int start, int end, Document document,
                                 DocumentElement parent, DocumentElement before) {
        // The document builds the element from only the slice [start, end) of the text; the
        // element is then linked into parent before the given child when a parent is given.
        DocumentElement element = document.createScriptElement(text.substring(start, end));
        if (parent != null) {
            parent.insertChildBefore(element, before);
        }
        return element;
    }
}
