package com.m7.wide.mldoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One element of a parsed markup document: a tag, an end tag, text, white space, a comment or a
 * script. Elements form a tree: the children of a start tag are its body, and its end tag is the
 * next sibling after it. Each element keeps its own source text and its offset in the document
 * model; the document text is the texts of all elements in tree order, so an edit changes only the
 * elements it touches.
 */
public class DocumentElement {
    /** The invisible root of a document's tree. */
    public static final int DOCUMENT = 0;
    /** A container whose children are inserted in its place (see {@link DocFragmentElem}). */
    public static final int FRAGMENT = 1;
    /** A start tag or a JSP directive. */
    public static final int START_TAG = 3;
    /** An end tag. */
    public static final int END_TAG = 4;
    /** Text holding at least one non-white-space character. */
    public static final int TEXT = 5;
    /** Text made of white space only. */
    public static final int WHITE_SPACE = 6;
    /** A markup comment ("&lt;!-- ... --&gt;"). */
    public static final int COMMENT = 7;
    /** A CDATA section. */
    public static final int CDATA = 8;
    /** A server script: scriptlet, expression, declaration or JSP comment. */
    public static final int SERVER_SCRIPT = 9;
    /** An expression-language expression ("${...}" or "#{...}"). */
    public static final int EL_EXPRESSION = 10;
    /** A declaration or processing instruction ("&lt;!DOCTYPE ...&gt;", "&lt;?xml ...?&gt;"). */
    public static final int DECLARATION = 11;

    /**
     * @param document the document the element belongs to
     * @param type one of the type constants
     * @param text the element's own source text
     */
    public DocumentElement(Document document, int type, String text) {
        mDocument = document;
        mType = type;
        mText = text == null ? "" : text;
    }

    /**
     * @return the element type, one of the type constants (3 start tag, 4 end tag, 5 text, ...)
     */
    public int getType() {
        return mType;
    }

    /**
     * @return the element's own source text; for a start tag only the tag itself, not its body
     */
    public String getText() {
        return mText;
    }

    /**
     * Replaces the element's own text. The model length follows the new text.
     * @param text the new text
     */
    public void setText(String text) {
        mText = text == null ? "" : text;
        mModelLength = -1;
        changed();
    }

    /**
     * @return the document this element belongs to
     */
    public Document getDocument() {
        return mDocument;
    }

    /**
     * @return the parent element, or null for a top-level or detached element
     */
    public DocumentElement getParent() {
        if (mParent != null && mParent.mType == DOCUMENT) {
            return null;
        }
        return mParent;
    }

    /**
     * @param index the child index
     * @return the child at index
     */
    public DocumentElement getChild(int index) {
        return (DocumentElement) mChildren.get(index);
    }

    /**
     * @return the number of children
     */
    public int getChildrenCount() {
        return mChildren.size();
    }

    /**
     * @return the element after this one under the same parent, or null
     */
    public DocumentElement getNextSibling() {
        if (mParent == null) {
            return null;
        }
        int index = mParent.mChildren.indexOf(this);
        if (index < 0 || index + 1 >= mParent.mChildren.size()) {
            return null;
        }
        return (DocumentElement) mParent.mChildren.get(index + 1);
    }

    /**
     * Appends a child. A {@link DocFragmentElem} gives its children instead of itself. A start tag
     * made by the program (not parsed) that has no end tag and is not self-ended gets its end tag
     * right after it, so the written text stays well formed.
     * @param child the element to append
     */
    public void appendChild(DocumentElement child) {
        insertAt(mChildren.size(), child);
    }

    /**
     * Inserts a child before another child; a null or foreign reference element appends.
     * @param child the element (or fragment) to insert
     * @param before the child to insert before
     */
    public void insertChildBefore(DocumentElement child, DocumentElement before) {
        int index = before == null ? -1 : mChildren.indexOf(before);
        if (index < 0) {
            index = mChildren.size();
        }
        insertAt(index, child);
    }

    /**
     * Removes a child; a start tag takes its end tag with it.
     * @param child the child to remove
     */
    public void removeChild(DocumentElement child) {
        if (mChildren.remove(child)) {
            child.mParent = null;
            if (child instanceof TagElem) {
                TagElem endTag = ((TagElem) child).getEndTagElem();
                if (endTag != null && endTag.mParent == this) {
                    mChildren.remove(endTag);
                    endTag.mParent = null;
                }
            }
            changed();
        }
    }

    /**
     * @return the offset of the element in the document model, where included files appear inline
     */
    public int getModelOffset() {
        if (mDocument != null) {
            mDocument.updateOffsets();
        }
        return mModelOffset;
    }

    /**
     * @param offset the model offset, for elements made outside the document tree
     */
    public void setModelOffset(int offset) {
        mModelOffset = offset;
    }

