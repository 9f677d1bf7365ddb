/*
 * Parses a markup text into a tree of elements and keeps the tree editable by model offsets. parse
 * scans the text, turns each token into an element through createParsedElement, and places it with
 * addParsed. addParsed nests body elements under their start tags, using a stack of open tags that
 * exists only during parse. Parsing and Modifier edits mark the offsets stale, and updateOffsets
 * lays the tree out again before getLength, getElementIterator or replace read offsets. The
 * protected methods that return null or false are plain-XML defaults for subclasses to override.
 */
package com.m7.wide.mldoc;

import com.m7.wide.mldoc.elemkit.ServerScriptElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.webapp.WebApp;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A parsed markup document (an XML file such as web.xml or server.xml; {@link
 * com.m7.wide.jsp.JspDocument} adds JSP pages). The document is a tree of {@link DocumentElement}s
 * that keep their own source text, so the text of the document is the texts of its elements in
 * tree order: after elements are inserted, replaced or removed, {@link #getText()} gives the
 * original text with only those changes.
 */
public class Document {

    /**
     * Makes an empty document; {@link #parse(String)} fills it.
     * @param documentUrl the URL the document was read from
     * @param webApp the web application the document belongs to, or null
     */
    public Document(URL documentUrl, WebApp webApp) {
        mDocumentUrl = documentUrl;
        mWebApp = webApp;
        // The root starts empty with no text. Until parse runs, getLength returns 0, because
        // mModified is still false and no layout happens.
        mRoot = new DocumentElement(this, DocumentElement.DOCUMENT, "");
    }

    /**
     * Replaces the content of the document by the elements parsed from text.
     * @param text the document text
     * @throws DocumentException when the text cannot be parsed
     */
    public void parse(String text) throws DocumentException {
        // A fresh root drops every element of an earlier parse, so parse replaces the content and
        // never appends to it.
        mRoot = new DocumentElement(this, DocumentElement.DOCUMENT, "");
        // mOpenTags is non-null only during this call. addParsed dereferences it, so parseSource
        // works only while parse is running, for example from an elementParsed override.
        mOpenTags = new ArrayList();
        parseSource(text, mDocumentUrl, false, false);
        mOpenTags = null;
        // Offsets are not computed here; setModified makes the next updateOffsets lay out the new
        // tree.
        setModified();
    }

    /**
     * @return the URL the document was read from
     */
    public URL getDocumentUrl() {
        return mDocumentUrl;
    }

    /**
     * @return the web application the document belongs to, or null
     */
    public WebApp getWebApp() {
        return mWebApp;
    }

    /**
     * @return the length of the document model, included files counted
     */
    public int getLength() {
        // Offsets and length are refreshed lazily, so the length reflects every edit made since
        // the last layout.
        updateOffsets();
        return mLength;
    }

    /**
     * @return the document's own text, as it is to be written to its file
     */
    public CharacterContent getText() {
        StringBuffer buffer = new StringBuffer();
        mRoot.writeText(buffer, true);
        return new CharacterContent(buffer.toString());
    }

    /**
     * @return the first top-level start tag (for example &lt;web-app&gt;), or null
     */
    public TagElem getContentRootTag() {
        // Only direct children of the root are searched, and the first start tag that opens a body
        // wins; nested tags are never considered.
        for (int i = 0; i < mRoot.getChildrenCount(); i++) {
            DocumentElement e = mRoot.getChild(i);
            if (e instanceof TagElem && e.getType() == DocumentElement.START_TAG
                    && ((TagElem) e).opensBody()) {
                return (TagElem) e;
            }
        }
        return null;
    }

    /**
     * Iterates the elements in tree order (the model order, where included files appear inline).
     * @param range only elements starting inside this range
     * @param typeMask the element types to give: bit (type - 3) set for each type, so 1 gives
     *        start tags only and -1 every type
     * @param tagName only tags of this local name; null for all elements
     * @return the iterator
     */
    public ElementIterator getElementIterator(Range range, int typeMask, String tagName) {
        List all = new ArrayList();
        // Offsets are refreshed before the loop because the range test below reads mModelOffset.
        mRoot.collect(all);
        updateOffsets();
        List result = new ArrayList();
        for (int i = 1; i < all.size(); i++) {
            DocumentElement e = (DocumentElement) all.get(i);
            int type = e.getType();
            // Types below 3 are never given. Bit (type - 3) selects a type: a mask of 1 gives type
            // 3 only, 2 gives type 4 only, and 3 gives both.
            if (type < 3 || (typeMask & (1 << (type - 3))) == 0) {
                continue;
            }
            // The range is half-open: with offset 10 and end 20, an element at 10 is kept and one
            // at 20 is dropped.
            if (e.mModelOffset < range.getOffset() || e.mModelOffset >= range.getEnd()) {
                continue;
            }
            // With a tag name, elements that are not tags are dropped, and tags must match the
            // local name exactly, ignoring the prefix.
            if (tagName != null && !(e instanceof TagElem && tagName.equals(((TagElem) e).getTagName()))) {
                continue;
            }
            result.add(e);
        }
        // The iterator gets a list built now, so edits made while iterating do not change which
        // elements it gives.
        return new ElementIterator(result);
    }

    /**
     * Makes an element that is not yet part of the tree.
     * @param type the element type
     * @return the element, with empty text
     */
    public DocumentElement createElement(int type) {
        // The element has no parent until it is inserted, and its text stays empty.
        return new DocumentElement(this, type, "");
    }

    /**
     * Makes a tag that is not yet part of the tree, with the text "&lt;prefix:name&gt;" (or
     * "&lt;/prefix:name&gt;" for an end tag).
     * @param type 3 for a start tag, 4 for an end tag
     * @param prefix the prefix, or null
     * @param name the local name
     * @return the tag
     */
    public TagElem createTagElement(int type, String prefix, String name) {
        String qname = prefix == null ? name : prefix + ":" + name;
        // Only END_TAG gives "</"; any other type gives "<". For example, (4, "c", "out") gives
        // "</c:out>" and (3, null, "web-app") gives "<web-app>".
        String text = (type == DocumentElement.END_TAG ? "</" : "<") + qname + ">";
        return new TagElem(this, type, prefix, name, text);
    }

    /**
     * Makes a start tag that is not yet part of the tree.
     * @param prefix the prefix, or null
     * @param name the local name
     * @return the tag
     */
    public TagElem createTagElement(String prefix, String name) {
        return createTagElement(DocumentElement.START_TAG, prefix, name);
    }

    /**
     * @return the modifier that edits the document by ranges
     */
    public Modifier getModifier() {
        // Each call returns a new Modifier. It keeps no state of its own and edits this document's
        // tree directly.
        return new Modifier();
    }

    /**
     * Edits a document by model ranges.
     */
    public class Modifier {
        /**
         * Replaces the sibling elements that fill a range (for example a tag, its body and its end
         * tag) by the content of a fragment.
         * @param range the range; it must start at an element
         * @param fragment the replacement
         */
        public void replace(Range range, DocumentElement fragment) {
            // Offsets must be current before the range start is matched against them.
            updateOffsets();
            List all = new ArrayList();
            mRoot.collect(all);
            for (int i = 1; i < all.size(); i++) {
                DocumentElement e = (DocumentElement) all.get(i);
                // The anchor is the first element in tree order that starts exactly at the range
                // start. If no element does, the method returns without changing anything.
                if (e.mModelOffset == range.getOffset()) {
                    DocumentElement parent = e.mParent;
                    int index = parent.mChildren.indexOf(e);
                    // index stays fixed because each removal shifts the next sibling into that
                    // slot. Removal stops at the first sibling starting at or after the range end,
                    // or at the end of the parent's children. For example, with a tag at 10, text
                    // at 15, an end tag at 30 and the range [10, 36), all three are removed and a
                    // sibling at 36 is kept.
                    while (index < parent.mChildren.size()) {
                        DocumentElement sibling = (DocumentElement) parent.mChildren.get(index);
                        if (sibling.mModelOffset >= range.getEnd()) {
                            break;
                        }
                        parent.mChildren.remove(index);
                        // Clearing the parent link detaches the removed element from the tree.
                        sibling.mParent = null;
                    }
                    // The fragment goes where the first removed element was.
                    parent.insertAt(index, fragment);
                    setModified();
                    return;
                }
            }
        }
    }

    /**
     * @return true when the document is a JSP page, where scripts, directives and expressions are
     *         markup
     */
    public boolean isJspSyntax() {
        // parseSource passes this to Scanner.scan, so an override changes how every source text is
        // tokenized.
        return false;
    }

    /**
     * Makes the element of a script text: a server script for "&lt;%", otherwise an
     * expression-language expression.
     * @param text the script text
     * @return the element, not part of the tree
     */
    public DocumentElement createScriptElement(String text) {
        // Any text starting with "<%" becomes a server script, including "<%=" forms. Everything
        // else becomes an EL expression, even text that does not start with "${" or "#{".
        if (text.startsWith("<%")) {
            return new ServerScriptElem(this, text);
        }
        return new DocumentElement(this, DocumentElement.EL_EXPRESSION, text);
    }

    /**
     * The element parsed from an attribute value; plain XML values have none.
     * @param value the value, without quotes
     * @param modelOffset the model offset of the value
     * @return the element or null
     */
    protected DocumentElement createValueElement(String value, int modelOffset) {
        // A non-null result from an override becomes the element attached to an attribute value.
        return null;
    }

    /**
     * @param prefix the tag prefix
     * @param name the local tag name
     * @return the definition of the tag; plain XML tags have none
     */
    protected TagDefinition findTagDefinition(String prefix, String name) {
        return null;
    }

    /**
     * @param prefix a tag prefix
     * @return the tag library bound to the prefix; plain XML documents have none
     */
    protected TagLibBinding getTagLibBinding(String prefix) {
        return null;
    }

    /**
     * Parses one source text into the tree, after the elements already there.
     * @param text the source text
     * @param url the URL of the source
     * @param implied true when the elements are not part of the page's own translation
     * @param included true when the source is another file than the document's own
     */
    protected void parseSource(String text, URL url, boolean implied, boolean included) {
        // Tokens are handled in text order, and each element's text is the exact substring
        // [mStart, mEnd) of the source.
        List tokens = Scanner.scan(text, isJspSyntax());
        for (int i = 0; i < tokens.size(); i++) {
            Scanner.Token token = (Scanner.Token) tokens.get(i);
            DocumentElement e = createParsedElement(token, text.substring(token.mStart, token.mEnd), url);
            // The flags are set before placement, so the elementParsed hook already sees them.
            e.mImplied = implied;
            e.mIncluded = included;
            // Only tags read from source get mParsed set here; this code never marks tags made by
            // createTagElement.
            if (e instanceof TagElem) {
                ((TagElem) e).mParsed = true;
            }
            // Placement comes before the hook, so an elementParsed override sees the element
            // already in the tree.
            addParsed(e);
            elementParsed(e, url, implied);
        }
    }

    /**
     * Makes the element of a token.
     * @param token the token
     * @param text its text
     * @param url the URL of the source the token is in
     * @return the element
     */
    protected DocumentElement createParsedElement(Scanner.Token token, String text, URL url) {
        // Start and end tags become TagElems, server scripts ServerScriptElems, and every other
        // token a plain element of its type. Subclasses such as TldDocument override this to
        // supply their own tag classes.
        if (token.mType == DocumentElement.START_TAG || token.mType == DocumentElement.END_TAG) {
            return new TagElem(this, token.mType, token.mPrefix, token.mName, text);
        }
        if (token.mType == DocumentElement.SERVER_SCRIPT) {
            return new ServerScriptElem(this, text);
        }
        return new DocumentElement(this, token.mType, text);
    }

    /**
     * Called after each parsed element is placed in the tree.
     * @param e the element
     * @param url the URL of its source
     * @param implied true when its source is implied
     */
    protected void elementParsed(DocumentElement e, URL url, boolean implied) {
    }

    /**
     * @param prefix a tag prefix
     * @param name a local tag name
     * @return true for tags that never have a body or an end tag
     */
    protected boolean isEmptyTag(String prefix, String name) {
        // A true answer keeps a start tag off the open-tag stack, so what follows it becomes its
        // sibling, not its child.
        return false;
    }

    /** Places a parsed element: start tags open a body, end tags close the matching start tag. */
    private void addParsed(DocumentElement e) {
        // The innermost open start tag is the parent; with no open tag, the root is.
        DocumentElement parent = mOpenTags.isEmpty() ? mRoot
            : (DocumentElement) mOpenTags.get(mOpenTags.size() - 1);
        if (e.getType() == DocumentElement.END_TAG) {
            TagElem end = (TagElem) e;
            // The open stack is searched from the innermost tag outward. Prefixes must match
            // exactly, and names are compared ignoring case.
            for (int i = mOpenTags.size() - 1; i >= 0; i--) {
                TagElem start = (TagElem) mOpenTags.get(i);
                if (sameName(start.getTagPrefix(), end.getTagPrefix())
                        && start.getTagName().equalsIgnoreCase(end.getTagName())) {
                    // This pops the matched start tag and every tag opened after it, so unclosed
                    // inner tags end here. For example, the stack [html, body, p] and </body>
                    // leaves [html].
                    while (mOpenTags.size() > i) {
                        mOpenTags.remove(mOpenTags.size() - 1);
                    }
                    // The end tag is placed in its start tag's parent, next to the start tag, not
                    // inside its body.
                    parent = start.mParent;
                    start.link(end);
                    break;
                }
            }
            // An end tag with no matching open start tag stays a child of the current parent and
            // closes nothing.
            parent.addParsedChild(e);
            return;
        }
        parent.addParsedChild(e);
        // Only start tags that open a body, are not self-ended and are not empty by isEmptyTag are
        // pushed. The elements after such a tag become its children until its matching end tag.
        if (e instanceof TagElem && e.getType() == DocumentElement.START_TAG
                && ((TagElem) e).opensBody()) {
            TagElem tag = (TagElem) e;
            if (!tag.isSelfEnded() && !isEmptyTag(tag.getTagPrefix(), tag.getTagName())) {
                mOpenTags.add(tag);
            }
        }
    }

    private static boolean sameName(String a, String b) {
        // Two null prefixes match; null never matches a non-null prefix.
        return a == null ? b == null : a.equals(b);
    }

    /** The root of the tree. */
    DocumentElement getRootElement() {
        return mRoot;
    }

    /** Marks the model offsets stale. */
    void setModified() {
        mModified = true;
    }

    /** Gives the elements their model offsets again after a change. */
    void updateOffsets() {
        // layout(0) places the tree from offset 0, and its result becomes the document length. It
        // runs once per batch of changes, not on every read.
        if (mModified) {
            mModified = false;
            mLength = mRoot.layout(0);
        }
    }

    /** The URL of the document. */
    private final URL mDocumentUrl;
    /** The web application. */
    private final WebApp mWebApp;
    /** The root of the tree. */
    private DocumentElement mRoot;
    /** The open start tags while parsing. */
    private List mOpenTags;
    /** True when offsets are stale. */
    private boolean mModified;
    /** The model length. */
    private int mLength;
}
