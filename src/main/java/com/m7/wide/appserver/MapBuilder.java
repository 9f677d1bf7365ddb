/*
 * Walks every element of a JSP document, including the text that include directives and include
 * tags bring in from other files, and passes each one to overridable match callbacks so that a
 * subclass can tie JSP source positions to what it generates. A stack of JspSourceData entries
 * records which file the current element belongs to, plus the offsets needed to turn a document
 * offset into an offset inside that file. buildForFile drives the walk: it pushes the top-level
 * file, visits elements in order, pops finished include sources once an element lies past their
 * end, and hands each element to matchElement. matchElement pushes new sources when it meets
 * include elements and chooses a callback from the element's kind and tag prefix. The add* helpers
 * attach properties such as method filters, variables, tag exits and Java line numbers to
 * BaseLineInfo objects that subclasses supply.
 */
package com.m7.wide.appserver;

import com.m7.util.MethodSignatureParser;
import com.m7.util.StringUtil;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.util.LineNumberUtil;
import com.m7.wide.appserver.util.SignatureHelper;
import com.m7.wide.jsp.IncludeDirectiveElem;
import com.m7.wide.jsp.JspPlugin;
import com.m7.wide.jsp.JspTagAttribute;
import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.jsp.PageDirectiveElem;
import com.m7.wide.jsp.TagFileDefinition;
import com.m7.wide.jsp.TagLibDirectiveElem;
import com.m7.wide.jsp.TldTagLibrary;
import com.m7.wide.jsp.UseBeanElem;
import com.m7.wide.jsp.el.assist.ELIterator;
import com.m7.wide.jsp.el.parser.ELTextFragment;
import com.m7.wide.jsp.el.parser.llparser.ParseException;
import com.m7.wide.jsp.scripting.ELExpressionElem;
import com.m7.wide.jsp.tld.FunctionElem;
import com.m7.wide.jsp.tld.TldDocument;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.DocumentFactory;
import com.m7.wide.mldoc.DocumentUtil;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagAttribute;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.TagLibBinding;
import com.m7.wide.mldoc.assist.ScanInfo;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.StringPos;
import com.m7.wide.webapp.DataType;
import com.m7.wide.webapp.Variable;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.logging.Log;

/**
 * Abstract base whose match* methods are empty hooks, except for the tag, attribute and EL parsing
 * done here; a subclass overrides the hooks and calls buildForFile to run the walk.
 */
public abstract class MapBuilder {
    /**
     * The document's URL is turned into a web-absolute URI so that the other constructor can strip
     * its leading slash and store a web-root-relative path.
     */
    public MapBuilder(Document document) {
        this(document.getWebApp(), document.getWebApp().getFolderMapper().makeAbsoluteUri(document.getDocumentUrl()));
        // Set after the delegated constructor because this(...) must come first; that constructor
        // leaves mDocument null, and buildForFile creates a document only when it is still null.
        mDocument = document;
    }

    /**
     * jspFile must not be empty, since charAt(0) throws on an empty string; one leading slash is
     * removed, so "/pages/a.jsp" is stored as "pages/a.jsp".
     */
    public MapBuilder(WebApp webApp, String jspFile) {
        mWebApp = webApp;
        if (jspFile.charAt(0) == '/') {
            mJspFile = jspFile.substring(1);
        } else {
            mJspFile = jspFile;
        }
    }

    /**
     * One entry on the source stack: the loaded text of one file, where that file is attached in
     * its parent, and a line/offset cursor that the conversion methods advance.
     */
    public class JspSourceData {
        public JspSourceData(JspSourceData parent, String jspPath,
                             int currentOffset, boolean ignore) throws  IOException{
            // mCurrentOffset and mBase are combined with a document offset by startOfTagOffset,
            // endOfTagOffset and buildForFile to find positions within this file.
            mCurrentOffset = currentOffset;
            mIgnore = ignore;

            WebApp webApp =  mWebApp;
            // The web path is resolved to a file URL and the whole file is read now; an
            // IOException leaves the constructor, and changeJspSource catches it and pushes
            // nothing.
            mFileUrl = webApp.getFolderMapper().resolveUri(jspPath);
            mJspSource = loadJspSource(mFileUrl);
            mFilePath = new File(jspPath);
        }

        /*
         * Requires calling the function with increasing offset values.
         * Otherwise the class state may become corrupted.
         */
        public int getJspLine(int offset) {
            // The search resumes from the cached offset and line, so each call costs only the
            // distance from the previous call; the result becomes the new cursor position.
            int line = LineNumberUtil.getLine(mJspSource, mLastOffset, mLastLine, offset);
            mLastLine = line;
            mLastOffset = offset;
            return line;
        }

        /*
         * Requires calling the function with increasing line number values.
         * Otherwise the class state may become corrupted.
         */
        public int getJspOffset(int line) {
            if (line >= mLastLine) {
                int offset = LineNumberUtil.getOffset(mJspSource, mLastOffset, mLastLine, line);
                mLastLine = line;
                mLastOffset = offset;
                return offset;
            }
            return -1;
        }

        // Internal state
        public int mLastOffset = 0;
        /**
         * Lines count from 1 and offsets from 0, so a fresh cursor points at the first character
         * of the file.
         */
        public int mLastLine = 1;

        // File information
        public final File mFilePath;
        /**
         * Also used by normalizeFile as the base URL when resolving relative include paths.
         */
        public final URL mFileUrl;
        public final String mJspSource;
        public final int mCurrentOffset; //offset of match position
                                          //in parent document
        public int mBase = 0;            //offset of the beginning
                                          //of the current jsp document
                                          //relative to its parent.

        // JspFragment-related information.
        public final boolean mIgnore;
        /**
         * Maps each start-tag element to its BaseLineInfo; filled by setStartTag and read by
         * addEndTagAttributes, always through the source on top of the stack.
         */
        public Map mStartTagLineMap = new HashMap();
        /**
         * Starts false and is only read in this class; while true, matchElement skips whitespace,
         * comments, scripts and text for this source but still handles tags.
         */
        public boolean mHideAttribute = false;
    }

