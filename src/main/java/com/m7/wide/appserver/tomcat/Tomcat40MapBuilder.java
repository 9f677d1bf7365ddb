/*
 * Builds a line map that links lines of a JSP page to lines of the Java servlet source generated
 * from it. It finds the blocks the generator brackets with "// begin
 * [file=...;from=(line,col);to=(line,col)]" and "// end" comments. The inherited build process
 * calls the match methods for each kind of JSP element. Each match method turns the element's
 * position into a begin-comment regex and records the Java lines inside the block as a LineInfo,
 * adding bean, include, forward or code attributes. Two cursors, one in the Java text and one in
 * the JSP text, only move forward, so elements must be matched in document order.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.appserver.JspLineNumberMap;
import com.m7.wide.appserver.LineInfo;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.MapBuilder;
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

public class Tomcat40MapBuilder
extends MapBuilder
{
  /**
   * Scan cursor into the Java source: mLastOffset is a character offset and mLastLine the
   * one-based line at that offset, so line counting can resume from here instead of from the top.
   */
  private int mLastLine = 1;
  private int mLastOffset = 0;
  private String mJavaSource;
  private Tomcat40LineMapper mLineMapper;
  private JspLineNumberMap mLineMap;
  private Pattern mBeginLineCommentPattern;
  private Pattern mEndLineCommentPattern;
  /**
   * Last LineInfo built by updateRange; it is used to drop consecutive duplicates and is the
   * target that callers attach attributes to.
   */
  private LineInfo mLastLineInfo = null;
  private String mJavaFile;
  
  public Tomcat40MapBuilder(
    Tomcat40LineMapper lineMapper,
    String jspFile,
    String javaFile)
  {
    super(lineMapper.getWebApp(), jspFile);

    mJavaFile = javaFile;
    mLineMapper = lineMapper;

    // The "from" and "to" pairs in the generated comment are zero-based line and column numbers;
    // groups 2 to 5 capture them, and group 1 captures the JSP path without its leading slash.
    mBeginLineCommentPattern =
      Pattern.compile("\\s*// begin \\[file=\"/([^\"]+.jsp)\";from=\\(([0-9]+),([0-9]+)\\);to=\\(([0-9]+),([0-9]+)\\)\\]");
    mEndLineCommentPattern =
      Pattern.compile("\\s*// end");
  }

  public LineMap buildMap(boolean throwException)
  {
    // A null URL means no generated Java file was located, so no map is built.
    URL javaFileUrl = mLineMapper.findFile(mJspFile, mJavaFile);
    
    if (javaFileUrl == null)
      return null;
      
    mLineMap = new JspLineNumberMap(mJspFile, javaFileUrl, new File(mJavaFile),
      mLineMapper.getJspServices().getClassName(mJavaFile));
    
    // Parsing failures are logged, and by default the partial map is still returned; with
    // throwException set they are rethrown wrapped in a RuntimeException. The parsed document is
    // attached to the map in every case.
    try
    {
      mJavaSource = new UrlReader(javaFileUrl).readTextContent();
      buildForFile();
    }
    catch (Exception e)
    {
      mLog.debug(e);
      if (throwException)
        throw new RuntimeException(e);
    }
    finally
    {
      mLineMap.setProperty("DOCUMENT", mDocument);
    }
    
    return mLineMap;
  }
  
  protected void matchProperty(DocumentElement element)
  {
    ElementInfo elementInfo = getElementInfo(element);
    LineInfo lineInfo = lineForElement(elementInfo);
    if (lineInfo != null)
    {
      addBeanProperties(lineInfo, element);
    }
  }
  
  /**
   * Adds an entry-method filter for the target page only when the forward target resolves to a URL
   * under the web application root and has a generated Java file.
   */
  protected void matchForward(DocumentElement element) throws IOException
  {
    ElementInfo elementInfo = getElementInfo(element);
    LineInfo lineInfo = lineForElement(elementInfo);
    if (lineInfo != null)
    {
      String page = element.getAttributeValue("page").getString();
      if (page != null && page.length() > 0)
      {
        URL pageUrl = UrlUtil.resolveUri(mWebApp.getRootUrl(), page);
        
        if (pageUrl != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), pageUrl))
        {
          String path = normalizeFile(getJspSource(), page).getPath();
          String javaFileName = mLineMapper.getJspServices().toJavaFilePath(path);
          if (javaFileName != null)
          {
            String className = mLineMapper.getJspServices().getClassName(javaFileName);
            addMethodFilterAttribute(lineInfo,
                className,
                Tomcat40JspServices.entryMethodName(),
                Tomcat40JspServices.entryMethodSignature(),
                path);
          }
        }
      }
    }
  }
  
  protected void matchUseBean(DocumentElement element)
  {
    ElementInfo elementInfo = getElementInfo(element);
    LineInfo lineInfo = lineForElement(elementInfo);
    if (lineInfo != null)
    {
      addUseBeanProperties(lineInfo, element);
    }
  }

  /**
   * Page values starting with "<" or "${" are runtime expressions rather than static paths, so no
   * target class can be derived for them.
   */
  protected void matchIclude(DocumentElement element)
    throws IOException
  {
    ElementInfo elementInfo = getElementInfo(element);
    LineInfo lineInfo = lineForElement(elementInfo);
    
    if (lineInfo != null)
    {
      String page = element.getAttributeValue("page").getString();
      if (page != null && page.length() > 0 && !page.startsWith("<") && !page.startsWith("${"))
      {
        String path = normalizeFile(getJspSource(), page).getPath();
        String javaFileName = mLineMapper.getJspServices().toJavaFilePath(path);
        if (javaFileName != null)
        {
          String className = mLineMapper.getJspServices().getClassName(javaFileName);
          addMethodFilterAttribute(lineInfo,
              className,
              Tomcat40JspServices.entryMethodName(),
              Tomcat40JspServices.entryMethodSignature(),
              path);
        }
      }
    }
  }

  /**
   * Java lines start through end, inclusive, are mapped to a single JSP line; for example start 11
   * and end 12 give a span of 2 lines. Adding the same info twice in a row is suppressed, but
   * mLastLineInfo is still updated.
   */
  private void updateRange(File file, int line, int start, int end)
  {
    LineInfo info = new LineInfo(file, line, 1, start, end - start + 1);
    
    if (!info.equals(mLastLineInfo))
      mLineMap.add(info);
    mLastLineInfo = info;
  }

  protected void matchEndCustomTag(DocumentElement element, JspTagDefinition definition)
  {
    startOfTagOffset(element);
    int elementEndOffset = endOfTagOffset(element);
    Matcher m = mBeginLineCommentPattern.matcher(mJavaSource);
    int savedOffset = mLastOffset;
    int savedLine = mLastLine;

    // Scans every begin comment after the cursor, since the comment for the end tag cannot be
    // built from the element alone; each candidate is checked by converting its "to" position back
    // into a JSP offset.
    while (m.find(mLastOffset))
    {
      mLastLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());
      mLastOffset = m.end();
      
      String fileName = m.group(1);
      if (!getJspSource().mFilePath.equals(new File(fileName)))
        continue;
      String lineStart = m.group(2);
      String lineStartOffset = m.group(3);
      String lineEnd = m.group(4);
      String lineEndOffset = m.group(5);
      
      // The comment uses zero-based lines, and the JSP helpers use one-based lines.
      int jspStartLine = Integer.parseInt(lineStart) + 1;
      int jspEndLine = Integer.parseInt(lineEnd) + 1;
      
      int startJspOffset =
        getJspSource().getJspOffset(jspStartLine) + Integer.parseInt(lineStartOffset);
      int endJspOffset =
        getJspSource().getJspOffset(jspEndLine) + Integer.parseInt(lineEndOffset);
      
      // The generated "to" column points one past the tag's last character, so the block matches
      // when it ends right after this element.
      if (endJspOffset == elementEndOffset + 1)
      {
        // The begin tag matches the end tag ...
        Matcher em = mEndLineCommentPattern.matcher(mJavaSource);
        if (!em.find(mLastOffset))
          continue;
          
        int start = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());
        int end = LineNumberUtil.getLine(mJavaSource, m.end(), start, em.start());
        mLastOffset = em.start();
        mLastLine = end;
        updateRange(getJspSource().mFilePath, jspStartLine, start + 1, end);

        // Add attributes
        if (element.getType() == DocumentElement.END_TAG)
          addEndTagAttributes(mLastLineInfo, element, definition);
        return;
      }
    }
    // No matching block was found, so the cursor goes back to where the search started.
    mLastOffset = savedOffset;
    mLastLine = savedLine;
  }
  
  /**
   * Loops because a tag can produce several generated blocks with the same begin comment; each
   * lineForElement call moves the cursor past the block it found, and the loop stops once no
   * further non-empty block is found.
   */
  protected void matchCustomTag(DocumentElement element, JspTagDefinition definition)
  {
    boolean isInclude = element instanceof IncludeElem;
    ElementInfo elementInfo = getElementInfo(element);
    
    LineInfo lineInfo;
    for (lineInfo = lineForElement(element, definition, elementInfo);
         lineInfo != null;
         lineInfo = lineForElement(element, definition, elementInfo))
    {
      setStartTag(element, lineInfo);
      addMethodFilterAttribute(lineInfo,
        definition.getTagClassName());
      if (isInclude)
      {
        IncludeElem include = (IncludeElem) element;
        URL url = include.getIncludeUrl();
        if (url != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), url))
        {
          // The include URL is turned into a path relative to the web application root so the JSP
          // services can map it to its generated Java file.
          String page = UrlUtil.getRelativePath(mWebApp.getRootUrl().getPath(), url.getPath());
          String javaFileName = mLineMapper.getJspServices().toJavaFilePath(page);
          if (javaFileName != null)
          {
            String className = mLineMapper.getJspServices().getClassName(javaFileName);
            addMethodFilterAttribute(lineInfo,
                className,
                Tomcat40JspServices.entryMethodName(),
                Tomcat40JspServices.entryMethodSignature(),
                page);
          }
        }
      }
    }
  }

  protected void matchCodeLines(DocumentElement element)
  {
    String text = element.getText();
    // The "from" column skips the opening delimiter: 2 characters for "<%", 3 for "<%=". The end
    // delta of -2 drops the closing "%>".
    int delta = 2;

    if (text.startsWith("<%="))
      delta = 3;
    
    ElementInfo elementInfo = getElementInfo(element, delta, -2);
    Pattern elementPattern = Pattern.compile(elementInfo.mPattern);

    Matcher m = elementPattern.matcher(mJavaSource);

    // Find the begin comment
    while (m.find(mLastOffset))
    {
      mLastLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());
      mLastOffset = m.end();
      
      Matcher em = mEndLineCommentPattern.matcher(mJavaSource);
      // Find the end comment
      if (em.find(mLastOffset))
      {
        int start = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());
        int end = LineNumberUtil.getLine(mJavaSource, m.end(), start, em.start());
        mLastOffset = em.start();
        mLastLine = end;

        int current = elementInfo.mStartLine;
        // Scriptlet lines are mapped one to one: the first Java line after the begin comment goes
        // to the element's start JSP line, the next to the following JSP line, and so on.
        for (int i = start; i < end; i ++)
        {
          updateRange(getJspSource().mFilePath, current ++, i + 1, i + 1);
          addCodeInfoAttribute(mLastLineInfo, i + 1);
        }
        // An empty block maps nothing, so the search continues with the next begin comment
        // matching the same position.
        if (end > start)
          break;
      }
    }  
  }
  
  /**
   * Returns the LineInfo for the first non-empty block whose begin comment matches the element, or
   * null. The cursor stays after any empty blocks it skipped.
   */
  private LineInfo lineForElement(ElementInfo elementInfo)
  {
    Pattern elementPattern = Pattern.compile(elementInfo.mPattern);

    Matcher m = elementPattern.matcher(mJavaSource);

    // Find the begin comment
    while (m.find(mLastOffset))
    {
      mLastLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());
      mLastOffset = m.end();
      
      Matcher em = mEndLineCommentPattern.matcher(mJavaSource);
      // Find the end comment
      if (em.find(mLastOffset))
      {
        int start = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());

        int end = LineNumberUtil.getLine(mJavaSource, m.end(), start, em.start());
        mLastOffset = em.start();
        mLastLine = end;
        if (end > start)
        {
          updateRange(getJspSource().mFilePath, elementInfo.mStartLine, start + 1, end);
          return mLastLineInfo;
        }
      }
    }
    return null;
  }
  
  private LineInfo lineForElement(
    DocumentElement element, JspTagDefinition definition, ElementInfo elementInfo)
  {
    Pattern elementPattern = Pattern.compile(elementInfo.mPattern);
    
    Matcher m = elementPattern.matcher(mJavaSource);
    // Find the begin comment
    while(m.find(mLastOffset))
    {
      mLastLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());
      mLastOffset = m.end();
      Matcher em = mEndLineCommentPattern.matcher(mJavaSource);
      // Find the end comment
      if (em.find(mLastOffset))
      {
        int start = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, m.end());
        
        // Find custom tag attributes
        int codeLines[] = checkForCodeLines(element, definition, m.end(), em.start());

        int end = LineNumberUtil.getLine(mJavaSource, m.end(), start, em.start());
        mLastOffset = em.start();
        mLastLine = end;
        if (end > start)
        {
          updateRange(getJspSource().mFilePath, elementInfo.mStartLine, start + 1, end);
          
          // Add custom tag attributes
          int n = codeLines.length;
          for (int i = 0; i < n; i ++)
            addCodeInfoAttribute(mLastLineInfo, codeLines[i]);
          return mLastLineInfo;
        }
      }
    }
    return null;
  }
  
  /**
   * Finds the Java lines where the block calls the tag handler's setter with a request-time
   * attribute value ("<%= expr %>"). A setter counts only if its first match after the block start
   * begins before the block's end comment. Returns the one-based Java line numbers in ascending
   * order.
   */
  private int[] checkForCodeLines(
    DocumentElement element, JspTagDefinition definition, int start, int end)
  {
    List codeOffsets = new ArrayList(1);
    List attributes = element.getAttributeNames();
    
    String varName = element.getTagPrefix() + "_" + definition.getName();
    // Handler variables are matched with any numeric suffix, e.g. prefix "c" and tag "out" give
    // "_jspx_th_c_out_[0-9]+".
    varName = "_jspx_th_" + varName + "_[0-9]+";
    
    Iterator iter = attributes.iterator();
    while(iter.hasNext())
    {
      String attributeName = (String) iter.next();
      String attribute;
      AttributeValue attributeValue = element.getAttributeValue(attributeName);
      if (attributeValue != null)
        attribute = attributeValue.getString();
      else
        continue;

      if(attribute.startsWith("<%="))
      {
        // Strips "<%=" and "%>": "<%= x %>" becomes " x ". Whitespace is kept, so it must match
        // the generated call exactly.
        attribute = attribute.substring(3, attribute.length() - 2);
        attribute = escapeRegexp(attribute);
        
        // For attribute "value" this builds a pattern like _jspx_th_c_out_[0-9]+\.setValue\( x
        // \);.
        String pattern = varName + "\\." +
          "set" +
          Character.toUpperCase(attributeName.charAt(0)) +
          attributeName.substring(1) + "\\(" +
          attribute + "\\);";
        
        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(mJavaSource);
        if (m.find(start) && m.start() < end)
          codeOffsets.add(new Integer(m.start()));
      }
    }
    // Sorting lets the line numbers be computed incrementally, moving the shared cursor forward
    // from one offset to the next.
    Collections.sort(codeOffsets);
    
    // Get the actual lines
    int codeLines[] = new int[codeOffsets.size()];
    int n = codeLines.length;
    for(int i = 0; i < n; i ++)
    {
      int offset = ((Integer)(codeOffsets.get(i))).intValue();
      codeLines[i] = LineNumberUtil.getLine(mJavaSource, mLastOffset,
                                            mLastLine, offset);
      mLastLine = codeLines[i];
      mLastOffset = offset;
    }
    return codeLines;
  }
  
  /**
   * Replaces every character that is neither a letter, digit nor whitespace with ".", so regex
   * metacharacters in an expression cannot break the pattern; each one matches any single
   * character instead.
   */
  private String escapeRegexp(String attribute)
  {
    StringBuffer buffer = new StringBuffer();
    int n = attribute.length();
    for (int i = 0; i < n; i ++)
    {
      if (!Character.isLetterOrDigit(attribute.charAt(i))
        && !Character.isWhitespace(attribute.charAt(i)))
        buffer.append('.');
      else
        buffer.append(attribute.charAt(i));
    }
    return buffer.toString();
  }
  
  /**
   * Holds an element's one-based JSP start and end lines and the regex for the begin comment
   * expected for it.
   */
  private static class ElementInfo
  {
    public final int mStartLine;
    public final int mEndLine;
    public final String mPattern;
    
    ElementInfo(int start, int end, String pattern)
    {
      mStartLine = start;
      mEndLine = end;
      mPattern = pattern;
    }
    
    public String toString()
    {
      return "Tag lines (" + mStartLine + ", " + mEndLine + "), Pattern: " + mPattern;
    }
  }
  
  private ElementInfo getElementInfo(DocumentElement element)
  {
    return getElementInfo(element, 0, 0);
  }

  private ElementInfo getElementInfo(DocumentElement element,
    int startDelta, int endDelta)
  {
    int elementStartOffset = startOfTagOffset(element);
    int elementEndOffset = endOfTagOffset(element);
    
    int elementStart = LineNumberUtil.getLine(
        getJspSource().mJspSource, getJspSource().mLastOffset,
        getJspSource().mLastLine, elementStartOffset);
    int beginLineOffset = LineNumberUtil.getOffset(
                            getJspSource().mJspSource, getJspSource().mLastOffset,
                            getJspSource().mLastLine, elementStart);
    getJspSource().mLastOffset = beginLineOffset;
    getJspSource().mLastLine = elementStart;
    int elementEnd = LineNumberUtil.getLine(
                       getJspSource().mJspSource, getJspSource().mLastOffset,
                       getJspSource().mLastLine, elementEndOffset);
    int endLineOffset = LineNumberUtil.getOffset(
                          getJspSource().mJspSource, getJspSource().mLastOffset,
                          getJspSource().mLastLine, elementEnd);
    getJspSource().mLastOffset = endLineOffset;
    getJspSource().mLastLine = elementEnd;
    
    // Lines are written zero-based to match the generator's comments; the end column gets +1
    // because the generator points one past the last character.
    String pattern = "\\s*// begin \\[file=\"/([^\"]+.jsp)\";from=\\((" + (elementStart - 1) + "),(" + (elementStartOffset - beginLineOffset + startDelta) + ")\\);to=\\((" + (elementEnd - 1) + "),(" + (elementEndOffset - endLineOffset + 1 + endDelta) + ")\\)\\]";
    
    return new ElementInfo(elementStart, elementEnd, pattern);
  }
}
