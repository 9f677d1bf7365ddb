/*
 * Wraps one element, with its children, as a FRAGMENT element, so Document.Modifier.replace and
 * other insertions can place it where its content belongs.
 */
package com.m7.wide.mldoc;

/**
 * A fragment that carries elements into a document: when it is appended, inserted or used as a
 * replacement, its content takes its place. A wrapped start tag made by the program gets its end
 * tag there.
 */
public class DocFragmentElem extends DocumentElement {

    /**
     * @param element the element the fragment carries, with its children
     */
    public DocFragmentElem(DocumentElement element) {
        // The fragment takes its document from the carried element and has empty text of its own.
        super(element.getDocument(), FRAGMENT, "");
        addParsedChild(element);
    }
}