    /**
     * Resolves an include path against the including file's URL and returns it as a
     * web-root-relative path; if the mapper gives "/dir/b.jsp", the File holds "dir/b.jsp".
     */
    protected File normalizeFile(JspSourceData data, String jspPath) throws IOException
    {
        WebApp webApp = mWebApp;

        // The included source path uses web relative URL, convert the path to the file URL
        URL childUrl = webApp.getFolderMapper().resolveUri(data.mFileUrl, jspPath);

        // Convert the file url back to a web relative path
        String childPath = webApp.getFolderMapper().makeAbsoluteUri(childUrl);

        // Remove the leading '/' character
        if(childPath.charAt(0) == '/')
            childPath = childPath.substring(1);

        // childPath must not be empty here, because charAt(0) above would throw on it.
        File childFile = new File(childPath);
        return childFile;
    }

    /**
     * Runs the whole walk; DocumentException and IOException from the document factory, the
     * iterator or the callbacks are passed on to the caller.
     */
    protected void buildForFile() throws DocumentException, IOException {
        // Put self source to the stack.
        JspSourceData selfSrcData = new JspSourceData(null, mJspFile, 0, false);
        // The top-level file has to be on the stack before anything else, because getJspSource and
        // isRootLevel read the stack and every offset conversion uses its top entry.
        pushJspSource(selfSrcData);

        // Only the webApp-and-path constructor leaves mDocument null; the document is then built
        // from the URL that the stack entry just resolved.
        if (mDocument == null) {
            mDocument = DocumentFactory.createDocument(getJspSource().mFileUrl,
                    mWebApp);
        }
        // Iterates over the full range of the document model, from offset 0 to its length, with
        // the filter value and arguments given here.
        ElementIterator i = mDocument.getElementIterator(
                new Range(0, mDocument.getLength()), -257, null);

        // Lets matchElement end the walk early by returning true; the version in this class always
        // returns false, so the loop stops only when the elements run out.
        boolean documentEnded = false;
        while (i.hasNext() && !documentEnded) {
            DocumentElement e = (DocumentElement) i.next();

            int offset = e.getModelOffset();
            // Document offset at which the current source's text ends: its parent-relative attach
            // position, plus the shift its base has gathered from completed children, plus its own
            // length.
            int offsetLimit = getJspSource().mBase +
                              getJspSource().mCurrentOffset +
                              getJspSource().mJspSource.length();
            // A loop rather than a single check, because one element can lie beyond the end of
            // several nested includes that all finished at the same place.
            while (offset >= offsetLimit) {
                // Remove (pop) completed Jsp Source from stack.
                JspSourceData completedData = getJspSource();
                // The completed child's length is then added to its parent's base, because the
                // document holds the included text inline; for a parent with base 0, an include
                // attached at 100 with 50 characters and child base 0 gives the parent a base of
                // 50, so document offset 160 becomes parent offset 110.
                popJspSource();

                // Shift docOffset
                getJspSource().mBase += completedData.mBase +
                                        completedData.mJspSource.length();
                // Recomputed from the new top so the loop can test whether that source has also
                // ended.
                offsetLimit = getJspSource().mBase +
                              getJspSource().mCurrentOffset +
                              getJspSource().mJspSource.length();
            }
            documentEnded = matchElement(e);
        }
    }

