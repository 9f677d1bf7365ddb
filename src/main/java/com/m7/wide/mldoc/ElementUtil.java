package com.m7.wide.mldoc;

/**
 * Helpers for tags: start and end tags, text content, child tags and attributes.
 */
public class ElementUtil {

    private ElementUtil() {
    }

    /**
     * @param endTag an end tag
     * @return its start tag, or null when it has none
     */
    public static DocumentElement getStartTag(DocumentElement endTag) {
        return endTag instanceof TagElem ? ((TagElem) endTag).getStartTagElem() : null;
    }

    /**
     * @param startTag a start tag
     * @return its end tag, or null when it has none
     */
    public static DocumentElement getEndTag(DocumentElement startTag) {
        return startTag instanceof TagElem ? ((TagElem) startTag).getEndTagElem() : null;
    }

    /**
     * Appends a tag to a parent, followed by an end tag for it.
     * @param parent the parent
     * @param element the start tag
     */
    public static void appendEndedTag(DocumentElement parent, DocumentElement element) {
        parent.appendChild(element);
        if (element instanceof TagElem && getEndTag(element) == null) {
            TagElem endTag = ((TagElem) element).createEndTag();
            parent.insertChildBefore(endTag, element.getNextSibling());
        }
    }

    /**
     * @param tag a start tag
     * @return the length of the tag with its body and end tag
     */
    public static int getTotalElemLen(TagElem tag) {
        DocumentElement last = getEndTag(tag);
        if (last == null) {
            last = tag;
            while (last.getChildrenCount() > 0) {
                last = last.getChild(last.getChildrenCount() - 1);
            }
        }
        return last.getModelOffset() + last.getModelLength() - tag.getModelOffset();
    }

    /**
     * @param tag a start tag
     * @param name an attribute name
     * @return the attribute's value when it is a fixed value, not an expression; otherwise null
     */
    public static String getFixedAttrValue(TagElem tag, String name) {
        AttributeValue value = tag.getAttributeValue(name);
        if (value == null) {
            return null;
        }
        String s = value.getString();
        if (tag.getDocument().isJspSyntax()
                && (s.startsWith("<%") || s.startsWith("${") || s.startsWith("#{"))) {
            return null;
        }
        return s;
    }

    /**
     * @param tag a start tag
     * @return its text content without surrounding white space, with character entities
     *         decoded; null when the tag has no text
     */
    public static String getTagText(TagElem tag) {
        StringBuffer text = null;
        for (int i = 0; i < tag.getChildrenCount(); i++) {
            DocumentElement child = tag.getChild(i);
            int type = child.getType();
            if (type == DocumentElement.TEXT || type == DocumentElement.WHITE_SPACE
                    || type == DocumentElement.CDATA) {
                if (text == null) {
                    text = new StringBuffer();
                }
                String s = child.getText();
                if (type == DocumentElement.CDATA) {
                    text.append(s.substring(9, s.length() - 3));
                } else {
                    text.append(DocumentUtil.decode(s));
                }
            }
        }
        return text == null ? null : text.toString().trim();
    }

    /**
     * @param name the local name of a child tag
     * @param parent the parent tag
     * @return the text of parent's first child tag of that name, or null
     */
    public static String getTagText(String name, TagElem parent) {
        TagElem child = ElementIteratorUtil.getFirstTag(name, parent);
        return child == null ? null : getTagText(child);
    }

    /**
     * Replaces the content of a tag by a text.
     * @param tag the start tag
     * @param text the new text
     */
    public static void setTagText(TagElem tag, String text) {
        while (tag.getChildrenCount() > 0) {
            tag.removeChild(tag.getChild(0));
        }
        if (tag.isSelfEnded()) {
            tag.setSelfEnded(false);
            DocumentElement parent = tag.mParent;
            if (parent != null && getEndTag(tag) == null) {
                parent.insertChildBefore(tag.createEndTag(), tag.getNextSibling());
            }
        }
        tag.appendChild(DocumentUtil.createTextElem(tag.getDocument(), text));
    }

    /**
     * Sets the text of a parent's child tag, adding the child at the end when it is missing.
     * @param name the child's local name
     * @param parent the parent tag
     * @param text the new text
     */
    public static void setTagText(String name, TagElem parent, String text) {
        TagElem child = ElementIteratorUtil.getFirstTag(name, parent);
        if (child == null) {
            child = parent.getDocument().createTagElement(null, name);
            child.appendChild(DocumentUtil.createTextElem(parent.getDocument(), text));
            appendEndedTag(parent, child);
        } else {
            setTagText(child, text);
        }
    }
}
