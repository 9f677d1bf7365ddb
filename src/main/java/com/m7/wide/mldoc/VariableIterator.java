/*
 * Collects, once at construction, every variable declared by the tag definitions of a document's
 * non-implied elements, each paired with its declaring element, then hands them out one at a time.
 * Two parallel lists keep the pairing by index; nextVar advances the shared index and records the
 * element so that getElem reports it until the next call.
 */
package com.m7.wide.mldoc;

import com.m7.wide.webapp.Variable;

import java.util.ArrayList;
import java.util.List;

/**
 * Iterates the scripting variables a document declares (for example the id of a jsp:useBean, or
 * the variables a custom tag's library declares), in document order, with the element declaring
 * each one.
 */
public class VariableIterator {

    /**
     * @param document the document
     */
    public VariableIterator(Document document) {
        // Walks the whole document, from offset 0 to its length; elements without a tag definition
        // add nothing.
        ElementIterator iter = document.getElementIterator(new Range(0, document.getLength()), 1, null);
        while (iter.hasNext()) {
            DocumentElement e = iter.nextElement();
            if (e.isImplied()) {
                continue;
            }
            TagDefinition definition = e.getTagDefinition();
            if (definition != null) {
                List variables = definition.getVariables(e);
                for (int i = 0; i < variables.size(); i++) {
                    // Each variable is added together with its element, so both lists always have
                    // the same length and index i of one matches index i of the other.
                    mVariables.add(variables.get(i));
                    mElements.add(e);
                }
            }
        }
    }

    /**
     * @return true when there is another variable
     */
    public boolean hasNext() {
        return mIndex < mVariables.size();
    }

    /**
     * @return the next variable
     */
    public Variable nextVar() {
        mElem = (DocumentElement) mElements.get(mIndex);
        return (Variable) mVariables.get(mIndex++);
    }

    /**
     * @return the element that declares the variable last returned by {@link #nextVar()}
     */
    public DocumentElement getElem() {
        return mElem;
    }

    /** The variables. */
    private final List mVariables = new ArrayList();
    /** The declaring element of each variable. */
    private final List mElements = new ArrayList();
    /** The index of the next variable. */
    private int mIndex;
    /** The element of the last variable. */
    private DocumentElement mElem;
}
