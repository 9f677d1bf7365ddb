/*
 * Builds a map from lines of a JSP page to line ranges in the Java servlet source that Tomcat
 * generated from it. buildMap reads that Java text, pushes it as the bottom cursor of a stack, and
 * calls buildForFile from MapBuilder, which walks the parsed JSP elements and calls back the
 * match* hooks below. Each hook searches forward from the top cursor's offset, by plain indexOf or
 * by a regex built from the tag definition, turns the found offsets into Java lines and records a
 * LineInfo through updateRange. Filter, trap and code attributes are then attached to that last
 * recorded LineInfo. Custom tags whose bodies live in separate generated methods push their own
 * cursor, which is popped when the matching end tag is seen.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.util.StringUtil;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.appserver.JspLineNumberMap;
import com.m7.wide.appserver.LineInfo;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.MapBuilder;
import com.m7.wide.appserver.util.LineNumberUtil;
import com.m7.wide.appserver.util.SignatureHelper;
import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.elemkit.IncludeElem;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tomcat41MapBuilder extends MapBuilder {
	/**
	 * Supplies the web application and locates the generated Java file for the JSP.
	 */
	private Tomcat41LineMapper mLineMapper;
	
	/**
	 * Map filled by one buildMap call; a new one is created on each call.
	 */
	private JspLineNumberMap	mLineMap;

	/**
	 * Most recent range from updateRange; the attribute helpers decorate this entry, so they must
	 * run right after the updateRange call they belong to.
	 */
	private LineInfo mLastLineInfo = null;
	
	/**
	 * Stack of JavaSourceData cursors; the top one drives every search. The bottom one has no
	 * start tag and is never popped by updateJavaSource.
	 */
	private List mJavaStack = new ArrayList(); 
	
	/**
	 * True between a jsp:plugin start and its end tag, so whitespace inside the plugin block is
	 * not matched.
	 */
	private boolean mIgnoreWhitespace = false;
	
	/**
	 * Path of the generated Java file, used to locate it and to derive its class name.
	 */
	private String mJavaFile;
	
		// This is a tentative solution supposed to work with both Unix and Windows newlines.
		//
		// Windows: "\r\n"
		// Unix   : "\n"
	private static final String separator1 = "(?:out\\.write\\()?";
	/**
	 * Lazily eats the leftovers of Java string literals: quotes, whitespace, ')', ';', backslashes
	 * and the letters r and n of escaped newlines written as text.
	 */
	private static final String separator2 = "(?:['\"\\s\\);rn\\\\]*?)";
		
	/**
	 * Placed between each character of the comment delimiters, so a delimiter split over several
	 * out.write calls still matches.
	 */
	private static final String separator = separator2 + separator1 + separator2;
	
	/**
	 * DOTALL lets the comment body span Java lines; the lazy group stops at the first closing
	 * delimiter.
	 */
	private static final Pattern mCommentPattern = Pattern.compile(
				"<" + separator + "!" + separator + "-" + separator + "-" +
					"(.*?)" + separator + "-" + separator + "-" + separator + ">"	
				, Pattern.DOTALL);

    /**
     * Only stores its inputs; nothing is read until buildMap.
     */
    public Tomcat41MapBuilder(Tomcat41LineMapper lineMapper, String jspFile, String javaFile) {
    	super(lineMapper.getWebApp(), jspFile);
        mJavaFile = javaFile;
        mLineMapper = lineMapper;
    }
    
    
    /**
     * Returns null only when the Java file cannot be found; otherwise returns the map, which may
     * be partly filled if an exception stopped the walk.
     */
    public LineMap buildMap(boolean throwException) {
        URL javaUrl = mLineMapper.findFile(mJspFile, mJavaFile);

        if (javaUrl == null) {
            return null;
        }
       
        // The class name is derived from the Java file path by the Tomcat naming rules.
        mLineMap = new JspLineNumberMap(mJspFile, javaUrl, new File(mJavaFile), 
        										Tomcat41JspServices.className(mJavaFile));
       
        try {
            String javaSource = new UrlReader(javaUrl).readTextContent();

            // An empty Java source pushes no cursor, so no hook runs and the map stays empty.
            if (javaSource.length() != 0) {
                JavaSourceData javaSourceData = new JavaSourceData(0, 1, javaSource);
                pushJavaSource(javaSourceData);
                    
                buildForFile();  // That's the work!
            }
        }
        catch (Exception e) {
            // Failures are logged at debug level and rethrown wrapped only when the caller asked
            // for it.
            mLog.debug(e);
            
            if (throwException) {
                throw new RuntimeException(e);
            }                
        }
        finally {
            // Runs even after a failure, so the parsed JSP document is always stored with the map.
            mLineMap.setProperty("DOCUMENT", mDocument);
        }
        
        return mLineMap;
    }

    
    /**
     * Cursor over one Java source: it caches the last offset and its line so line numbers are
     * computed incrementally, and remembers the custom start tag whose body it covers, if any.
     */
    private static class JavaSourceData {
    	
    	private int mLastOffset = 0;
    	
    	private int mLastLine = 1;
    	
    	public final String mJavaSource;

    	public final  DocumentElement mStartTag;

    	JavaSourceData(int offset, int line, String javaSource, DocumentElement element) {
    		mLastOffset = offset;
    		mLastLine = line;
    		
    		mJavaSource = javaSource;
    		
    		mStartTag = element;
    	}

		JavaSourceData(int offset, int line, String javaSource) {
			this(offset, line, javaSource, null);
		}
		
		/**
		 * Determines the Java line number that matches the Java source offset.
		 * 
		 * <p>
		 * 
		 * Caches the result to optimize the next calculation.
		 * 
		 * @param matchIndex a Java source offset
		 * 
		 * @return the line number within the Java the file.
		 */
	    private int getJavaLine(int matchIndex) {
	    	// Counts lines from the cached offset, then moves the cursor to matchIndex; callers
	    	// look up a match's start and then its end, so the next search begins after the match.
	    	int line = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, matchIndex);
	    	mLastLine = line;
	    	mLastOffset = matchIndex;
	    	
	    	return line;
	    }

    }

    
	/**
	 * Only the end of a jsp:plugin block changes state; other JSP end tags are ignored.
	 */
	@Override
	protected void matchEndJspTag(DocumentElement element) {
        String text = element.getText();
        
        // Leaving a JSP plugin generation block
        if (text.equals("</jsp:plugin>")) {
            mIgnoreWhitespace = false;
        }
	}    

	@Override
	protected void matchText(DocumentElement element) {
        String text = element.getText();
        // Advances the Java and JSP cursors past the text without recording a range.
        match(text, endOfTagOffset(element));	
	}

	
	@Override
	protected void matchWhiteSpace(DocumentElement element) {
	    if (mIgnoreWhitespace) {
	        return;
	    }
	    String text = element.getText();
	    int tagEndOffset = endOfTagOffset(element);
	    // If the whitespace element reaches past the last JSP index, its text is cut by the
	    // overflow: source length 100 gives index 99, a tag end of 102 cuts 3 characters and the
	    // offset becomes 99.
	    int sourceEndOffset = getJspSource().mJspSource.length() - 1;
	    if (tagEndOffset > sourceEndOffset) {
	    	text = text.substring(0, text.length() - (tagEndOffset - sourceEndOffset));
	    	tagEndOffset = sourceEndOffset;
	    }
		match(text, tagEndOffset);
	}	


	
	/**
	 * Closes the body cursor of a custom tag when its end tag arrives.
	 */
	@Override
	protected void matchEndTag(DocumentElement element) {
		// Could check at some point that a well formed corresponding end tag exists. 
		updateJavaSource(element);
	}
	
	
	@Override
	protected void matchEndHtmlTag(DocumentElement element) {
	    String text = element.getText();
	    matchTag(text, endOfTagOffset(element));	
	}


	private void updateJavaSource(DocumentElement endTag) {
		JavaSourceData js = getJavaSource();
		// Pops only a cursor pushed for this end tag's own start tag, compared by identity; the
		// root cursor has a null start tag and stays.
		if ((js.mStartTag != null) && (ElementUtil.getStartTag(endTag) == js.mStartTag)){
			popJavaSource();
		}
	}
	
	
	
	@Override
	protected void matchEndCustomTag(DocumentElement element, JspTagDefinition tagDefinition) {
        // Build regex from element
        String pattern = generateEndTagPattern(element, tagDefinition);
        // DOTALL lets the pattern span the whole body-loop epilogue across many Java lines.
        Pattern tagPattern = Pattern.compile(pattern, Pattern.DOTALL);
        // Search with regex
        Matcher matcher = tagPattern.matcher(getJavaSource().mJavaSource);
        // Map JSP and JAVA locations
        if (matcher.find(getJavaSource().mLastOffset)) {
            // The JSP end tag line is mapped to the Java span from the doAfterBody call to the tag
            // pool reuse call.
            int startLine = getJavaSource().getJavaLine(matcher.start());
            int endLine   = getJavaSource().getJavaLine(matcher.end());
            int offset = startOfTagOffset(element);
            int lineNumber = getJspSource().getJspLine(offset);
            updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
        	addEndTagAttributes(mLastLineInfo, element, tagDefinition);
        }
        else {
            reportNotFound(element);
        }		
	}	


	/**
	 * Whitespace is ignored until matchEndJspTag sees the closing plugin tag.
	 */
	@Override
	protected void matchPlugin(DocumentElement element) {
        mIgnoreWhitespace = true;	
	}


	/**
	 * A setProperty action is located by the next runtime library call after the cursor, ending at
	 * the following ");".
	 */
	@Override
	protected void matchProperty(DocumentElement element) {
		String className = "JspRuntimeLibrary";
		int matchIdx = getJavaSource().mJavaSource.indexOf(className, getJavaSource().mLastOffset);

		if (matchIdx != -1) {
			// The end offset points just past ");", so the range covers the whole call.
			int endMatchIdx = getJavaSource().mJavaSource.indexOf(");", matchIdx) + 2;
			if (endMatchIdx != -1) {
		        int startLine  = getJavaSource().getJavaLine(matchIdx);
		        int endLine    = getJavaSource().getJavaLine(endMatchIdx);
		        int offset     = startOfTagOffset(element);
		        int lineNumber = getJspSource().getJspLine(offset);
		        updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
		        addBeanProperties(mLastLineInfo, element);
			}
		}
		else {
		    reportNotFound(element);
		}
	}


	/**
	 * A forward is mapped to the next pageContext.forward( call; the page attribute then decides
	 * whether a filter is added.
	 */
	@Override
	protected void matchForward(DocumentElement elem) throws IOException {
	    
	    // Checking syntax
        String path = elem.getAttributeValue("page").getString();
	    int pos = startOfTagOffset(elem);
	    matchCode(elem, "pageContext.forward(", pos);

	    // Internal forward
	    if (path != null && path.length() > 0) {
	    	// A filter is added only for a page resolving inside the web application root, so the
	    	// debugger can step into that page's generated entry method.
	    	URL forwardUrl = UrlUtil.resolveUri(mWebApp.getRootUrl(), path);
	        if (forwardUrl != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), forwardUrl)) {
	            // Using the runtime path mapping
	            String rtpPath = normalizeFile(getJspSource(), path).getPath();
	            String fwdTarget = Tomcat41JspServices.javaFilePath(rtpPath);
	            if (fwdTarget != null) {
		            String fileName = Tomcat41JspServices.className(fwdTarget);
	                addMethodFilterAttribute(mLastLineInfo, fileName, Tomcat41JspServices.entryMethodName(), 
	                                     Tomcat41JspServices.entryMethodSignature(),
	                						rtpPath);
	            }
	        }
	    }
	}
	
	
	/**
	 * Maps a useBean action to the Java block that declares and stores the bean, then records bean
	 * properties on that range.
	 */
	@Override
	protected void matchUseBean(DocumentElement elem) {
        String pattern = generateUseBeanPattern(elem);
        Pattern tagPattern = Pattern.compile(pattern, Pattern.DOTALL);
        // Search with regex
        Matcher matcher = tagPattern.matcher(getJavaSource().mJavaSource);
        // Map JSP and JAVA locations
        if (matcher.find(getJavaSource().mLastOffset)) {
            int startLine = getJavaSource().getJavaLine(matcher.start());
            int endLine   = getJavaSource().getJavaLine(matcher.end());
            int offset = startOfTagOffset(elem);
            int lineNumber = getJspSource().getJspLine(offset);
            updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
        	addUseBeanProperties(mLastLineInfo, elem);
        }
        else {
            reportNotFound(elem);
        }
	}	
	
	
	/**
	 * An include action is located by the next runtime library call after the cursor.
	 */
	@Override
	protected void matchIclude(DocumentElement elem) throws IOException {

	    // Checking syntax
        String path = elem.getAttributeValue("page").getString();
	    int pos = startOfTagOffset(elem);
	    matchCode(elem, "JspRuntimeLibrary", pos);

	    // Dynamic include
        if (path == null || path.length() == 0 || path.startsWith("<") || path.startsWith("${")) {
            return;
        }

        // Using the runtime path mapping
        String rtpPath = normalizeFile(getJspSource(), path).getPath();
        String fileName = Tomcat41JspServices.javaFilePath(rtpPath);
        
        if (fileName != null) {
        	String className = Tomcat41JspServices.className(fileName);
            addMethodFilterAttribute(mLastLineInfo, className, Tomcat41JspServices.entryMethodName(), 
                                 Tomcat41JspServices.entryMethodSignature(),
                                 rtpPath);
        }
	}	
	
	
	/**
	 * Two forms: with a class attribute the bean is created and stored with setAttribute; with
	 * only a type it is fetched with getAttribute and an exception is thrown when missing.
	 * Example: class com.a.B, id b gives
	 * "com\.a\.B\s+b\s+=\s+null;.*pageContext\.setAttribute\(\"b\",\s+b,\s+PageContext\.\S+_SCOPE\);".
	 */
	private String generateUseBeanPattern(DocumentElement element) {
		StringBuffer result = new StringBuffer();
		String id = element.getAttributeValue("id").getString();
		
		AttributeValue classAtt = element.getAttributeValue("class");
		if (classAtt != null) {
			String className =  classAtt.getString();
			AttributeValue typeAtt = element.getAttributeValue("type");
			// When a type attribute is given it names the declared variable type; otherwise the
			// class name is used.
			String type = typeAtt == null ? className : typeAtt.getString();
			type = StringUtil.strReplaceAll(type, ".", "\\.");
			
			result.append(type + "\\s+" + id + "\\s+=\\s+null;");
			result.append(".*");
			
			result.append("pageContext\\.setAttribute\\(\"" + id + "\",\\s+" + id + ",\\s+");
			result.append("PageContext\\.\\S+_SCOPE\\);");				

		}
		else {
			AttributeValue typeAtt = element.getAttributeValue("type");
			assert typeAtt != null;
			// Returns an empty pattern when the element has neither class nor type.
			if (typeAtt == null) {
				return "";
			}
			String type = typeAtt.getString();
			type = StringUtil.strReplaceAll(type, ".", "\\.");
			
			result.append(type + "\\s+" + id + "\\s+=\\s+null;");
			result.append(".*");
			
			result.append("pageContext\\.getAttribute\\(\"" + id + "\",\\s+");
			result.append("PageContext\\.\\S+_SCOPE\\);\\s+");
			
			result.append("if\\s\\(" + id + "\\s==\\snull\\)\\{\\s+");
			result.append("throw\\snew\\sjava\\.lang\\.InstantiationException\\(\"bean user not found within scope\"\\);");
		}
		
		return result.toString();
	}
	

	/**
	 * The JSP start tag line is mapped to the tag handler setup code found by tagMatcher, and each
	 * attribute expression gets its own code line entry.
	 */
	private void matchInlinedCustomTag(DocumentElement element, JspTagDefinition tagDefinition,
								Matcher tagMatcher) {
		// The start line is taken before checkForCodeLines so the cursor moves forward through
		// start, the expression lines, and then the end.
		int startLine = getJavaSource().getJavaLine(tagMatcher.start());
		
		// Look for JSP expressions set as tag attributes
		int[] codeLines = checkForCodeLines(element, tagMatcher, tagMatcher.start(), tagMatcher.end());
		
		int endLine   = getJavaSource().getJavaLine(tagMatcher.end());
		int offset = startOfTagOffset(element);
		int lineNumber = getJspSource().getJspLine(offset);
        updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
        // Links the element to the recorded range, then adds a filter on the tag handler class.
        setStartTag(element, mLastLineInfo);
		// Add filters
		addMethodFilterAttribute(mLastLineInfo, tagDefinition.getTagClassName());
		for (int i=0, size=codeLines.length; i<size; i++) {
			addCodeInfoAttribute(mLastLineInfo, codeLines[i]);
		}
	}
	
	/**
	 * Checks within the scope of the tag if there are expression tags like <%= ... %>
	 * 
	 * <p>
	 * 
	 * Method invocation of immediate interest:
	 * 
	 * <BR>
	 * setXX(jspExpression);
	 * 
	 * @return an array of java line numbers
	 */
	private int[] checkForCodeLines(DocumentElement element, Matcher tagMatcher, int start, int end) {
		// Collects offsets of generated setter calls for attributes whose value is a JSP
		// expression.
		List codeInfos = new ArrayList(1);
		List attributeNames = element.getAttributeNames();
		// Group 1 of the begin tag pattern is the handler variable suffix, so the prefix names the
		// exact handler instance, e.g. "_jspx_th_" plus identifier and "_0".
		String prefixVar = "_jspx_th_" + tagMatcher.group(1);
		for (Iterator iter = attributeNames.iterator(); iter.hasNext();) {
			String attributeName = (String) iter.next();
			AttributeValue attValue = element.getAttributeValue(attributeName);
			if (attValue == null) {
				continue;
			}
			String attString = attValue.getString();
			if (attString.startsWith("<%=")) {
				// Strips the three-character opener and the two-character closer. Attribute value
				// with value "<%= x %>" gives "_jspx_th_..._0.setValue( x );", which must appear
				// verbatim, spaces included.
				attString = attString.substring(3, attString.length() - 2);
				String code = prefixVar + "." + "set" + 
					Character.toUpperCase(attributeName.charAt(0)) +
					attributeName.substring(1) +
					"(" + attString + ");";
				int matchIdx = getJavaSource().mJavaSource.indexOf(code, start);
				// Setter calls outside the matched tag region belong to other tags and are
				// dropped.
				if (matchIdx != -1 && matchIdx < end) {
					codeInfos.add(new Integer(matchIdx));
				}
			}
		}
		// Sorted so the incremental line cursor only moves forward.
		Collections.sort(codeInfos);
		int[] codeLines = new int[codeInfos.size()];
		for (int i=0, size = codeLines.length; i < size; i++) {
			int lineNumber = ((Integer) codeInfos.get(i)).intValue();
			codeLines[i] = getJavaSource().getJavaLine(lineNumber);
		}
		return codeLines;
	}

	/**
	 * Handles a tag generated into its own _jspx_meth_ method: the JSP line maps to the call site,
	 * then the method definition gets a trap attribute so stepping into it is recognized.
	 */
	private void matchMethodCustomTag(DocumentElement element, 
										JspTagDefinition tagDefinition,
										Matcher methodMatcher,
										Matcher tagMatcher) {
	    int startLine = getJavaSource().getJavaLine(methodMatcher.start());
	    int endLine   = getJavaSource().getJavaLine(methodMatcher.end());
	    int offset = startOfTagOffset(element);
	    int lineNumber = getJspSource().getJspLine(offset);
        updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
	   
		addMethodFilterAttribute(mLastLineInfo, tagDefinition.getTagClassName());
		
	    // Group 1 is the full generated method name, such as _jspx_meth_ plus identifier and a
	    // number.
	    String methodName = methodMatcher.group(1);
	        
	    String className = (String) mLineMap.getProperty("CLASS_NAME");
	    // Finds the method's definition after the cursor; its parameter list is turned into a
	    // signature for the trap.
	    Pattern methodDefPattern = Pattern.compile("private boolean " + escapeJavaName(methodName) +
	                                          "\\([^)]*\\)");
	    Matcher m = methodDefPattern.matcher(getJavaSource().mJavaSource);
	    if (m.find(getJavaSource().mLastOffset)) {
	    	String md = m.group();
		    String sig = SignatureHelper.getMethodSignature(md);
	        addMethodTrapAttribute(mLastLineInfo, className, methodName, sig);
	        
				    	
	        // A tag with children keeps its pushed cursor until updateJavaSource sees the matching
	        // end tag, so body elements are searched inside this method.
	        if (element.getChildrenCount() > 0) {
			    // Restarts the begin tag search at the end of the method definition, so it finds
			    // the handler set up inside this method.
			    if (tagMatcher.find(m.end())) {
			    	JavaSourceData js = new JavaSourceData(getJavaSource().mLastOffset, 
			    										   getJavaSource().mLastLine,
			    										   getJavaSource().mJavaSource, element);
			    	pushJavaSource(js);
			    	matchInlinedCustomTag(element, tagDefinition, tagMatcher);
			    }
	        }
	        else {
	            // A body-less tag matches the whole setup-to-reuse sequence at once, so its cursor
	            // is pushed and popped immediately.
	            String pattern = generateSimpleMethodPattern(element, tagDefinition);
		        Pattern javaPattern = Pattern.compile(pattern, Pattern.DOTALL);
		        Matcher javaM = javaPattern.matcher(getJavaSource().mJavaSource);
		        if (javaM.find(m.end())) {
		        	JavaSourceData js = new JavaSourceData(getJavaSource().mLastOffset, 
		        										   getJavaSource().mLastLine,
		        										   getJavaSource().mJavaSource, element);
		        	pushJavaSource(js);
		        	matchInlinedCustomTag(element, tagDefinition, javaM);
		        	popJavaSource();
		        }
		        else {
		            reportNotFound(element);
		        }
	        }
	    }
	    else {
	        reportNotFound(element, methodName);
	    }
		
	}
	
	/*    
	before = "oracle.jsp.taglib.InlineTag _jspx_th_oracle_inline_inline_";
	before.length = 52
	
	_jspx_th_oracle_inline_inline_0.setPageContext(pageContext);
	_jspx_th_oracle_inline_inline_0.setParent(_jspx_th_page_0);
	*/
	@Override
	protected void matchCustomTag(DocumentElement element, JspTagDefinition tagDefinition) {
	    // Both the method-call form and the inline setup form are searched from the cursor;
	    // whichever starts first decides how the tag is mapped.
	    String methodPattern = generateMethodTagPattern(element);
	    Pattern methodJavaPattern = Pattern.compile(methodPattern, Pattern.DOTALL);
	    Matcher methodMatcher = methodJavaPattern.matcher(getJavaSource().mJavaSource);

	    String beginTagpattern = generateBeginTagPattern(element, tagDefinition);
	    Pattern javaPattern = Pattern.compile(beginTagpattern, Pattern.DOTALL);
	    Matcher javaMatcher = javaPattern.matcher(getJavaSource().mJavaSource);
	    
	    
	    if (methodMatcher.find(getJavaSource().mLastOffset)) {
	        if (javaMatcher.find(getJavaSource().mLastOffset)) {
	            if (methodMatcher.start() < javaMatcher.start()) {
	                matchMethodCustomTag(element, tagDefinition, methodMatcher, javaMatcher);
	            }
	            else {
	                matchInlinedCustomTag(element, tagDefinition, javaMatcher);
	            }
	        }
	        else {
	            // Only the method-call form was found, so the begin tag matcher has no match;
	            // matchMethodCustomTag restarts it with its own find before using it.
	            matchMethodCustomTag(element, tagDefinition, methodMatcher, javaMatcher);
	        }
	    }
	    else if (javaMatcher.find(getJavaSource().mLastOffset)) {
	        matchInlinedCustomTag(element, tagDefinition, javaMatcher);
	    }
	    else {
	        reportNotFound(element);
	    }
	   
	    // Handling also included/imported file to support scriptlets in tag
	    if (element instanceof IncludeElem) {
		  IncludeElem include = (IncludeElem) element;
	      URL includeUrl = include.getIncludeUrl();

	      // We cannot stop at a resource in a different application
	      if (includeUrl != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), includeUrl)) {
	    	  // Path of the included resource relative to the web application root, as used by the
	    	  // Tomcat naming rules.
	    	  String path = UrlUtil.getRelativePath(mWebApp.getRootUrl().getPath(), includeUrl.getPath());
	          String fileName = Tomcat41JspServices.javaFilePath(path);
	          if (fileName != null) {
	        	  String className = Tomcat41JspServices.className(fileName);
	              addMethodFilterAttribute(mLastLineInfo, className, Tomcat41JspServices.entryMethodName(), 
	                     Tomcat41JspServices.entryMethodSignature(),
	                     path);
	          }
	      }
	    }
	    
	}
	
	
	/**
	 * Matches "if (_jspx_meth_<identifier>_<n>(" with an optional parent handler argument,
	 * pageContext and optional extra arguments, then "return" or "return true;". Group 1 captures
	 * the method name.
	 */
	private String generateMethodTagPattern(DocumentElement element) {

		TagDefinition def = element.getTagDefinition();
        StringBuffer pattern = new StringBuffer();
        
        pattern.append("if\\s+\\((_jspx_meth_"); 
        
        String identifier = escapeJavaName(TomcatClassNameUtil.makeXmlJavaIdentifier(element.getTagPrefix() + "_"
                                                                     + def.getName())) + "_";
                                   
        pattern.append(identifier);
        pattern.append("[0-9]+)\\(");
        pattern.append("(_jspx_th_\\S+,\\s)?");
        pattern.append("pageContext(?:,\\s[^\\)]+)?\\)\\)\\s+return(?:\\strue)?;");
        
        
        return pattern.toString();
    }
	
	@Override
	protected void matchTag(String tag, int tagOffset) {
	    // Like match, this only advances the cursors past the tag text and records no range.
	    tag = escapeText(tag);
	    int start = getJavaSource().mJavaSource.indexOf(tag, getJavaSource().mLastOffset);

	    if (start != -1) {
	        getJavaSource().getJavaLine(start);
	        getJavaSource().getJavaLine(start+tag.length());
	        getJspSource().getJspLine(tagOffset);
	    }
	}       	
	
	/**
	 * Records a range from the JSP line at tagOffset to the Java lines spanned by the first
	 * occurrence of code after the cursor; a miss is only logged.
	 */
	private void matchCode(DocumentElement element, String code, int tagOffset) {
	    int start = getJavaSource().mJavaSource.indexOf(code, getJavaSource().mLastOffset);

	    if (start != -1) {
	        int startLine = getJavaSource().getJavaLine(start);
	        int endLine   = getJavaSource().getJavaLine(start+code.length());
	        int lineNumber = getJspSource().getJspLine(tagOffset);
	        updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
	    }
	    else {
	        reportNotFound(element);
	    }
	}
	

	/**
	 * Escapes the JSP text into its generated Java form and advances the cursors past it; no range
	 * is recorded.
	 */
	private void match(String text, int tagOffset) {
	    text = escapeText(text);
	    int start = getJavaSource().mJavaSource.indexOf(text, getJavaSource().mLastOffset);

	    if (start != -1) {
	        getJavaSource().getJavaLine(start);
	        getJavaSource().getJavaLine(start+text.length());
	        getJspSource().getJspLine(tagOffset);
	    }
	}	
	
	
	/**
	 * Maps scriptlets and template text line by line, starting at the element's JSP offset.
	 */
	@Override
	protected void matchCodeLines(DocumentElement element) {

		String text = element.getText();
		int startOffset = startOfTagOffset(element);
		matchLines(element, text, startOffset);
			
	}    	

	/**
	 * Brings the JSP template markup inside a tag closer to its implementation in Java.
	 * 
	 * @param source Textual content of the tag
	 * @param fromIndex JSP source offset of the tag
	 */
	private void matchLines(DocumentElement element, String source, int fromIndex) {
		
		// Text starting with "<%" is Java code and is escaped as code; anything else is template
		// text escaped as written output. Only Java code records ranges; text lines just advance
		// the cursor.
		boolean isJavaSnippet = source.startsWith("<%");
		
		if (isJavaSnippet) {
			source = escapeCode(source);
		} else {
			source = escapeText(source);
		}

		BufferedReader reader = new BufferedReader(new StringReader(source));
		
		try {
			String code;
			while ((code = reader.readLine()) != null) {
				// Leading empty lines are skipped without counting; the first JSP line comes from
				// the search below, not from a counter.
				if (code.length() == 0) {
					continue;
				}
				
				// Need to identify index because of tag duplication 
				int firstCodeIndex = getJavaSource().mJavaSource.indexOf(code, getJavaSource().mLastOffset);
				// For code, the line number is taken from where this line of code appears in the
				// JSP, not from the tag start.
				int firstJspIndex = fromIndex;
				if (isJavaSnippet) {
					firstJspIndex = getJspSource().mJspSource.indexOf(code, fromIndex);
					assert firstJspIndex != -1;
				}
				int firstJspLine = getJspSource().getJspLine(firstJspIndex);
				
				if (firstCodeIndex != -1) {
					int startLine = getJavaSource().getJavaLine(firstCodeIndex);
					int endLine   = getJavaSource().getJavaLine(firstCodeIndex + code.length());
					if (isJavaSnippet) {
						updateRange(getJspSource().mFilePath, firstJspLine, startLine, endLine);
						addCodeInfoAttribute(mLastLineInfo, startLine);
					}
				}
				
				firstJspLine++;
				
				while ((code = reader.readLine()) != null) {
					// Later lines are trimmed so indentation differences between JSP and Java do
					// not prevent a match.
					code = code.trim();
					
					if (code.length() > 0) {
						int codeIndex = getJavaSource().mJavaSource.indexOf(code, getJavaSource().mLastOffset);
					
						if (codeIndex != -1) {
							int startLine = getJavaSource().getJavaLine(codeIndex);
							int endLine   = getJavaSource().getJavaLine(codeIndex + code.length());
							if (isJavaSnippet) {
								updateRange(getJspSource().mFilePath, firstJspLine, startLine, endLine);
								addCodeInfoAttribute(mLastLineInfo, startLine);
							}
						}
					}
					firstJspLine++;
				}
			}
		}
		catch (IOException e) {
			// Cannot happen when reading from a StringReader
		}
	}


	
	/**
	 * Matches Tomcat's handler setup: "Class _jspx_th_<identifier>_<n> = (Class)
	 * _jspx_tagPool_<identifier>....get(Class.class);", then setPageContext and setParent on the
	 * same variable via backreference 1, then lazily up to a body "do {" loop or the pool reuse
	 * call.
	 */
	private String generateBeginTagPattern(DocumentElement element, JspTagDefinition tagDefinition) {
		assert tagDefinition != null;
	    
	    String className = StringUtil.strReplaceAll(tagDefinition.getTagClassName(), ".", "\\.");
	    String identifier = escapeJavaName(TomcatClassNameUtil.makeXmlJavaIdentifier(element.getTagPrefix() + "_"
	                                                                         + tagDefinition.getName()));

		StringBuffer pattern = new StringBuffer();
		
		pattern.append(className).append("\\s+");
		pattern.append("_jspx_th_(" + identifier + "_").append("[0-9]+)\\s+=\\s*");
		pattern.append("\\(" + className + "\\)\\s*");
		pattern.append("_jspx_tagPool_" + identifier + "\\S*\\.get\\(" + className + "\\.class\\);");
		pattern.append("\\s+_jspx_th_\\1\\.setPageContext\\(pageContext\\);");
		pattern.append("\\s+_jspx_th_\\1\\.setParent\\(\\S+\\);");
		pattern.append(".*?(?:(?:do \\{)|(?:_jspx_tagPool_" + identifier + "_\\S*.reuse\\(_jspx_th_\\1\\);))");
		

		return pattern.toString();
	}
	
	
	/*    
	oracle example:
	_jspx_tagPool_oracle_xmlquery_fragment_singlerowdiv_select_field_rowIndex_rowset_query.reuse(_jspx_th_oracle_xmlquery_outputfragment_0);
	*/
	private String generateEndTagPattern(DocumentElement element, JspTagDefinition tagDefinition) { 
	    // Matches a body tag's epilogue: the doAfterBody call, the EVAL_BODY_AGAIN break and loop
	    // close, an optional popBody block, the doEndTag SKIP_PAGE return and finally the pool
	    // reuse, all tied by backreference 1 to the same handler number.
	    assert tagDefinition != null;
	    String identifier = escapeJavaName(TomcatClassNameUtil.makeXmlJavaIdentifier(element.getTagPrefix() + "_"
	            + tagDefinition.getName()));

		StringBuffer pattern = new StringBuffer();
		
		pattern.append("int evalDoAfterBody = _jspx_th_" + identifier + "_([0-9]+).doAfterBody\\(\\);.*?");
		pattern.append("if \\(evalDoAfterBody \\!= javax\\.servlet\\.jsp\\.tagext\\.BodyTag\\.EVAL_BODY_AGAIN\\)\\s+");
		pattern.append("break;\\s+\\} while \\(true\\);(?:\\s|})*");
		pattern.append("(?:");
		pattern.append("if \\(_jspx_eval_" + identifier + "_\\1");
		pattern.append("\\s\\!=\\sjavax\\.servlet\\.jsp\\.tagext\\.Tag\\.EVAL_BODY_INCLUDE\\)\\s+");
		pattern.append("out\\s=\\spageContext\\.popBody\\(\\);.*?(?:\\s|})*");
		pattern.append(")?");
		pattern.append("if \\(_jspx_th_" + identifier + "_\\1\\.doEndTag\\(\\)\\s==\\s" +
						"javax\\.servlet\\.jsp\\.tagext\\.Tag\\.SKIP_PAGE\\)\\s+return(?:\\strue)?;");
		pattern.append(".*?");
		pattern.append("_jspx_tagPool_" + identifier + "\\S*\\.reuse\\(_jspx_th_" + identifier + "_\\1\\);");

		return pattern.toString();
	}	
	
	/*    
	oracle example:
	_jspx_tagPool_oracle_xmlquery_fragment_singlerowdiv_select_field_field_only_query_rowset.reuse(_jspx_th_oracle_xmlquery_fragment_singlerowdiv_select_field_field_only_query_rowset_0);
	*/
	private String generateSimpleMethodPattern(DocumentElement element, JspTagDefinition tagDefinition) {
		// Matches a body-less tag inside a generated method: setup, doStartTag followed directly
		// by the doEndTag SKIP_PAGE check and "return true;", then lazily the pool reuse of the
		// same handler.
		assert tagDefinition != null;
	    
	    String className = StringUtil.strReplaceAll(tagDefinition.getTagClassName(), ".", "\\.");
	    String identifier = escapeJavaName(TomcatClassNameUtil.makeXmlJavaIdentifier(element.getTagPrefix() + "_"
	                                                                         + tagDefinition.getName()));

		StringBuffer pattern = new StringBuffer();
		
		pattern.append(className).append("\\s+");
		pattern.append("_jspx_th_(" + identifier + "_").append("[0-9]+)\\s+=\\s*");
		pattern.append("\\(" + className + "\\)\\s*");
		pattern.append("_jspx_tagPool_" + identifier + "\\S*\\.get\\(" + className + "\\.class\\);");
		pattern.append("\\s+_jspx_th_\\1\\.setPageContext\\(pageContext\\);");
		pattern.append("\\s+_jspx_th_\\1\\.setParent\\(\\S+\\);");
		pattern.append(".*?");
		pattern.append("int\\s+_jspx_eval_\\1\\s+=\\s+_jspx_th_\\1\\.doStartTag\\(\\);");
		pattern.append("\\s+if\\s+\\(_jspx_th_\\1\\.doEndTag\\(\\)\\s+" +
						"==\\s+javax\\.servlet\\.jsp\\.tagext\\.Tag\\.SKIP_PAGE\\)");
		pattern.append("\\s+return\\s+true;");
		pattern.append(".*?");
		pattern.append("\\s+_jspx_tagPool_" + identifier + "\\S*\\.reuse\\(_jspx_th_\\1\\);");
		

		return pattern.toString();
	}	
	
	
	@Override
	protected void matchHtmlComment(DocumentElement element) {
	    
        // Moves the Java cursor past the next written HTML comment and the JSP cursor to the
        // comment start; no range is recorded.
        Matcher matcher = mCommentPattern.matcher(getJavaSource().mJavaSource);
        
        if (matcher.find(getJavaSource().mLastOffset)) {   
            getJavaSource().getJavaLine(matcher.end());
            int offset = startOfTagOffset(element);
            getJspSource().getJspLine(offset);
        }
	}


	/**
	 * Update range data in the map.
	 * @param fileName the JSP file
	 * @param srcLine line number in the JSP file
	 * @param startDestLine start line number in the Java file
	 * @param endDestLine end line number in the Java file
	 */
	private void updateRange(File fileName, int srcLine, int startDestLine, int endDestLine) {
		LineInfo info = new LineInfo(fileName, srcLine, 1, startDestLine, endDestLine - startDestLine + 1);
		// A range that equals the previous one, by LineInfo.equals, is not added twice.
		if (!info.equals(mLastLineInfo)) {
			mLineMap.add(info);
		}
		mLastLineInfo = info;
	}

	private JavaSourceData getJavaSource() {
		// The stack must not be empty; every hook relies on the root cursor pushed by buildMap.
		return (JavaSourceData) mJavaStack.get(mJavaStack.size() - 1);
	}
	
	private void popJavaSource() {
		mJavaStack.remove(mJavaStack.size() - 1);  // May throw an exception
	}

	private void pushJavaSource(JavaSourceData j) {
		mJavaStack.add(j);
	}
	
	
	/**
	 * A missed element is only logged at debug level; mapping goes on without a range for it.
	 */
	private void reportNotFound(DocumentElement element, String message) {
		if (mLog.isDebugEnabled()) {
			mLog.debug(" --> Cannot map: " + element.getText() + " " + getJspSource().mFilePath.getPath() + " line: "
					+ getJspSource().getJspLine(startOfTagOffset(element)) + " "
					+ message);
		}		
	}

	private void reportNotFound(DocumentElement element) {
		reportNotFound(element, "");
	}

}
