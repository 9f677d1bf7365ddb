package com.m7.wide.mldoc;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates document elements in model order. The elements are chosen when the iterator is made,
 * so the document may be changed (elements removed, for example) while iterating.
 */
public class ElementIterator implements Iterator {

    /**
     * @param elements the elements to give, in order
     */
    public ElementIterator(List elements) {
        mElements = elements;
    }

    /**
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        return mIndex < mElements.size();
    }

    /**
     * @see java.util.Iterator#next()
     */
    public Object next() {
        return nextElement();
    }

    /**
     * @return the next element
     */
    public DocumentElement nextElement() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return (DocumentElement) mElements.get(mIndex++);
    }

    /**
     * Not supported: remove elements through their parent.
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }

    /** The elements. */
    private final List mElements;
    /** The index of the next element. */
    private int mIndex;
}
