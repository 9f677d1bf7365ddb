/*
 * Builds a refined JSP-to-Java line map for one JSP compiled by WebLogic, starting from a coarse
 * line map and the text of the generated Java file. Each overridden match method takes one JSP
 * element and looks up the coarse LineInfo entries for its JSP line. It then searches the Java
 * text with regular expressions for generated markers (tag markers, include and forward blocks,
 * bean blocks, attribute setters) and adds narrower LineInfo entries with attributes to
 * mDecoratedMap. The searches share one forward-moving cursor (mLastOffset, mLastLine) and never
 * look before it, so elements must be handled in the order their generated code appears. decorate
 * runs the base class's buildForFile, and getDecoratedMap returns the result.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.util.UrlUtil;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspLineNumberMap;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.LineInfo;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.MapBuilder;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.util.LineNumberUtil;
import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.elemkit.IncludeElem;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebLogicMapBuilder extends MapBuilder {
    /**
     * Reads the Java file URL, file name and class name from the coarse map's properties to create
     * an empty decorated map for the same generated class; the coarse map and Java text are kept
     * for the match methods.
     */
    public WebLogicMapBuilder(ServerConfiguration serverConfig, DebugConfiguration debugConfig, String jspFile,
            String javaFile, String javaSource, LineMap lineMap) {
        super(debugConfig.getWebApp(), jspFile);
        mDebugConfig = debugConfig;
        mServerConfig = serverConfig;
        // The services turn JSP page paths into generated Java file paths, which the include and
        // forward handling needs to name the target's class.
        mServices = serverConfig.getJspServices(debugConfig);
        mJavaFile = javaFile;
        mLineMap = lineMap;
        mJavaSource = javaSource;
        URL url = (URL) lineMap.getProperty("JAVA_FILE_URL");
        String fileName = (String) lineMap.getProperty("JAVA_FILE_NAME");
        String className = (String) lineMap.getProperty("CLASS_NAME");
        mDecoratedMap = new JspLineNumberMap(jspFile, url, new File(fileName), className);
    }

    /**
     * Handles a custom tag's end: for each coarse entry on the end tag's JSP line, finds the tag
     * marker and the next boundary in the Java text, then maps the tag's start line onto that Java
     * span. Entries with no marker in range are skipped.
     */
    @Override
    protected void matchEndCustomTag(DocumentElement element, JspTagDefinition definition) {
        int startOffset = startOfTagOffset(element);
        int startLine = lineFromOffset(startOffset);
        int endOffset = endOfTagOffset(element);
        int endLine = lineFromOffset(endOffset);
        // Coarse entries come from the tag's end line while the decorated entries carry its start
        // line, so a multi-line tag is reported at the line it opens on.
        Iterator iter = mLineMap.getLineInfoData(getJspSource().mFilePath.getPath(), endLine).iterator();
        while (iter.hasNext()) {
            LineInfo lineInfo = (LineInfo) iter.next();
            int beginTagLine = locateStartTag(lineInfo);
            if (beginTagLine != -1) {
                int endTagLine = locateEndTag(lineInfo);
                assert endTagLine != -1;
                LineInfo decoratedLineInfo = new LineInfo(lineInfo.mFileName, startLine, 1, beginTagLine, endTagLine
                        - beginTagLine + 1);
                mDecoratedMap.add(decoratedLineInfo);
                addEndTagAttributes(decoratedLineInfo, element, definition);
                addMethodFilterAttribute(decoratedLineInfo, definition.getTagClassName());
            }
        }
    }

    /*
     * StartTag
     */
    @Override
    protected void matchCustomTag(DocumentElement element, JspTagDefinition definition) {
        // Handles a custom tag's start the same way as the end tag, but also records the Java
        // lines of setters for request-time attributes and, for include elements, the included
        // page's entry method.
        int startOffset = startOfTagOffset(element);
        int startLine = lineFromOffset(startOffset);
        int offset = endOfTagOffset(element);
        int line = lineFromOffset(offset);
        Iterator iter = mLineMap.getLineInfoData(getJspSource().mFilePath.getPath(), line).iterator();
        while (iter.hasNext()) {
            LineInfo lineInfo = (LineInfo) iter.next();
            int beginTagLine = locateStartTag(lineInfo);
            if (beginTagLine != -1) {
                int start = beginTagLine;
                // Last Java line covered by the coarse entry; start 100, increment 3 and repeat
                // count 2 give 100 + 3*2 - 1 = 105.
                int end = lineInfo.mOutputStartLine + lineInfo.mOutputLineIncrement * lineInfo.mRepeatCount - 1;
                // Setters must be found before locateEndTag runs: that call moves the cursor to
                // the next boundary, and checkForCodeLines only searches from the cursor onward,
                // so setters in between would be missed.
                int codeLines[] = checkForCodeLines(element, definition, start, end);
                int endTagLine = locateEndTag(lineInfo);
                assert endTagLine != -1;
                LineInfo decoratedLineInfo = new LineInfo(lineInfo.mFileName, startLine, 1, beginTagLine, endTagLine
                        - beginTagLine + 1);
                mDecoratedMap.add(decoratedLineInfo);
                setStartTag(element, decoratedLineInfo);
                addMethodFilterAttribute(decoratedLineInfo, definition.getTagClassName());
                // Each Java line holding a setter call is attached to the tag's entry as code
                // info.
                for (int i = 0, n = codeLines.length; i < n; i++)
                    addCodeInfoAttribute(decoratedLineInfo, codeLines[i]);
                // An include whose target URL lies under the web app root also gets the target's
                // generated class and entry method as a method filter; a target outside the root,
                // or with no Java file or class name, adds nothing.
                if (element instanceof IncludeElem) {
                    IncludeElem include = (IncludeElem) element;
                    URL url = include.getIncludeUrl();
                    if (url != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), url)) {
                        String page = UrlUtil.getRelativePath(mWebApp.getRootUrl().getPath(), url.getPath());
                        String javaFileName = mServices.toJavaFilePath(page);
                        if (javaFileName != null) {
                            String className = WeblogicJspServices.className(javaFileName);
                            if (className != null)
                                addMethodFilterAttribute(decoratedLineInfo, className, WeblogicJspServices
                                        .entryMethodName(), WeblogicJspServices.entryMethodSignature(), page);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds, within Java lines startLine..endLine, the setter calls generated for attributes whose
     * value is a request-time expression, and returns their Java lines in ascending order, leaving
     * the cursor at the last one. Returns an empty array when nothing qualifies or matches.
     */
    private int[] checkForCodeLines(DocumentElement element, JspTagDefinition definition, int startLine, int endLine) {
        if (mLastLine < startLine) {
            mLastOffset = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, startLine);
            mLastLine = startLine;
        }
        int end = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, endLine);
        List codeOffsets = new ArrayList(1);
        List attributes = element.getAttributeNames();
        // Tag variables are matched as underscore, prefix, underscore, tag name, digits; prefix c
        // and tag out give the regex _c_out[0-9]+.
        String varName = element.getTagPrefix() + "_" + definition.getName();
        varName = "_" + varName + "[0-9]+";
        for (Iterator iter = attributes.iterator(); iter.hasNext();) {
            String attributeName = (String) iter.next();
            AttributeValue attributeValue = element.getAttributeValue(attributeName);
            if (attributeValue == null)
                continue;
            String attribute = attributeValue.getString();
            // Only values of the form <%= ... %> produce a setter containing the expression text;
            // static values are skipped.
            if (!(attribute.startsWith("<%=") && attribute.endsWith("%>")))
                continue;
            // Strips the three-character opener and two-character closer; for attribute value set
            // to <%= user.getName() %> the escaped, trimmed text is user.getName.., so the pattern
            // becomes the variable regex followed by \.setValue\(user.getName..\);.
            attribute = attribute.substring(3, attribute.length() - 2);
            attribute = escapeRegexp(attribute).trim();
            if (attribute.length() > 0) {
                String pattern = varName + "\\.set" + Character.toUpperCase(attributeName.charAt(0))
                        + attributeName.substring(1) + "\\(" + attribute + "\\);";
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(mJavaSource);
                // A match counts only if it starts at or after the cursor and ends by the end
                // offset, which keeps setters of later tags out.
                if (m.find(mLastOffset) && m.end() <= end)
                    codeOffsets.add(new Integer(m.end()));
            }
        }

        // Attributes are visited in attribute order, not source order; sorting the offsets lets
        // each line be computed forward from the previous match while the cursor advances.
        Collections.sort(codeOffsets);
        int codeLines[] = new int[codeOffsets.size()];
        for (int i = 0, n = codeLines.length; i < n; i++) {
            int offset = ((Integer) codeOffsets.get(i)).intValue();
            codeLines[i] = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, offset);
            mLastLine = codeLines[i];
            mLastOffset = offset;
        }
        return codeLines;
    }

    /**
     * Replaces every character other than letters, digits and whitespace with '.', which matches
     * any single character, so regex metacharacters in the expression cannot break or change the
     * pattern; a+b(c) becomes a.b.c..
     */
    private String escapeRegexp(String attribute) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0, n = attribute.length(); i < n; i++) {
            if (!Character.isLetterOrDigit(attribute.charAt(i)) && !Character.isWhitespace(attribute.charAt(i)))
                buffer.append('.');
            else
                buffer.append(attribute.charAt(i));
        }
        return buffer.toString();
    }

    /*
     * CodeLines
     */
    @Override
    protected void matchCodeLines(DocumentElement element) {
        // Maps a scriptlet or expression line by line. The offsets skip the two-character <%
        // opener and stop before %>; for <%= the start moves one further past the equals sign.
        int startOffset = startOfTagOffset(element) + 2;
        int startLine = lineFromOffset(startOffset);
        int endOffset = endOfTagOffset(element) - 2;
        String text = element.getText();
        if (text.startsWith("<%="))
            startOffset++;
        // count numbers the Java lines emitted so far and is added to the element's first JSP
        // line, so the Java lines map one to one onto consecutive JSP lines from there.
        int count = 0;
        for (int line = lineFromOffset(startOffset), n = lineFromOffset(endOffset); line <= n; line++) {
            for (Iterator iter = mLineMap.getLineInfoData(getJspSource().mFilePath.getPath(), line).iterator(); iter
                    .hasNext();) {
                LineInfo lineInfo = (LineInfo) iter.next();
                for (int k = lineInfo.mRepeatCount, i = 0; i < k; i++) {
                    int j = lineInfo.mOutputStartLine + i * lineInfo.mOutputLineIncrement;
                    for (int m = lineInfo.mOutputStartLine + (i + 1) * lineInfo.mOutputLineIncrement; j < m; j++) {
                        LineInfo decoratedLineInfo = new LineInfo(lineInfo.mFileName, startLine + count, 1, j, 1);
                        mDecoratedMap.add(decoratedLineInfo);
                        addCodeInfoAttribute(decoratedLineInfo, j);
                        count++;
                    }

                }
            }
        }

    }

    /*
     * Include
     */
    @Override
    protected void matchIclude(DocumentElement element) throws IOException {
        // Maps an include action to the include block generated for it. Page values that are empty
        // or start with < or ${ are not literal paths and are left unmapped.
        String page = element.getAttributeValue("page").getString();
        if (page == null || page.length() == 0 || page.startsWith("<") || page.startsWith("${"))
            return;
        int jspStartOffset = startOfTagOffset(element);
        int jspStartLine = lineFromOffset(jspStartOffset);
        int jspEndOffset = endOfTagOffset(element);
        int jspEndLine = lineFromOffset(jspEndOffset);
        String parentPath = getJspSource().mFilePath.getPath();
        // The page is resolved relative to the current JSP; its generated class, when found,
        // becomes the method filter on the include entry.
        String pagePath = normalizeFile(getJspSource(), page).getPath();
        String className = null;
        String javaFilePath = mServices.toJavaFilePath(pagePath);
        if (javaFilePath != null)
            className = WeblogicJspServices.className(javaFilePath);
        for (Iterator iter = mLineMap.getLineInfoData(parentPath, jspEndLine).iterator(); iter.hasNext();) {
            LineInfo lineInfo = (LineInfo) iter.next();
            // Both / and \ in the path become '.', matching either separator in the generated
            // comment; the .? before the path allows one extra character, such as a leading slash.
            String pagePattern = pagePath.replaceAll("\\\\", ".").replaceAll("/", ".");
            String include = "\\{ /\\* include block for '.?" + pagePattern
                    + "' \\*/.*?\\} /\\* end include block for '.?" + pagePattern + "' \\*/";
            int startLine = lineInfo.mOutputStartLine;
            int endLine = lineInfo.mOutputStartLine + lineInfo.mOutputLineIncrement * lineInfo.mRepeatCount - 1;
            if (mLastLine < startLine) {
                mLastOffset = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, startLine);
                mLastLine = startLine;
            }
            // The bound is the offset of the line after the range, so a match may end anywhere on
            // the range's last line.
            int end = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, endLine + 1);
            // Flag 32 is Pattern.DOTALL, so .*? can span the block's lines; being reluctant, it
            // stops at the first matching end comment.
            Pattern pattern = Pattern.compile(include, 32);
            Matcher matcher = pattern.matcher(mJavaSource);
            // The cursor moves first to the match start and then to its end, so each line
            // conversion steps forward from a known position and the cursor finally rests at the
            // block's end.
            if (matcher.find(mLastOffset) && matcher.end() <= end) {
                int beginIncludeLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.start());
                mLastOffset = matcher.start();
                mLastLine = beginIncludeLine;
                int endIncludeLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.end());
                mLastOffset = matcher.end();
                mLastLine = endIncludeLine;
                LineInfo decoratedLineInfo = new LineInfo(lineInfo.mFileName, jspStartLine, 1, beginIncludeLine,
                        endIncludeLine - beginIncludeLine + 1);
                mDecoratedMap.add(decoratedLineInfo);
                if (className != null) {
                    addMethodFilterAttribute(decoratedLineInfo, className, WeblogicJspServices.entryMethodName(),
                            WeblogicJspServices.entryMethodSignature(), pagePath);
                }
            }
        }
    }

    /*
     * Forward
     */
    @Override
    protected void matchForward(DocumentElement element) throws IOException {
        // Maps a forward action to the generated code running from a forwarding request comment to
        // the next return statement. Empty pages and pages resolving outside the web app root are
        // skipped.
        String page = element.getAttributeValue("page").getString();
        if (page == null || page.length() == 0)
            return;
        int jspStartOffset = startOfTagOffset(element);
        int jspStartLine = lineFromOffset(jspStartOffset);
        int jspEndOffset = endOfTagOffset(element);
        int jspEndLine = lineFromOffset(jspEndOffset);
        String parentPath = getJspSource().mFilePath.getPath();
        URL pageUrl = UrlUtil.resolveUri(mWebApp.getRootUrl(), page);
        if (pageUrl == null || !UrlUtil.isParentUrl(mWebApp.getRootUrl(), pageUrl))
            return;
        String path = normalizeFile(getJspSource(), page).getPath();
        String javaFileName = mServices.toJavaFilePath(path);
        String className = null;
        if (javaFileName != null)
            className = WeblogicJspServices.className(javaFileName);
        for (Iterator iter = mLineMap.getLineInfoData(parentPath, jspEndLine).iterator(); iter.hasNext();) {
            LineInfo lineInfo = (LineInfo) iter.next();
            // With DOTALL and a reluctant .*?, the match ends at the first return; following the
            // comment, and must finish within the coarse entry's range.
            String forward = "//forwarding request.*?return;";
            int startLine = lineInfo.mOutputStartLine;
            int endLine = lineInfo.mOutputStartLine + lineInfo.mOutputLineIncrement * lineInfo.mRepeatCount - 1;
            if (mLastLine < startLine) {
                mLastOffset = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, startLine);
                mLastLine = startLine;
            }
            int end = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, endLine + 1);
            Pattern pattern = Pattern.compile(forward, 32);
            Matcher matcher = pattern.matcher(mJavaSource);
            if (matcher.find(mLastOffset) && matcher.end() <= end) {
                int beginForwardLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.start());
                mLastOffset = matcher.start();
                mLastLine = beginForwardLine;
                int endForwardLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.end());
                mLastOffset = matcher.end();
                mLastLine = endForwardLine;
                LineInfo decoratedLineInfo = new LineInfo(lineInfo.mFileName, jspStartLine, 1, beginForwardLine,
                        endForwardLine - beginForwardLine + 1);
                mDecoratedMap.add(decoratedLineInfo);
                if (className != null) {
                    addMethodFilterAttribute(decoratedLineInfo, className, WeblogicJspServices.entryMethodName(),
                            WeblogicJspServices.entryMethodSignature(), path);
                }
            }
        }
    }

    /*
     * UseBean
     */
    @Override
    protected void matchUseBean(DocumentElement element) {
        // Maps a useBean action to its generated block, which starts with a declaration of the
        // bean type set to null and ends at the end bean instantiation block comment, then
        // attaches the bean's properties to the entry.
        int jspStartOffset = startOfTagOffset(element);
        int jspStartLine = lineFromOffset(jspStartOffset);
        int jspEndOffset = endOfTagOffset(element);
        int jspEndLine = lineFromOffset(jspEndOffset);
        String parentPath = getJspSource().mFilePath.getPath();
        for (Iterator iter = mLineMap.getLineInfoData(parentPath, jspEndLine).iterator(); iter.hasNext();) {
            LineInfo lineInfo = (LineInfo) iter.next();
            element.getAttributeValue("id").getString();
            // The type attribute takes precedence over class; when neither is present and
            // assertions are off, the type stays <not found>.
            String type = "<not found>";
            AttributeValue classAttribute = element.getAttributeValue("class");
            if (classAttribute != null) {
                String className = classAttribute.getString();
                AttributeValue typeAttribute = element.getAttributeValue("type");
                type = typeAttribute != null ? typeAttribute.getString() : className;
            } else {
                AttributeValue typeAttribute = element.getAttributeValue("type");
                if (typeAttribute != null)
                    type = typeAttribute.getString();
                else
                    assert typeAttribute != null;
            }
            // Dots in the type are escaped to match literally; a.b.Bean gives a\.b\.Bean \S+ =
            // null; followed by any text up to the end comment.
            String useBean = type.replaceAll("\\.", "\\\\.")
                    + " \\S+ = null;.*?\\} // end bean instantiation block\\.\\.\\.";
            int startLine = lineInfo.mOutputStartLine;
            int endLine = lineInfo.mOutputStartLine + lineInfo.mOutputLineIncrement * lineInfo.mRepeatCount - 1;
            if (mLastLine < startLine) {
                mLastOffset = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, startLine);
                mLastLine = startLine;
            }
            int end = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, endLine + 1);
            Pattern pattern = Pattern.compile(useBean, 32);
            Matcher matcher = pattern.matcher(mJavaSource);
            if (matcher.find(mLastOffset) && matcher.end() <= end) {
                int beginUseBeanLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.start());
                mLastOffset = matcher.start();
                mLastLine = beginUseBeanLine;
                int endUseBeanLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.end());
                mLastOffset = matcher.end();
                mLastLine = endUseBeanLine;
                LineInfo decoratedLineInfo = new LineInfo(lineInfo.mFileName, jspStartLine, 1, beginUseBeanLine,
                        endUseBeanLine - beginUseBeanLine + 1);
                mDecoratedMap.add(decoratedLineInfo);
                addUseBeanProperties(decoratedLineInfo, element);
            }
        }

    }

    /*
     * Property
     */
    @Override
    protected void matchProperty(DocumentElement element) {
        // Maps a property element without searching the Java text: each coarse entry on the end
        // line is copied with its output start and increment and relabelled with the element's
        // start line, leaving the cursor unchanged.
        int jspStartOffset = startOfTagOffset(element);
        int jspStartLine = lineFromOffset(jspStartOffset);
        int jspEndOffset = endOfTagOffset(element);
        int jspEndLine = lineFromOffset(jspEndOffset);
        String parentPath = getJspSource().mFilePath.getPath();
        for (Iterator iter = mLineMap.getLineInfoData(parentPath, jspEndLine).iterator(); iter.hasNext();) {
            LineInfo lineInfo = (LineInfo) iter.next();
            LineInfo decoratedLineInfo = new LineInfo(lineInfo.mFileName, jspStartLine, 1, lineInfo.mOutputStartLine,
                    lineInfo.mOutputLineIncrement);
            mDecoratedMap.add(decoratedLineInfo);
            addBeanProperties(decoratedLineInfo, element);
        }

    }

    /**
     * Converts a character offset in the JSP source to its JSP line number.
     */
    private int lineFromOffset(int offset) {
        int line = getJspSource().getJspLine(offset);
        return line;
    }

    /**
     * Finds the next tag marker comment after the cursor and returns the Java line on which it
     * ends, moving the cursor just past it. Returns -1 after logging when no marker follows or the
     * first one lies past the coarse entry's range; callers then skip that entry.
     */
    private int locateStartTag(LineInfo lineInfo) {
        // The ^ and $ are escaped so the marker text matches literally.
        String tagCodeGen = "//\\^%\\$__TAG_CODEGEN";
        int startLine = lineInfo.mOutputStartLine;
        int endLine = lineInfo.mOutputStartLine + lineInfo.mOutputLineIncrement * lineInfo.mRepeatCount - 1;
        if (mLastLine < startLine) {
            mLastOffset = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, startLine);
            mLastLine = startLine;
        }
        int end = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, endLine + 1);
        Pattern pattern = Pattern.compile(tagCodeGen);
        Matcher matcher = pattern.matcher(mJavaSource);
        if (matcher.find(mLastOffset)) {
            if (matcher.end() <= end) {
                int beginTagLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.end());
                mLastOffset = matcher.end();
                mLastLine = beginTagLine;
                return beginTagLine;
            }
            mLog.info("Failed to locate the start of the tag inside the region " + mJavaFile + " " + startLine + " - "
                    + endLine);
        } else
            mLog.info("Failed to locate the start of the tag " + mJavaFile + " " + startLine + " - " + endLine);
        return -1;
    }

    private int locateEndTag(LineInfo lineInfo) {
        // Matches either the next tag marker or the TagExtra Vars declaration comment, whichever
        // comes first.
        String tagCodeGen = "(//\\^%\\$__TAG_CODEGEN)|(/\\*\\*\\* declare & sync \\S+ TagExtra Vars here \\*\\*\\*/)";
        int startLine = lineInfo.mOutputStartLine;
        int endLine = lineInfo.mOutputStartLine + lineInfo.mOutputLineIncrement * lineInfo.mRepeatCount - 1;
        if (mLastLine < startLine) {
            mLastOffset = LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, startLine);
            mLastLine = startLine;
        }
        LineNumberUtil.getOffset(mJavaSource, mLastOffset, mLastLine, endLine);
        Pattern pattern = Pattern.compile(tagCodeGen);
        Matcher matcher = pattern.matcher(mJavaSource);
        // Unlike locateStartTag this search has no upper bound. The cursor is left at the match
        // start rather than its end, so when the boundary is itself a tag marker the next
        // locateStartTag finds it again as the following tag's start.
        if (matcher.find(mLastOffset)) {
            int line = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matcher.start());
            mLastOffset = matcher.start();
            mLastLine = line;
            return line;
        }
        return -1;
    }

    /**
     * Filled by the match methods while decorate runs.
     */
    public LineMap getDecoratedMap() {
        return mDecoratedMap;
    }

    /**
     * Builds the decorated map; failures are logged at debug level and rethrown as
     * RuntimeException only when throwException is true, otherwise the partly built map is kept.
     * The finally block stores mDocument under DOCUMENT in every case.
     */
    public void decorate(boolean throwException) {
        try {
            buildForFile();
        } catch (Exception e) {
            mLog.debug(e);
            if (throwException)
                throw new RuntimeException(e);
        } finally {
            assert mDecoratedMap != null;
            mDecoratedMap.setProperty("DOCUMENT", mDocument);
        }
    }

    private DebugConfiguration mDebugConfig;
    private ServerConfiguration mServerConfig;
    private JspServices mServices;
    private String mJavaFile;
    /**
     * Full text of the generated Java file; all regex searches and offset-to-line conversions run
     * on it.
     */
    private String mJavaSource;
    /**
     * Coarse map passed in, queried by JSP path and line and never modified here.
     */
    private LineMap mLineMap;
    private JspLineNumberMap mDecoratedMap;
    private int mLastOffset = 0;
    private int mLastLine = 1;
}