    /**
     * Always returns false; subclasses can override it to end buildForFile's loop.
     */
    protected boolean matchElement(DocumentElement e) throws IOException, DocumentException {
        // Implied elements, and every element while the current source is marked ignore, trigger
        // no callbacks; they are only checked for includes, so the source stack still follows
        // nested files.
        if (e.isImplied() || getJspSource().mIgnore) {
            // start tag
            if (e.getType() == DocumentElement.START_TAG) {
                // Inside an ignored source, a nested include directive is pushed as ignored too,
                // so its text is tracked for offsets but never mapped.
                if (e instanceof IncludeDirectiveElem) {
                    // If it is an include elem, traverse to the included file.
                    String jspSourcePath =
                            ((IncludeDirectiveElem)e).getIncludeUri();
                    changeJspSource(e, jspSourcePath, true);
                }
                else if (e instanceof TagLibDirectiveElem ||
                         e instanceof PageDirectiveElem) {
                    // If it is a taglib directive element or page directive,
                    // do not change the jsp source. Skip it.
                }
                else {
                    String tagPrefix = e.getTagPrefix();
                    // Among jsp: tags only include matters here, and its page attribute gives the
                    // path to push.
                    if(tagPrefix != null && tagPrefix.equals("jsp"))
                    {
                        TagDefinition td = e.getTagDefinition();
                        String tagName = td.getName();

                        if (tagName.equals("include")) {
                            String jspSourcePath =
                                    e.getAttributeValue("page").getString();
                            changeJspSource(e, jspSourcePath, true);
                        }
                    }
                    else {
                        // A custom tag that is an IncludeElem is followed only when it is
                        // self-ended and its include URL lies under the web root.
                        TagDefinition tagDefinition = getTagDefinition(e);
                        if (tagDefinition instanceof JspTagDefinition) {
                            if (e instanceof IncludeElem) {
                                if(((TagElem)e).isSelfEnded()) {
                                    IncludeElem ie = (IncludeElem)e;
                                    String jspSourcePath = ie.getIncludeUri();
                                    if (jspSourcePath != null) {
                                        //If the included file is under
                                        //the web root,
                                        //change the source.
                                        if (UrlUtil.isParentUrl(mWebApp.getRootUrl(),
                                                                ie.getIncludeUrl())) {
                                            changeJspSource(e, jspSourcePath,
                                                    true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // end tag
            else if (e.getType() == DocumentElement.END_TAG) {
                // For an include element with a body, the source is pushed at its end tag, and the
                // attach position is taken from that end tag and its next sibling.
                DocumentElement se = ElementUtil.getStartTag(e);
                if (se instanceof IncludeElem) {
                    String jspSourcePath = ((IncludeElem)se).getIncludeUri();
                    changeJspSource(e, jspSourcePath, true);
                }
            }
        }
        else {
            // Normal path: each element kind gets its own callback, and tag elements also get
            // matchStartTag or matchEndTag afterwards.
            int elemType = e.getType();
            // whitespace
            if (elemType == DocumentElement.WHITE_SPACE &&
                !getJspSource().mHideAttribute) {
                matchWhiteSpace(e);
            }
            // code and script elements
            else if (!getJspSource().mHideAttribute &&
                     (elemType == DocumentElement.COMMENT ||
                      elemType == DocumentElement.SERVER_SCRIPT ||
                      elemType == DocumentElement.EL_EXPRESSION)) {
                // The text prefix picks the handler: HTML comments, then JSP comments and
                // declarations, which are skipped, then EL, and any other server script goes to
                // matchCodeLines.
                String text = e.getText();
                if(text.startsWith("<!--")) {
                    matchHtmlComment(e);
                }
                else if (text.startsWith("<%--") ||
                         text.startsWith("<%!")) {
                    // Ignore the code at this time.
                }
                else if(e instanceof ELExpressionElem) {
                    // Document offsets are turned into offsets within the current source, and
                    // matchText is true so matchElText runs before EL function lookup.
                    matchElExpression(e, startOfTagOffset(e),
                                      endOfTagOffset(e), true);
                }
                else
                {
                    matchCodeLines(e);
                }
            }
            // text
            else if (elemType == DocumentElement.TEXT &&
                     !getJspSource().mHideAttribute) {
                matchText(e);
            }

            // end tag
            if (elemType == DocumentElement.END_TAG) {
                // End tags are routed by prefix: none means HTML, "jsp" means a standard action,
                // and any other prefix is looked up as a tag file or a classic or simple custom
                // tag.
                String tagPrefix = e.getTagPrefix();
                if (tagPrefix == null) {
                    matchEndHtmlTag(e);
                }
                else if(tagPrefix.equals("jsp"))
                {
                    matchEndJspTag(e);
                }
                else {
                    TagDefinition tagDefinition = getTagDefinition(e);
                    if (tagDefinition instanceof TagFileDefinition) {
                        matchEndTagTag(e, (TagFileDefinition)tagDefinition);
                    } else if (tagDefinition instanceof JspTagDefinition) {
                        // A simple-tag class gets its own end callback; see isSimpleTag for the
                        // test.
                        if (isSimpleTag(tagDefinition)) {
                            matchSimpleEndCustomTag(e, (JspTagDefinition)tagDefinition);
                        } else {
                            matchEndCustomTag(e, (JspTagDefinition)tagDefinition);
                        }
                    }
                    // An include element with a body pushes its included source when its end tag
                    // arrives, after the tag-specific callback.
                    DocumentElement se = ElementUtil.getStartTag(e);
                    if (se instanceof IncludeElem) {
                        String jspSourcePath = ((IncludeElem)se).getIncludeUri();
                        changeJspSource(e, jspSourcePath, true);
                    }
                }
                // Runs for every end tag after the specific callback, including after a source
                // push above.
                matchEndTag(e);
            }
            // start tag
            else if (elemType == DocumentElement.START_TAG) {
                // An include directive here pushes the included file with ignore false, so its
                // elements receive callbacks; jsp:include in matchJspTagInternal pushes with
                // ignore true instead.
                if (e instanceof IncludeDirectiveElem) {
                    String jspSourcePath =
                            ((IncludeDirectiveElem)e).getIncludeUri();
                    changeJspSource(e, jspSourcePath, false);
                }
                else if (e instanceof TagLibDirectiveElem ||
                         e instanceof PageDirectiveElem) {
                    // If it is a taglib directive element or page directive,
                    // do not change the jsp source. Skip it.
                }
                else {
                    String elemText = e.getText();
                    String tagPrefix = e.getTagPrefix();
                    if (tagPrefix == null) {
                        // Plain HTML tags still get their attributes scanned, because values may
                        // hold scripts, EL or custom tags.
                        matchHtmlTag(elemText, e);
                    }
                    else if(tagPrefix.equals("jsp")) {
                        /*
                         * Separated from matchJspTag, in order to process
                         * include, which are implemented by DocumentElem
                         * too.
                         */
                        matchJspTagInternal(e);
                    }
                    else
                    {
                        // A tag file definition is checked first; the custom tag callbacks are
                        // used only for JspTagDefinition.
                        TagDefinition tagDefinition = getTagDefinition(e);
                        if (tagDefinition instanceof TagFileDefinition) {
                            matchTagTag(e, (TagFileDefinition)tagDefinition);
                        } else if (tagDefinition instanceof JspTagDefinition) {
                            if (isSimpleTag(tagDefinition)) {
                                matchSimpleCustomTag(e, (JspTagDefinition)tagDefinition);
                            } else {
                                matchCustomTag(e, (JspTagDefinition)tagDefinition);                    
                            }
                            // After the custom tag callback, a self-ended include element under
                            // the web root pushes its included source, so the callback still sees
                            // the including file on top.
                            if (e instanceof IncludeElem) {
                                if(((TagElem)e).isSelfEnded()) {
                                    IncludeElem ie = (IncludeElem)e;
                                    String jspSourcePath = ie.getIncludeUri();
                                    if (jspSourcePath != null) {
                                        //If the included file is under
                                        //the web root,
                                        //change the source.
                                        if (UrlUtil.isParentUrl(mWebApp.getRootUrl(),
                                                                ie.getIncludeUrl())) {
                                            changeJspSource(e, jspSourcePath,
                                                    true);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Runs for every start tag after its specific callback, and after any push made
                // above.
                matchStartTag(e);
            }
        }
        // The walk never stops early from here.
        return false;
    }

    /**
     * True only when the JSP plugin reports version 3 or higher and the tag class, or one of its
     * superclasses, directly lists javax.servlet.jsp.tagext.SimpleTag among its interfaces.
     */
    private boolean isSimpleTag(TagDefinition tagDefinition) {
        JavaWebApp jwapp = (JavaWebApp) mWebApp;
        JspPlugin jPlug = (JspPlugin) mWebApp.getPlugin("com.m7.webapp.plugin.jsp");
        int jspVersion = jPlug.getJSPVersion();
        // Below version 3 the tag class is not loaded at all.
        if (jspVersion < 3) {
            return false;
        }
        try {
            ClassLoader cl = jwapp.getAppClassLoader();
            // The class comes from the web app's own class loader; a missing class is logged at
            // debug level and treated as a classic tag.
            Class clazz = cl.loadClass(((JspTagDefinition)tagDefinition).getTagClassName());
            while (clazz != null) {
                Class[] interfaces = clazz.getInterfaces();
                for (int i = 0; i < interfaces.length; i++) {
                    Class cI = interfaces[i];
                    if (cI.getName().equals("javax.servlet.jsp.tagext.SimpleTag")) {
                        return true;
                    }
                }
                // Only interfaces declared directly by each class in the superclass chain are
                // checked; interfaces inherited through other interfaces are not searched.
                clazz = clazz.getSuperclass();
            }
        } catch (ClassNotFoundException e) {
            mLog.debug(e);
        }
        return false;
    }
    /**
     * The top of the stack is its last element; calling this on an empty stack throws.
     */
    protected JspSourceData getJspSource() {
        return (JspSourceData)mJspStack.get(mJspStack.size() - 1);
    }

    protected void popJspSource() {
        mJspStack.remove(mJspStack.size() - 1);
    }

    protected void pushJspSource(JspSourceData srcData) {
        mJspStack.add(srcData);
    }

    /**
     * Offset of the element's last character within the current source; an element at document
     * offset 120 with length 10, in a source attached at 100 with base 0, ends at 29.
     */
    protected int endOfTagOffset(DocumentElement e) {
        return e.getModelOffset() -
            getJspSource().mCurrentOffset -
            getJspSource().mBase +
            e.getModelLength() - 1;
    }

    /**
     * Same conversion for the first character; the example above gives 20.
     */
    protected int startOfTagOffset(DocumentElement e) {
        return e.getModelOffset() -
            getJspSource().mCurrentOffset -
            getJspSource().mBase;
    }

    /**
     * Does nothing when className or lineInfo is null; otherwise creates the "User Type" set on
     * first use and adds a filter naming the method, its signature and declaring source.
     */
    protected void addMethodFilterAttribute(BaseLineInfo lineInfo,
                                            String className,
                                            String methodName,
                                            String signature,
                                            String declaringSrc) {
        if (className != null && lineInfo != null) {
            Set typeSet = (Set)lineInfo.getProperty("User Type");
            if (typeSet == null) {
                typeSet = new HashSet();
                lineInfo.setProperty("User Type", typeSet);
            }
            typeSet.add(new MethodFilterAttribute(className,
                                                  methodName, signature,
                                                  declaringSrc));
        }
    }

    /**
     * Class-only variant, used for bean types and tag handler classes.
     */
    protected void addMethodFilterAttribute(BaseLineInfo lineInfo,
                                            String className) {
        if (className != null && lineInfo != null) {
            Set typeSet = (Set)lineInfo.getProperty("User Type");
            if (typeSet == null) {
                typeSet = new HashSet();
                lineInfo.setProperty("User Type", typeSet);
            }
            typeSet.add(new MethodFilterAttribute(className));
        }
    }

    /**
     * Unlike the filter methods, className may be null here; the declaring source is always the
     * path of the file on top of the stack.
     */
    protected void addMethodTrapAttribute(BaseLineInfo lineInfo,
                                            String className,
                                            String methodName,
                                            String signature) {

        if (lineInfo != null) {
            Set typeSet = (Set) lineInfo.getProperty("Method Trap");
            if (typeSet == null) {
                typeSet = new HashSet();
                lineInfo.setProperty("Method Trap", typeSet);
            }
            typeSet.add(new MethodFilterAttribute(className,
                                                  methodName,
                                                  signature,
                                                  getJspSource().mFilePath.getPath()));
        }
    }

    /**
     * Records a variable name with its scope code; a null id or lineInfo adds nothing.
     */
    protected void addVariableAttribute(BaseLineInfo lineInfo, String id, int scope) {
        if (id != null && lineInfo != null) {
            Set varSet = (Set)lineInfo.getProperty("Variable");
            if (varSet == null) {
                varSet = new HashSet();
                lineInfo.setProperty("Variable", varSet);
            }
            varSet.add(new VariableAttribute(id, scope));
        }
    }

    protected void addEndTagAttributes(BaseLineInfo endTagInfo,
                                       DocumentElement e,
                                       JspTagDefinition td) {
        if (endTagInfo != null) {
            DocumentElement se = ElementUtil.getStartTag(e);
            BaseLineInfo startTagInfo =
                (BaseLineInfo)getJspSource().mStartTagLineMap.get(se);
            // The start tag is found only if setStartTag recorded it while the same source was on
            // top of the stack.
            if (startTagInfo != null) {
                int startLine = startTagInfo.getStartLine();
                endTagInfo.setProperty("Tag Exit",
                                       new Integer(startLine));

                if (td != null) {
                    // The end-tag line also gets a filter for the tag handler class when a
                    // definition is supplied.
                    addMethodFilterAttribute(endTagInfo, td.getTagClassName());
                }
                startTagInfo.setProperty("Tag Exit",
                                         new Integer(endTagInfo.getStartLine()));

                // Flag end tags that lie on a different line than their start tag.
                if (startTagInfo.getStartLine() != endTagInfo.getStartLine()) {
                    endTagInfo.setProperty("End Custom Tag",
                                           Boolean.TRUE);
                }
            }
            else {
                // With no recorded start tag, the end tag is flagged as if it were on a separate
                // line.
                endTagInfo.setProperty("End Custom Tag",
                                       Boolean.TRUE);
            }
        }
    }

    /**
     * Appends a generated Java line number; one JSP line can collect several, in the order they
     * are added.
     */
    protected void addCodeInfoAttribute(BaseLineInfo lineInfo, int javaLine) {
        if (lineInfo != null) {
            List lines = (List)lineInfo.getProperty("Java Code");
            if (lines == null) {
                lines = new ArrayList(2);
                lineInfo.setProperty("Java Code", lines);
            }
            lines.add(new Integer(javaLine));
        }
    }

    /**
     * The first BaseLineInfo stored for an element wins; later calls for the same element leave it
     * unchanged.
     */
    protected void setStartTag(DocumentElement e, BaseLineInfo lineInfo) {
        Map startTagLineMap = getJspSource().mStartTagLineMap;
        if (startTagLineMap.get(e) == null) {
            startTagLineMap.put(e, lineInfo);
        }
    }

    /**
     * Records the bean's declared type and its id with its scope, which defaults to "page" when no
     * scope attribute is given.
     */
    protected void addUseBeanProperties(BaseLineInfo lineInfo, DocumentElement element) {
        try {
            // Add mapping for the Type attribute
            // (this type is used in getProperty, setProperty)
            Variable varType = ((UseBeanElem) element).getVariable(0);
            if (varType != null) {
                DataType dataType = varType.getType();
                if (dataType != null) {
                    String userType = dataType.getName();
                    if (userType != null) {
                        addMethodFilterAttribute(lineInfo, userType);
                    }
                }
            }
            // Any exception in this try block is logged at debug level and the rest is skipped, so
            // a failure while reading the type also drops the variable attribute.
            String varName = element.getAttributeValue("id").getString();
            if (varName != null) {
                String s = "page";
                AttributeValue attributeValue =
                    element.getAttributeValue("scope");
                if (attributeValue != null) {
                    String s2 = attributeValue.getString();
                    if (s2 != null) {
                        s = s2;
                    }
                }
                addVariableAttribute(lineInfo, varName, VariableAttribute.enumScope(s));
            }
        }
        catch (Exception ex) {
            mLog.debug(ex);
            // The user type is not found, ignore it.
        }
    }

    /**
     * For an element that names a bean, finds the earlier useBean with that id and records the
     * bean's type and variable in the same way as addUseBeanProperties.
     */
    protected void addBeanProperties(BaseLineInfo lineInfo, DocumentElement element) {
        try {
            // Depends on the useBean having been walked first, since mBeanIdMap is filled only
            // when matchJspTagInternal sees it.
            DocumentElement useBeanElem = getUseBeanElement(element);

            if (useBeanElem != null) {
                // Add mapping for the Type attribute
                // (this type is used in getProperty, setProperty)
                Variable varType = ((UseBeanElem) useBeanElem).getVariable(0);
                if (varType != null) {
                    DataType dataType = varType.getType();
                    if (dataType != null) {
                        String userType = dataType.getName();
                        if (userType != null) {
                            addMethodFilterAttribute(lineInfo, userType);
                        }
                    }
                }

                String varName = ((UseBeanElem) useBeanElem).getAttributeValue("id").getString();
                if (varName != null) {

                    String s = "page";
                    AttributeValue attributeValue =
                        useBeanElem.getAttributeValue("scope");
                    if (attributeValue != null) {
                        String s2 = attributeValue.getString();
                        if (s2 != null) {
                            s = s2;
                        }
                    }
                    addVariableAttribute(lineInfo, varName, VariableAttribute.enumScope(s));
                }
            }
        }
        catch (Exception ex) {
            mLog.debug(ex);
            // The user type is not found, ignore it.
        }
    }

    /**
     * Resolves a prefix and tag name through the document's taglib bindings; the result is null
     * when the prefix is unbound or the definition is not a JspTagDefinition.
     */
    protected JspTagDefinition getTagDefinition(String prefix, String shortName) {
        // Checked only when assertions are enabled.
        assert (prefix != null);
        assert (shortName != null);

        TagLibBinding bind = DocumentUtil.getTagLibBinding(mDocument, prefix);
        if (bind != null) {
            TagDefinition td = bind.getTagLibrary().getTagDefinition(shortName);
            if (!(td instanceof JspTagDefinition)) {
                return null;
            }
            JspTagDefinition result = (JspTagDefinition) td;
            return result;
        }
        return null;
    }

    /**
     * Overridable hook for how an element's tag definition is found.
     */
    protected TagDefinition getTagDefinition(DocumentElement de) {
        TagDefinition td = de.getTagDefinition();
        return td;
    }

// Protected callback/match methods.
// Called for every construction/element of Jsp file (+ included files)
// in their match order.

    // Used by derived classes to match various types of elements
    protected void matchTag(String tagText, int tagOffset) {
    }

    /**
     * Receives scriptlets and expressions from the walk, plus synthetic SERVER_SCRIPT elements
     * built from attribute values.
     */
    protected void matchCodeLines(DocumentElement e) {
    }

    /**
     * Also receives synthetic start-tag elements created from attribute values that hold custom
     * tags.
     */
    protected void matchCustomTag(DocumentElement e, JspTagDefinition td) {
    }

    protected void matchSimpleCustomTag(DocumentElement e, JspTagDefinition td) {
    }

    protected void matchEndCustomTag(DocumentElement e, JspTagDefinition td) {
    }

    protected void matchSimpleEndCustomTag(DocumentElement e, JspTagDefinition td) {
    }

    protected void matchWhiteSpace(DocumentElement e) {
    }

    protected void matchText(DocumentElement e) {
    }

    protected void matchEndJspTag(DocumentElement e) {}

    protected void matchTagTag(DocumentElement e, TagFileDefinition tld) { }

    protected void matchEndTagTag(DocumentElement e, TagFileDefinition tld) { }

    /**
     * Picks a hook by tag name; getProperty and setProperty share matchProperty, and unknown names
     * do nothing.
     */
    protected void matchJspTag(DocumentElement e)
        throws IOException, DocumentException {
        TagDefinition td = e.getTagDefinition();
        String tagName = td.getName();
        if (tagName.equals("include")) {
          matchIclude(e);
        }
        else if (tagName.equals("useBean")) {
          matchUseBean(e);
        }
        else if (tagName.equals("forward")) {
          matchForward(e);
        }
        else if (tagName.equals("getProperty")) {
          matchProperty(e);
        }
        else if (tagName.equals("setProperty")) {
          matchProperty(e);
        }
        else if (tagName.equals("plugin")) {
          matchPlugin(e);
        }
        else if (tagName.equals("invoke")) {
          matchInvoke(e);
        }
        else if (tagName.equals("doBody")) {
          matchDoBody(e);
        }
        else if (tagName.equals("attribute")) {
          matchAttribute(e);
        }
        else if (tagName.equals("body")) {
          matchJspBody(e);
        }
    }
    protected void matchJspBody(DocumentElement e) {}
    /* JSP attribute tag for 2.0*/
    protected void matchAttribute(DocumentElement e) {}
    /* JSP doBody tag for 2.0*/
    protected void matchDoBody(DocumentElement e) {}
    /* JSP invoke tag for 2.0*/
    protected void matchInvoke(DocumentElement e) {}
    /* JSP plugin tag for 1.1*/
    protected void matchPlugin(DocumentElement e) {}
    /* JSP getProerty/setProerty tag for 1.1*/
    protected void matchProperty(DocumentElement e) {}
    /* JSP forward tag for 1.1*/
    protected void matchForward(DocumentElement e) throws IOException {}
    /* JSP use bean tag for 1.1*/
    protected void matchUseBean(DocumentElement e) {}
    /* JSP include tag */
    protected void matchIclude(DocumentElement e) throws IOException {}
    protected void matchHtmlComment(DocumentElement e) {}

    /**
     * Offsets are within the current source, as computed by the caller.
     */
    protected void matchElText(DocumentElement e, int startOffset, int endOffset) {}

    /**
     * The signature is assembled in matchElExpression: parameter signatures inside parentheses,
     * followed by the return type signature.
     */
    protected void matchElFunction(DocumentElement e, int startOffset, int endOffset, String className,
                                   String functionName, String signature) {}

    /**
     * The hook runs first, so it still sees the including file on top of the stack; after that, an
     * include pushes its page as an ignored source and a useBean is recorded by id.
     */
    private void matchJspTagInternal(DocumentElement e)
        throws IOException, DocumentException {


        matchJspTag(e);

        TagDefinition td = e.getTagDefinition();
        String tagName = td.getName();
        if(tagName.equals("include"))
        {
            String jspSourcePath =
                e.getAttributeValue("page").getString();
            changeJspSource(e, jspSourcePath, true);
        }
        else if(tagName.equals("useBean"))
        {
            String varName = e.getAttributeValue("id").getString();
            if(varName != null)
            {
                // A later useBean with the same id replaces the earlier entry, and the map is
                // shared by every file in the walk.
                mBeanIdMap.put(varName, e);
            }
        }
    }

    protected void matchEndTag(DocumentElement e) {}

    protected void matchStartTag(DocumentElement e) {}

    protected void matchEndHtmlTag(DocumentElement e) {}

    /**
     * Splits the tag text into plain runs for matchTag and attribute parts for their own
     * callbacks; offset marks how far tagText has been handed out, and tagOffset is the source
     * offset of that point.
     */
    protected void matchHtmlTag(String tagText, DocumentElement e) {
        // Parse tag to find names, attributes and el objects.

        ScannerTagInfo tagInfo =
          Scanner.scanTag(tagText, e.getDocument());

        SortedMap attrMap = tagInfo.getPosAttributes();
        // If there are attributes, match them for el objects.
        if (attrMap != null && attrMap.size() > 0) {
            // In `<a href="${x}">`, with the quoted value at positions 8 to 14, "<a href=" goes to
            // matchTag, the EL is matched, offset becomes 14, and ">" goes to matchTag afterwards.
            int offset = 0;
            int tagOffset = startOfTagOffset(e);
            Iterator iter = attrMap.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry mapEntry = (Map.Entry) iter.next();
                StringPos key = (StringPos) mapEntry.getKey();
                StringPos value = (StringPos) mapEntry.getValue();

                // A null value means a bare token inside the tag, which may itself be a tag,
                // script or EL; matchNonameAttribute handles it.
                if (value != null) {
                    offset = matchNameAttribute(e, key, value, tagText, offset, tagOffset);
                    // offset moves only when a helper consumes the attribute; otherwise its text
                    // stays in the next plain run.
                    tagOffset = startOfTagOffset(e) + offset;
                }
                else {
                    offset = matchNonameAttribute(e, key, tagText, offset, tagOffset);
                    tagOffset = startOfTagOffset(e) + offset;
                }
            }
            // Passes any text after the last consumed attribute.
            if (tagText.length() > offset) {
                matchTag(tagText.substring(offset), tagOffset);
            }
        } else {
            // No attributes, so the whole tag is one plain run.
            matchTag(tagText, startOfTagOffset(e));
        }
    }


    /**
     * Returns offset unchanged when the value holds nothing special; otherwise it flushes the text
     * before the value to matchTag and returns the value's end.
     */
    private int matchNameAttribute(DocumentElement e, StringPos key, StringPos value, String tagText, int offset, int tagOffset) {

        int quotedLength = 0;
        // Only a leading double quote is stripped, so a value in single quotes keeps its quote
        // characters in attributeText.
        if (value.getString().length() > 0 && value.getString().charAt(0) == '"') {
            quotedLength = 1;
        }
        String attributeText = tagText.substring(value.getStart() + quotedLength,
                                                 value.getEnd() - quotedLength);
        if (attributeText.length() > 0) {
            ScannerTagInfo valueTagInfo = Scanner.scanTag(attributeText, e.getDocument());
            boolean scriptlet = false;
            // tag type 7: scripting
            if (valueTagInfo.getTagType() == ScannerTagInfo.SCRIPTING) {
                // The scan info is taken over the whole tag text, and when it reports a tag, the
                // value is not handled as a server script.
                ScanInfo scanInfo = valueTagInfo.getScriptHandler().getScanInfo(tagText);
                scriptlet = scanInfo != null && scanInfo.isTag();
            }
            if (valueTagInfo.getTagType() == ScannerTagInfo.SCRIPTING && !scriptlet && attributeText.startsWith("<%")) {
                matchTag(tagText.substring(offset, value.getStart()), tagOffset);
                DocumentElement newElement = mDocument.createElement(DocumentElement.SERVER_SCRIPT);
                newElement.setText(attributeText);
                // Model offsets are document offsets, so the synthetic element converts through
                // startOfTagOffset like a real one.
                newElement.setModelOffset(e.getModelOffset() + value.getStart() + quotedLength);
                newElement.setModelLength(attributeText.length());
                matchCodeLines(newElement);
                offset = value.getEnd();

            // tag type 0: start tag
            } else if (valueTagInfo.getTagType() == ScannerTagInfo.START_TAG) {
                String prefix = valueTagInfo.getPrefix();
                String name = valueTagInfo.getName();
                if ((prefix != null) && (name != null)) {
                    JspTagDefinition td = getTagDefinition(prefix, name);
                    if (td != null) {
                        matchTag(tagText.substring(offset, value.getStart()), tagOffset);
                        DocumentElement newElement = mDocument.createTagElement(
                                DocumentElement.START_TAG, prefix, name);
                        newElement.setText(attributeText);
                        newElement.setModelOffset(e.getModelOffset() + value.getStart() + quotedLength);
                        newElement.setModelLength(attributeText.length());
                        // A start tag without "/>" gets a whitespace child, and a self-closing one
                        // is marked self-ended when it is a TagElem.
                        if (!attributeText.endsWith("/>")) {
                            DocumentElement whiteSpace = mDocument.createElement(DocumentElement.WHITE_SPACE);
                            newElement.appendChild(whiteSpace);
                        } else if (newElement instanceof TagElem) {
                            TagElem tagElem = (TagElem) newElement;
                            tagElem.setSelfEnded(true);
                        }
                        matchCustomTag(newElement, td);
                        offset = value.getEnd();
                    }
                }
            // tag type 1: end tag
            } else if (valueTagInfo.getTagType() == ScannerTagInfo.END_TAG) {
                String prefix = valueTagInfo.getPrefix();
                String name = valueTagInfo.getName();
                if ((prefix != null) && (name != null)) {
                    JspTagDefinition td = getTagDefinition(prefix, name);
                    if (td != null) {
                        matchTag(tagText.substring(offset, value.getStart()), tagOffset);
                        DocumentElement newElement = mDocument.createTagElement(
                                DocumentElement.END_TAG, prefix, name);
                        newElement.setText(attributeText);
                        newElement.setModelOffset(e.getModelOffset() + value.getStart() + quotedLength);
                        newElement.setModelLength(attributeText.length());
                        matchEndCustomTag(newElement, td);
                        offset = value.getEnd();
                    }
                }
            } else if (attributeText.startsWith("${") && attributeText.endsWith("}")) {
                matchTag(tagText.substring(offset, value.getStart()), tagOffset);
                AttributeValue attributeValue = e.getAttributeValue(key.getString());
                if (attributeValue != null) {
                    DocumentElement elExpressionElem = attributeValue.getDocElement();
                    if (elExpressionElem != null) {
                        matchElExpression(elExpressionElem,
                                          startOfTagOffset(e) + value.getStart() + quotedLength,
                                          startOfTagOffset(e) + value.getEnd() - quotedLength, true);
                    }
                }
                offset = value.getEnd();
            }
        }
        return offset;
    }

       /**
        * Same idea for a bare token: a custom start or end tag, a server script, or EL parsed by
        * the scan's script handler; other tokens are left in the plain text.
        */
       private int matchNonameAttribute(DocumentElement e, StringPos key, String tagText, int offset, int tagOffset) {
           ScannerTagInfo keyTagInfo = Scanner.scanTag(key.getString(), e.getDocument());
           // tag type 0: start tag
           if (keyTagInfo.getTagType() == ScannerTagInfo.START_TAG) {
               String prefix = keyTagInfo.getPrefix();
               String name = keyTagInfo.getName();
               if ((prefix != null) && (name != null)) {
                   JspTagDefinition td = getTagDefinition(prefix, name);
                   if (td != null) {
                       matchTag(tagText.substring(offset, key.getStart()), tagOffset);
                       DocumentElement newElement = mDocument.createTagElement(
                               DocumentElement.START_TAG, prefix, name);
                       newElement.setText(key.getString());
                       newElement.setModelOffset(e.getModelOffset() + key.getStart());
                       newElement.setModelLength(key.getString().length());
                       // Unlike matchNameAttribute, a self-closing start tag is not marked
                       // self-ended here.
                       if (!key.getString().endsWith("/>")) {
                           DocumentElement whiteSpace = mDocument.createElement(DocumentElement.WHITE_SPACE);
                           newElement.appendChild(whiteSpace);
                       }
                       matchCustomTag(newElement, td);
                       offset = key.getEnd();
                   }
               }
           // tag type 1: end tag
           } else if (keyTagInfo.getTagType() == ScannerTagInfo.END_TAG) {
               String prefix = keyTagInfo.getPrefix();
               String name = keyTagInfo.getName();
               if ((prefix != null) && (name != null)) {
                   JspTagDefinition td = getTagDefinition(prefix, name);
                   if (td != null) {
                       matchTag(tagText.substring(offset, key.getStart()), tagOffset);
                       DocumentElement newElement = mDocument.createTagElement(
                               DocumentElement.END_TAG, prefix, name);
                       newElement.setText(key.getString());
                       newElement.setModelOffset(e.getModelOffset() + key.getStart());
                       newElement.setModelLength(key.getString().length());
                       matchEndCustomTag(newElement, td);
                       offset = key.getEnd();
                   }
               }
           } else  if (key.getString().startsWith("<%")) {
               matchTag(tagText.substring(offset, key.getStart()), tagOffset);
               DocumentElement newElement = mDocument.createElement(DocumentElement.SERVER_SCRIPT);
               newElement.setText(key.getString());
               newElement.setModelOffset(e.getModelOffset() + key.getStart());
               newElement.setModelLength(key.getString().length());
               matchCodeLines(newElement);
               offset = key.getEnd();
           } else if (keyTagInfo.getScriptHandler() != null) {
               // The token is parsed from its own start, and only an EL result is consumed.
               DocumentElement newElement = keyTagInfo.getScriptHandler().parse(key.getString(), 0, key.getString().length(),
                       e.getDocument(), null, null);
               if (newElement instanceof ELExpressionElem) {
                   matchTag(tagText.substring(offset, key.getStart()), tagOffset);
                   newElement.setText(key.getString());
                   newElement.setModelOffset(e.getModelOffset() + key.getStart());
                   newElement.setModelLength(key.getString().length());
                   matchElExpression(newElement, startOfTagOffset(e) + key.getStart(),
                                     startOfTagOffset(e) + key.getEnd(), true);
                   offset = key.getEnd();
               }
           }
           return offset;
       }

    /**
     * Optionally reports the EL text, then walks the expression's fragments and, for each function
     * call whose prefix binds to a TLD library with functions, reports the class, method and
     * signature.
     */
    protected void matchElExpression(DocumentElement elexpElement, int startOffset, int endOffset, boolean matchText) {
        if (matchText) {
            matchElText(elexpElement, startOffset, endOffset);
        }

        try {
            ELIterator elIterator = new ELIterator(elexpElement,
                                                   elexpElement.getText());
            while (elIterator.hasNext()) {
                Object object = elIterator.next();
                // Other fragment kinds are skipped.
                if (object instanceof ELTextFragment.FunctionInvocationOffset) {
                    ELTextFragment.FunctionInvocationOffset functionInvocation =
                        (ELTextFragment.FunctionInvocationOffset) object;
                    TagLibBinding bind = DocumentUtil.getTagLibBinding(elexpElement.getDocument(), functionInvocation.mPrefix);
                    if (bind != null && bind.getTagLibrary() instanceof TldTagLibrary) {
                        if (((TldTagLibrary) bind.getTagLibrary()).hasFunctions()) {
                            TldDocument tldDoc = ((TldTagLibrary) bind.getTagLibrary()).getTldDocument();
                            FunctionElem functionElem = tldDoc.getFunction(functionInvocation.mFunction);
                            if (functionElem != null) {
                                String className = functionElem.getFunctionClass();
                                String signatureStr = functionElem.getFunctionSignature();
                                // The TLD function signature is parsed into method name, parameter
                                // types and return type, each of which SignatureHelper converts.
                                MethodSignatureParser sigParser = new MethodSignatureParser(signatureStr);
                                String[] params = sigParser.getParameterTypes();
                                String methodName = sigParser.getMethodName();
                                String returnType = SignatureHelper.getSignature(sigParser.getReturnType());
                                StringBuffer signatureBuf = new StringBuffer("(");
                                for (int i = 0; i < params.length; i++) {
                                    String paramType = SignatureHelper.getSignature(params[i]);
                                    signatureBuf.append(paramType);
                                }
                                signatureBuf.append(")").append(returnType);
                                matchElFunction(elexpElement, startOffset, endOffset, className, methodName,
                                                signatureBuf.toString());
                            }
                        }
                    }
                }
            }
        } catch (ParseException e1) {
            // A parse error is logged at debug level and ends the walk through that expression's
            // fragments.
            mLog.debug(e1);
        }
    }

    /**
     * True only when the parent tag's definition declares the attribute named by this element's
     * "name" value as a JspTagAttribute marked as a fragment; every missing step gives false.
     */
    protected boolean isFragmentAttribute(DocumentElement e) {
        boolean result = false;
        DocumentElement parentElement = e.getParent();
        if (parentElement != null) {
            TagDefinition parentTagDef = parentElement.getTagDefinition();
            if (parentTagDef != null) {
                AttributeValue attributeValue = e.getAttributeValue("name");
                if (attributeValue != null) {
                    String attributeName = attributeValue.getString();
                    TagAttribute tagAttribute = parentTagDef.getAttribute(attributeName);
                    if (tagAttribute instanceof JspTagAttribute) {
                        JspTagAttribute jspTagAttribute = (JspTagAttribute) tagAttribute;
                        result = jspTagAttribute.isFragment();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns null when no useBean with that id has been seen so far in the walk.
     */
    protected DocumentElement getUseBeanElement(DocumentElement element) {
        String id = element.getAttributeValue("name").getString();
        return (DocumentElement) mBeanIdMap.get(id);
    }

    /**
     * True while only the top-level file is on the stack, meaning the element is not inside an
     * include.
     */
    protected boolean isRootLevel() {
        return mJspStack.size() == 1;
    }

    /**
     * A null path does nothing; a source that cannot be read is logged at info level and not
     * pushed, so the walk keeps using the current source.
     */
    private void changeJspSource(DocumentElement e, String jspSourcePath,
                                 boolean ignore) throws IOException {
        if (jspSourcePath != null) {
            int offsetInSrc = 0;
            try {
                DocumentElement nextElement = e.getNextSibling();
                // The attach position is the next sibling's offset, or the end of the element; an
                // element at 100 with length 30 and no sibling gives 130.
                offsetInSrc = (nextElement != null) ?
                    nextElement.getModelOffset() :
                    e.getModelOffset() + e.getModelLength();
                pushJspSource(new JspSourceData(getJspSource(),
                                                jspSourcePath, offsetInSrc, ignore));
            }
            catch (IOException ioe) {
                // The page source could not be read.
                mLog.info(ioe);
            }
        }
    }

    /**
     * Overridable hook that reads the file's full text content from its URL.
     */
    protected String loadJspSource(URL fileUrl) throws  IOException {
        UrlReader jspReader = new UrlReader(fileUrl);
        String jspSource = jspReader.readTextContent();
        return jspSource;
    }

    /**
     * HTML comments have only their double quotes escaped; other text also has newline, carriage
     * return and tab escaped, so `a"b` plus a newline becomes `a\"b\n`; backslashes are not
     * escaped.
     */
    protected String escapeText(String text) {
        if (text.startsWith("<!--")) {
            text = StringUtil.strReplaceAll(text, "\"", "\\\"");
        } else {
            text = StringUtil.strReplaceAll(text, "\"", "\\\"");
            text = StringUtil.strReplaceAll(text, "\n", "\\n");
            text = StringUtil.strReplaceAll(text, "\r", "\\r");
            text = StringUtil.strReplaceAll(text, "\t", "\\t");
        }
        return text;
    }

    protected String escapeJavaName(String text) {
        // The regex matches a literal dollar and the replacement inserts a backslash before it, so
        // "a$b" becomes "a\$b".
        return text.replaceAll("\\$", "\\\\\\$");
    }

    /**
     * Removes the opening "<%=" or "<%" and the last two characters, so "<%= x %>" becomes " x ";
     * the text must be long enough, since "<%" alone makes substring throw.
     */
    protected String escapeCode(String code) {
        if (code.startsWith("<%=")) {
            code = code.substring(3, code.length() - 2);
        } else if (code.startsWith("<%")) {
            code = code.substring(2, code.length() - 2);
        }
        return code;
    }


    /**
     * Source stack whose top is the last element; pushed by buildForFile and changeJspSource,
     * popped only in buildForFile.
     */
    private List       mJspStack = new ArrayList();
    /**
     * useBean id to element, filled by matchJspTagInternal and read by getUseBeanElement; never
     * cleared during a walk.
     */
    private Map mBeanIdMap = new HashMap();

    protected WebApp mWebApp;
    protected String mJspFile;

    protected Document mDocument;

    /**
     * One logger shared by all instances.
     */
    protected static final Log mLog = LogMgr.getLog("debugger.linemap");
}