    /**
     * @return the length of the element's own text in the model
     */
    public int getModelLength() {
        return mModelLength >= 0 ? mModelLength : mText.length();
    }

    /**
     * @param length the model length, for elements made outside the document tree
     */
    public void setModelLength(int length) {
        mModelLength = length;
    }

    /**
     * @return true for elements that are not part of the page's own translation, such as the
     *         inline content of a dynamically included page
     */
    public boolean isImplied() {
        return mImplied;
    }

    /**
     * @return the tag prefix; null for elements that are not prefixed tags
     */
    public String getTagPrefix() {
        return null;
    }

    /**
     * @return the tag definition; null for elements that are not known tags
     */
    public TagDefinition getTagDefinition() {
        return null;
    }

    /**
     * @param name the attribute name
     * @return the attribute value, or null; only tags have attributes
     */
    public AttributeValue getAttributeValue(String name) {
        return null;
    }

    /**
     * @return the attribute names in text order; empty for elements that are not tags
     */
    public List getAttributeNames() {
        return Collections.EMPTY_LIST;
    }

    void insertAt(int index, DocumentElement child) {
        if (child instanceof DocFragmentElem) {
            List content = new ArrayList(child.mChildren);
            for (int i = 0; i < content.size(); i++) {
                DocumentElement e = (DocumentElement) content.get(i);
                child.mChildren.remove(e);
                e.mParent = null;
                insertAt(index++, e);
                // an end tag added for e sits right after it
                if (index < mChildren.size() && e instanceof TagElem
                        && mChildren.get(index) == ((TagElem) e).getEndTagElem()) {
                    index++;
                }
            }
            return;
        }
        TagElem movedEnd = null;
        if (child.mParent != null) {
            if (child instanceof TagElem) {
                TagElem end = ((TagElem) child).getEndTagElem();
                if (end != null && end.mParent == child.mParent) {
                    movedEnd = end;
                }
            }
            if (child.mParent == this) {
                int shift = mChildren.indexOf(child) < index ? 1 : 0;
                if (movedEnd != null && mChildren.indexOf(movedEnd) < index) {
                    shift++;
                }
                index -= shift;
            }
            child.mParent.removeChild(child);
        }
        mChildren.add(index, child);
        child.mParent = this;
        if (movedEnd != null) {
            mChildren.add(index + 1, movedEnd);
            movedEnd.mParent = this;
        }
        if (child instanceof TagElem) {
            TagElem tag = (TagElem) child;
            if (tag.getType() == START_TAG && !tag.mParsed && !tag.isSelfEnded()) {
                TagElem endTag = tag.getEndTagElem();
                if (endTag == null) {
                    endTag = tag.createEndTag();
                }
                if (endTag.mParent == null) {
                    mChildren.add(index + 1, endTag);
                    endTag.mParent = this;
                }
            }
        }
        changed();
    }

    /** Adds a parsed child at the end, with no other effect. */
    void addParsedChild(DocumentElement child) {
        mChildren.add(child);
        child.mParent = this;
    }

    /** Marks the document's offsets stale when this element is part of its tree. */
    void changed() {
        if (mDocument == null) {
            return;
        }
        DocumentElement e = this;
        while (e.mParent != null) {
            e = e.mParent;
        }
        if (e == mDocument.getRootElement()) {
            mDocument.setModified();
        }
    }

    /** Appends the text of this element and of its subtree. */
    void writeText(StringBuffer buffer, boolean ownOnly) {
        if (!ownOnly || !mIncluded) {
            buffer.append(mText);
        }
        for (int i = 0; i < mChildren.size(); i++) {
            ((DocumentElement) mChildren.get(i)).writeText(buffer, ownOnly);
        }
    }

    /** Gives each element of the subtree its model offset, returns the offset after it. */
    int layout(int offset) {
        mModelOffset = offset;
        offset += getModelLength();
        for (int i = 0; i < mChildren.size(); i++) {
            offset = ((DocumentElement) mChildren.get(i)).layout(offset);
        }
        return offset;
    }

    /** Adds the elements of the subtree in tree order. */
    void collect(List list) {
        list.add(this);
        for (int i = 0; i < mChildren.size(); i++) {
            ((DocumentElement) mChildren.get(i)).collect(list);
        }
    }

    /** The document the element belongs to. */
    protected final Document mDocument;
    /** The element type. */
    protected final int mType;
    /** The element's own text. */
    protected String mText;
    /** The parent element (the document root for top-level elements). */
    DocumentElement mParent;
    /** The children in order. */
    final List mChildren = new ArrayList();
    /** The model offset. */
    int mModelOffset;
    /** The model length, or -1 for the text length. */
    int mModelLength = -1;
    /** True for elements of dynamically included pages. */
    boolean mImplied;
    /** True for elements that come from another file than the document's own. */
    boolean mIncluded;
}
