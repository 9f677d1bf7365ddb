package com.m7.wide.mldoc;

/**
 * Iterators and searches over the tags of a document.
 */
public class ElementIteratorUtil {

    private ElementIteratorUtil() {
    }

    /**
     * @param document the document
     * @param name the local tag name
     * @param prefix the tag prefix; null for tags of any prefix
     * @return an iterator over the start tags of that name, in document order
     */
    public static ElementIterator getTagIterator(Document document, String name, String prefix) {
        ElementIterator all = document.getElementIterator(new Range(0, document.getLength()), 1, name);
        if (prefix == null) {
            return all;
        }
        java.util.List tags = new java.util.ArrayList();
        while (all.hasNext()) {
            DocumentElement e = all.nextElement();
            if (prefix.equals(e.getTagPrefix())) {
                tags.add(e);
            }
        }
        return new ElementIterator(tags);
    }

    /**
     * @param name a local tag name
     * @param parent the parent tag
     * @return the first child start tag of parent with that name, or null
     */
    public static TagElem getFirstTag(String name, TagElem parent) {
        for (int i = 0; i < parent.getChildrenCount(); i++) {
            DocumentElement child = parent.getChild(i);
            if (child instanceof TagElem && child.getType() == DocumentElement.START_TAG
                    && name.equals(((TagElem) child).getTagName())) {
                return (TagElem) child;
            }
        }
        return null;
    }
}
