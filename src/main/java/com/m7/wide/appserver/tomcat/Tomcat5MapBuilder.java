/*
 * Builds a line map from a JSP page to the Java servlet source Tomcat generated for it, by finding
 * each page element's generated code through indexOf searches and regular expressions. A stack of
 * JavaSourceData cursors holds the current search offset and line in the Java text; every search
 * starts at the top cursor's last offset, and each hit moves that offset on, so code already
 * passed is not searched again. Tags whose code lives in separate _jspx_meth_ or fragment helper
 * methods push a cursor tied to their start tag, and the matching end tag pops it. Each successful
 * match ends in updateRange, and mLastLineInfo keeps the entry it built so filter, trap and
 * code-line attributes can be attached to it.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.util.StringUtil;
import com.m7.util.UrlReader;
import com.m7.util.UrlUtil;
import com.m7.wide.appserver.BaseLineInfo;
import com.m7.wide.appserver.JspLineNumberMap;
import com.m7.wide.appserver.LineInfo;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.MapBuilder;
import com.m7.wide.appserver.util.LineNumberUtil;
import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.jsp.TagFileDefinition;
import com.m7.wide.mldoc.AttributeValue;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.TagDefinition;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.assist.ScanInfo;
import com.m7.wide.mldoc.elemkit.IncludeElem;
import com.m7.wide.mldoc.parser.Scanner;
import com.m7.wide.mldoc.parser.ScannerTagInfo;
import com.m7.wide.mldoc.parser.StringPos;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tomcat5MapBuilder extends MapBuilder {
	/**
	 * Supplies the web app for the base class and locates the generated Java file in buildMap.
	 */
	private Tomcat5LineMapper   mLineMapper = null;
	/**
	 * Created anew by each buildMap call; updateRange adds entries to it and the CLASS_NAME
	 * property is read back from it for trap names.
	 */
	private JspLineNumberMap    mLineMap    = null;
	/**
	 * Last LineInfo built by updateRange, even when it was not added to the map, so attribute
	 * helpers always decorate the most recent match; null until the first match.
	 */
	private LineInfo            mLastLineInfo = null;
	/**
	 * Stack of JavaSourceData cursors whose last element is the top; buildMap pushes the root
	 * cursor, and getJavaSource fails if the stack is ever empty.
	 */
	private List                mJavaStack;
	/**
	 * Path of the generated Java file as given to the constructor; used both to locate its URL and
	 * to derive the class name.
	 */
	private String              mJavaFile;

		// quotes, parens, special characters, slashes between java quote strings
		// also the word out.write()
		// Double-slash n ('\n') in java string constants
	private final static String separator1 = "(?:out\\.write\\()?";
	/**
	 * Lazily matches any run of quotes, whitespace, ')', ';', the letters r and n, and
	 * backslashes, which covers string-literal boundaries and escaped line breaks placed between
	 * characters.
	 */
	private final static String separator2 = "(?:['\"\\s\\);rn\\\\]*?)";
	/**
	 * Allows one optional out.write( call between two such runs, so each gap can span the end of
	 * one write statement and the start of the next.
	 */
	private final static String separator  = separator2+separator1+separator2;
	/**
	 * Matches an HTML comment even when its characters are split over several out.write string
	 * constants; group 1 lazily captures the body and DOTALL lets it cross lines.
	 */
	private static final Pattern mCommentPattern = Pattern.compile(
		"<"+separator+"!"+separator+"-"+separator+"-(.*?)"+separator+"-"+separator+"-"+separator+">",
		Pattern.DOTALL);

	/**
	 * Simple class name after the last dot, e.g. org.apache.jsp.index_jsp gives index_jsp;
	 * fragment helper class names are built from it as index_jspHelper.
	 */
	private String mJavaClassName;
	/**
	 * Set in buildMap when the raw source contains _005f; methodTrap then puts that encoding back
	 * into method names, since the searched copy has it replaced by '_'.
	 */
	private boolean mIsTomcat5523 = false; // this version of Tomcat uses slightly different encoding for names

	/**
	 * Search cursor over one Java text: current offset and line, the start tag that opened it
	 * (null for the root), an optional link to the cursor it was entered from, a FIFO of fragment
	 * helper numbers and a pending body pattern.
	 */
	private static class JavaSourceData {
		/**
		 * mLastOffset and mLastLine move together: mLastLine is the 1-based line at mLastOffset,
		 * which lets getJavaLine count lines from there instead of from the top.
		 */
		private int mLastOffset = 0;
		private int mLastLine   = 1;
		public final String          mJavaSource;
		public final DocumentElement mStartTag;
		/**
		 * Set only for fragment helper cursors made by matchInvokeFragment; end-tag and
		 * nested-method matching search this linked cursor instead of the top one.
		 */
		public final JavaSourceData  mLinkedSourceData;
		/**
		 * Created on first addFragment; holds helper numbers as strings in the order they were
		 * found.
		 */
		private LinkedList mFragmentQueue;
		/**
		 * Regex text stored when a tag's body is entered and read by matchJspBody to locate the
		 * body code.
		 */
		private String     mBodyTagPattern;


		/**
		 * Callers pass the current cursor's offset and line so the new cursor continues from where
		 * the enclosing one stands.
		 */
		JavaSourceData(int lastOffset, int lastLine, String javaSource, DocumentElement element, JavaSourceData prev) {
			mLastOffset = lastOffset;
			mLastLine   = lastLine;
			mJavaSource = javaSource;
			mStartTag   = element;
			mLinkedSourceData = prev;
		}


		JavaSourceData(int lastOffset, int lastLine, String javaSource, DocumentElement element) {
			this(lastOffset, lastLine, javaSource, element, null);
		}


		JavaSourceData(int lastOffset, int lastLine, String javaSource) {
			this(lastOffset, lastLine, javaSource, null, null);
		}


		/**
		 * Counts lines from the last known offset and line up to offset through LineNumberUtil,
		 * then moves the cursor there; every call therefore advances the cursor, so calling it
		 * with a match start and then its end leaves the cursor at the end.
		 */
		private int getJavaLine(int offset) {
			int newLine = LineNumberUtil.getLine(mJavaSource, mLastOffset, mLastLine, offset);
			mLastLine   = newLine;
			mLastOffset = offset;
			return mLastLine;
		}


		/**
		 * Appends at the tail; removeFragment takes from the head, so fragments are consumed in
		 * the order checkForFragments or matchInlinedSimpleTag queued them.
		 */
		public void addFragment(String num) {
			if (mFragmentQueue == null) {
				mFragmentQueue = new LinkedList();
			}
			mFragmentQueue.addLast(num);
		}


		/**
		 * Returns null when nothing was ever queued or the queue has been drained.
		 */
		public String removeFragment() {
			if (mFragmentQueue == null || mFragmentQueue.isEmpty()) {
				return null;
			}
			return (String)mFragmentQueue.removeFirst();
		}


		/**
		 * Debug text showing up to 80 characters from the current offset; Math.min keeps the
		 * substring inside the source.
		 */
		public String toString() {
			return "Java_line="+mLastLine+"  Java_offset="+mLastOffset+" source: "+
			       mJavaSource.substring(mLastOffset, Math.min(mJavaSource.length(), mLastOffset+80));
		}


		public String getBodyTagPattern() {
			return mBodyTagPattern;
		}


		public void setBodyTagPattern(String p) {
			mBodyTagPattern = p;
		}

	}


	/**
	 * Only stores its inputs; the Java stack stays empty until buildMap pushes the root cursor.
	 */
	public Tomcat5MapBuilder(Tomcat5LineMapper lineMapper, String jspFile, String javaFile) {
		super(lineMapper.getWebApp(), jspFile);
		mJavaStack  = new ArrayList();
		mJavaFile   = javaFile;
		mLineMapper = lineMapper;
	}


	/**
	 * Returns null when the generated file cannot be found; otherwise returns the map even if
	 * building stopped early, unless throwOnFail is set, in which case the exception is wrapped in
	 * a RuntimeException.
	 */
	public LineMap buildMap(boolean throwOnFail) {
		URL javaFile = mLineMapper.findFile(mJspFile, mJavaFile);
		if (javaFile == null) return null;

		String className = Tomcat5JspServices.className(mJavaFile);
		mLineMap = new JspLineNumberMap(mJspFile, javaFile, new File(mJavaFile), className);
		// lastIndexOf gives -1 for a name without a package, so substring(0) keeps the whole name.
		int i = className.lastIndexOf('.');
		mJavaClassName = className.substring(i + 1);

		try {
			// Reset so a builder used again does not keep the flag from an earlier source.
			mIsTomcat5523 = false;
			String JavaSrc = new UrlReader(javaFile).readTextContent();
			// Any occurrence after the first character is taken as a sign that the generator
			// encoded underscores in names.
			if (JavaSrc.indexOf("_005f") > 0) { // take a peek for the specific encoding of these names
				mIsTomcat5523 = true;
			}
			// Turns encoded names back into plain ones so patterns built from tag names match,
			// e.g. _jspx_meth_c_005fout_005f0 becomes _jspx_meth_c_out_0.
			JavaSrc = JavaSrc.replaceAll("_005f", "_");
			JavaSourceData sourceData = new JavaSourceData(0, 1, JavaSrc);

			// Must be on the stack before buildForFile, since every match handler reads the top
			// cursor through getJavaSource.
			pushJavaSource(sourceData);

			buildForFile();
		} catch (Exception e) {
			mLog.debug(e);
			if (throwOnFail) {
				throw new RuntimeException(e);
			}
		} finally {
			// Runs on success and on failure, so the parsed document is attached even to a partial
			// map.
			mLineMap.setProperty("DOCUMENT", mDocument);
		}

		return mLineMap;
	}


	//---------------------------------------------------------------------------
	// Event Handling methods
	//---------------------------------------------------------------------------


	protected void matchEndJspTag(DocumentElement element) {
		// Closing a jsp:attribute clears the hide flag set by matchAttribute, so updateRange may
		// add map entries again.
		TagDefinition tagDef = element.getTagDefinition();
		String tagName = tagDef.getName();
		if (tagName.equals("attribute")) {
			getJspSource().mHideAttribute = false;
		}
	}


	/**
	 * Only moves the cursors past the page text's output; no map entry is made for plain text.
	 */
	protected void matchText(DocumentElement element) {
		String text = element.getText();
		int offset = endOfTagOffset(element);

		match(text, offset);
	}


	/**
	 * Whitespace is ignored and moves no cursor.
	 */
	protected void matchWhiteSpace(DocumentElement element) {
	}


	/**
	 * Every end tag first leaves the cursors that its start tag entered.
	 */
	protected void matchEndTag(DocumentElement element) {
		updateJavaSource(element);
	}


	/**
	 * Moves the cursors past the written end tag text; no map entry is made.
	 */
	protected void matchEndHtmlTag(DocumentElement element) {
		String endTagText = element.getText();
		int endOffset = endOfTagOffset(element);

		matchTag(endTagText, endOffset);
	}


	//---------------------------------------------------------------------------
	// Event Match methods
	//---------------------------------------------------------------------------


	private void updateJavaSource(DocumentElement endTag) {
		// leave the java sources that were entered for the matching start tag
		JavaSourceData data = getJavaSource();
		// The root cursor has no start tag, so a close while only the root is active pops nothing.
		if (data.mStartTag != null) {
			DocumentElement startTag = ElementUtil.getStartTag(endTag);
			// A single start tag may push more than one cursor, such as a method cursor followed
			// by a fragment helper cursor, so popping repeats until the top belongs to another
			// tag.
			while (startTag == getJavaSource().mStartTag) {
				popJavaSource();
			}
		}
	}


	// Tag parsing routines
	protected void matchEndCustomTag(DocumentElement element, JspTagDefinition tagDef) {
		// When the top is a fragment helper, the end tag's code sits in the enclosing cursor's
		// text, so that cursor is searched and moved.
		JavaSourceData data = getJavaSource();
		if (data.mLinkedSourceData != null) {
			data = data.mLinkedSourceData;
		}
		String endTagDef = generateEndTagPattern(element, tagDef);
		// Tries the full body-loop end pattern first; the inline pattern covers end tags with no
		// body loop before doEndTag.
		if (!matchEndCustomTag(element, tagDef, data, endTagDef)) {
			String endTagInlineDef = generateInlineEndTagPattern(element, tagDef);

			// retry with the inline pattern
			matchEndCustomTag(element, tagDef, data, endTagInlineDef);
		}
	}


	private boolean matchEndCustomTag(DocumentElement element, JspTagDefinition tagDef,
		JavaSourceData data, String endTagDef) {

		// Finds the end-tag code from the chosen cursor's offset; on a miss the cursor is left
		// where it was and false is returned.
		Pattern  endTagPattern = Pattern.compile(endTagDef, Pattern.DOTALL);
		Matcher  endTagMatcher = endTagPattern.matcher(data.mJavaSource);
		int startOffset = data.mLastOffset;
		if (endTagMatcher.find(startOffset)) {
			int startLine = data.getJavaLine(endTagMatcher.start());
			// The end line is taken after the start so the cursor ends after the matched block.
			int   endLine = data.getJavaLine(endTagMatcher.end());
			// The JSP line is that of the end tag element itself.
			int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
			updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
			addEndTagAttributes(mLastLineInfo, element, tagDef);

			return true;
		}

		return false;
	}


	protected void matchSimpleEndCustomTag(DocumentElement element, JspTagDefinition tagDef) {
		// Simple tag ends are searched in the enclosing cursor when the top is a fragment helper,
		// then matched by their return statement.
		JavaSourceData data = getJavaSource();
		if (data.mLinkedSourceData != null) {
			data = data.mLinkedSourceData;
		}
		matchEndTagReturn(element, data);
	}


	/**
	 * Plugin elements are not mapped and move no cursor.
	 */
	protected void matchPlugin(DocumentElement element) {
	}


	protected void matchProperty(DocumentElement element) {
		String text = "JspRuntimeLibrary";
		// Maps the next JspRuntimeLibrary call after the cursor; the range ends after the
		// following ");" so it includes the full statement, and nothing happens if either search
		// fails.
		int begin = getJavaSource().mJavaSource.indexOf(text, getJavaSource().mLastOffset);
		if (begin != -1) {
			int end = getJavaSource().mJavaSource.indexOf(");", begin);
			if (end != -1) {
				// Adds the length of ");" so the end offset lies past the closing characters.
				end += 2;
				int startLine = getJavaSource().getJavaLine(begin);
				int   endLine = getJavaSource().getJavaLine(end);
				int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
				updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
				addBeanProperties(mLastLineInfo, element);
			}
		}
	}


	// Attribute Match parsing routines

	// there is no debug information for an attribute, however the attribute can get help from
	// parent tag by generating getJspBody().invoke or get<attribute-name>().invoke.
	protected void matchAttribute(DocumentElement element) {
		// Fragment attributes consume the next queued helper number, in the order the numbers were
		// found in the parent tag's code.
		boolean isFragment = isFragmentAttribute(element);
		if (isFragment) {
			String fragmentNumber = getJavaSource().removeFragment();
			if (fragmentNumber != null) {
				matchInvokeFragment(element, fragmentNumber);
			} else {
				// An empty queue is only reported through this assertion, and only when assertions
				// are enabled; no cursor moves.
				assert false;
			}
		} else {
			// Non-fragment attributes have no generated code of their own, so updateRange stops
			// adding entries until matchEndJspTag clears the flag; mLastLineInfo still updates.
			getJspSource().mHideAttribute = true;
		}
	}


	protected void matchUseBean(DocumentElement element) {
		// An empty pattern from generateUseBeanPattern matches at the cursor itself, giving a
		// one-line range at the current Java line.
		String beanDef = generateUseBeanPattern(element);
		Pattern useBeanPattern = Pattern.compile(beanDef, Pattern.DOTALL);
		Matcher useBeanMatcher = useBeanPattern.matcher(getJavaSource().mJavaSource);
		if (useBeanMatcher.find(getJavaSource().mLastOffset)) {
			int startLine = getJavaSource().getJavaLine(useBeanMatcher.start());
			int   endLine = getJavaSource().getJavaLine(useBeanMatcher.end());
			int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
			updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
			addUseBeanProperties(mLastLineInfo, element);
		} else {
			reportNotFound(element);
		}
	}


	protected void matchJspBody(DocumentElement element) {
		// The body pattern is set on the top cursor by matchInlinedCustomTag or
		// matchInlinedSimpleTag when the parent tag's body begins.
		String beanDef = getJavaSource().getBodyTagPattern();
		if (beanDef != null) {
			Pattern pattern = Pattern.compile(beanDef, Pattern.DOTALL);
			Matcher matcher = pattern.matcher(getJavaSource().mJavaSource);
			if (matcher.find(getJavaSource().mLastOffset)) {
				int startLine = getJavaSource().getJavaLine(matcher.start());
				int   endLine = getJavaSource().getJavaLine(matcher.end());
				int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
				updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
			}

			DocumentElement parent = element.getParent();
			if (parent != null) {
				TagDefinition tagDef = parent.getTagDefinition();
				if (tagDef != null) {
					// Tag-file parents get no filter here; other parents are filtered by their
					// handler class.
					if (!(tagDef instanceof TagFileDefinition)) {
						addMethodFilterAttribute(mLastLineInfo, ((JspTagDefinition)tagDef).getTagClassName());
					}
				}
			}
		}

		// A queued fragment means the body is generated inside a helper method; its invoke method
		// is trapped and entered so following children are searched there.
		String fragmentNumber = getJavaSource().removeFragment();
		if (fragmentNumber != null) {
			// For example, with CLASS_NAME org.apache.jsp.index_jsp and fragment 2, the trap is on
			// org.apache.jsp.index_jsp$index_jspHelper.invoke2 with descriptor
			// (Ljavax/servlet/jsp/JspWriter;)Z.
			String className = (String)mLineMap.getProperty("CLASS_NAME");
			addMethodTrapAttribute(mLastLineInfo, className+"$"+mJavaClassName+"Helper", "invoke"+fragmentNumber, "(Ljavax/servlet/jsp/JspWriter;)Z");
			matchInvokeFragment(element, fragmentNumber);
		}
	}


	protected void matchElFunction(DocumentElement element, int startOffset, int endOffset,
		String className, String functionName, String signature) {

		// No search is made and the offsets are unused; the function is only attached as a filter
		// to the last entry.
		addMethodFilterAttribute(mLastLineInfo, className, functionName, signature, "");
	}


	protected void matchForward(DocumentElement element) throws IOException {
		// Reads the literal page value before matching so the forward target can be recorded
		// afterwards.
		AttributeValue pageAttr = element.getAttributeValue("page");
		String jspFile = pageAttr.getString();

		String text = "_jspx_page_context.forward(";
		// Maps the forward tag to the lines of the next forward call after the cursor.
		matchCode(element, text, startOfTagOffset(element));

		if (jspFile != null && jspFile.length() > 0) {
			URL forwardUrl = UrlUtil.resolveUri(mWebApp.getRootUrl(), jspFile);
			// Only targets that resolve under the web app root get a filter on the target page's
			// generated entry method.
			if (forwardUrl != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), forwardUrl)) {
				// The page path is resolved against the current JSP source before being turned
				// into a generated file path.
				jspFile = normalizeFile(getJspSource(), jspFile).getPath();
				String javaFile = Tomcat5JspServices.javaFilePath(jspFile);
				if (javaFile != null) {
					String className = Tomcat5JspServices.className(javaFile);
					addMethodFilterAttribute(mLastLineInfo, className,
						Tomcat5JspServices.entryMethodName(), Tomcat5JspServices.entryMethodSignature(),
						jspFile);
				}
			}
		}
	}


	protected void matchIclude(DocumentElement element) throws IOException {
		// Maps the include to the next JspRuntimeLibrary call after the cursor, then records the
		// included page's entry method when the page is a literal.
		AttributeValue pageAttr = element.getAttributeValue("page");
		String jspFile = pageAttr.getString();

		String text = "JspRuntimeLibrary";
		matchCode(element, text, startOfTagOffset(element));

		// pages given by an expression cannot be resolved here
		if (jspFile != null && jspFile.length() > 0 && !jspFile.startsWith("<") && !jspFile.startsWith("${")) {
			// Relative page paths are resolved against the JSP source currently being mapped.
			jspFile = normalizeFile(getJspSource(), jspFile).getPath();
			String javaFile = Tomcat5JspServices.javaFilePath(jspFile);
			if (javaFile != null) {
				String className = Tomcat5JspServices.className(javaFile);
				addMethodFilterAttribute(mLastLineInfo, className,
					Tomcat5JspServices.entryMethodName(), Tomcat5JspServices.entryMethodSignature(),
					jspFile);
			}
		}
	}


	protected void matchInvoke(DocumentElement element) {
		String beanDef = generateJspInvokePattern(element);
		Pattern invokePattern = Pattern.compile(beanDef, Pattern.DOTALL);
		Matcher invokeMatcher = invokePattern.matcher(getJavaSource().mJavaSource);
		// Maps the invoke to the generated sync-and-invoke block; when found, the fragment getter
		// name is recorded under JSP Invoke.
		if (invokeMatcher.find(getJavaSource().mLastOffset)) {
			int startLine = getJavaSource().getJavaLine(invokeMatcher.start());
			int   endLine = getJavaSource().getJavaLine(invokeMatcher.end());
			int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
			updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
			AttributeValue attValue = element.getAttributeValue("fragment");
			if (attValue != null) {
				String fragmentName = attValue.getString();
				if (fragmentName.length() > 0) {
					// The attribute name becomes a getter, e.g. fragment body gives getBody,
					// passed through escapeJavaName.
					fragmentName = escapeJavaName("get"+Character.toUpperCase(fragmentName.charAt(0))+fragmentName.substring(1));
					addJspInvokeAttribute(mLastLineInfo, fragmentName);
				}
			}
		} else {
			reportNotFound(element);
		}
	}


	/**
	 * The JSP Invoke property is a set created on first use, so a getter recorded twice is kept
	 * once; a null name is ignored.
	 */
	private void addJspInvokeAttribute(BaseLineInfo lineInfo, String fragmentName) {
		if (fragmentName != null) {
			Set values = (Set)lineInfo.getProperty("JSP Invoke");
			if (values == null) {
				values = new HashSet();
				lineInfo.setProperty("JSP Invoke", values);
			}
			values.add(fragmentName);
		}
	}


	protected void matchDoBody(DocumentElement element) {
		String doBodyDef = generateJspDoBodyPattern(element);
		Pattern doBodyPattern = Pattern.compile(doBodyDef, Pattern.DOTALL);
		Matcher doBodyMatcher = doBodyPattern.matcher(getJavaSource().mJavaSource);
		// Maps jsp:doBody to the generated block that syncs the context and invokes getJspBody.
		if (doBodyMatcher.find(getJavaSource().mLastOffset)) {
			int startLine  = getJavaSource().getJavaLine(doBodyMatcher.start());
			int   endLine  = getJavaSource().getJavaLine(doBodyMatcher.end());
			int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
			updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
		} else {
			reportNotFound(element);
		}
	}


	// Tag Match parsing routines

	/**
	 * JSP taglib uses a different variation of the pattern for custom tags than JSP Tag file.
	 */
	protected void matchCustomTag(DocumentElement element, JspTagDefinition tagDef) {
		// The method pattern finds a call to a generated _jspx_meth_ method; the begin pattern
		// finds the tag's setup code written inline in the current method.
		String methodDef = generateMethodTagPattern(element);
		Pattern methodPattern = Pattern.compile(methodDef, Pattern.DOTALL);
		Matcher methodMatcher = methodPattern.matcher(getJavaSource().mJavaSource);

		String tagDef2 = generateBeginTagPattern(element, tagDef);
		Pattern tagPattern = Pattern.compile(tagDef2, Pattern.DOTALL);
		Matcher tagMatcher = tagPattern.matcher(getJavaSource().mJavaSource);

		if (methodMatcher.find(getJavaSource().mLastOffset)) {
			// A top cursor with a link is a fragment helper, so the called method's definition is
			// searched in the linked cursor's text.
			boolean isNestedMethod = (getJavaSource().mLinkedSourceData != null);

			if (isNestedMethod) {
				matchNestedMethodCustomTag(element, tagDef, methodMatcher, tagMatcher);
			} else if (tagMatcher.find(getJavaSource().mLastOffset)) {
				// if method definition is before the tag,
				// then tag belongs to the method
				if (methodMatcher.start() < tagMatcher.start()) {
					matchMethodCustomTag(element, tagDef, methodMatcher, tagMatcher);
				} else {
					matchInlinedCustomTag(element, tagDef, tagMatcher);
				}
			} else {
				// A method call without matching inline setup code means the tag lives in that
				// method.
				matchMethodCustomTag(element, tagDef, methodMatcher, tagMatcher);
			}
		} else if (tagMatcher.find(getJavaSource().mLastOffset)) {
			// No method call: the tag's code is inline.
			matchInlinedCustomTag(element, tagDef, tagMatcher);
		} else {
			reportNotFound(element);
		}

		// Included pages get a filter on their generated entry method, resolved from the include
		// URL's path relative to the web app root.
		if (element instanceof IncludeElem) {
			IncludeElem include = (IncludeElem)element;
			URL url = include.getIncludeUrl();
			if (url != null) {
				if (UrlUtil.isParentUrl(mWebApp.getRootUrl(), url)) {
					String jspFile = UrlUtil.getRelativePath(mWebApp.getRootUrl().getPath(), url.getPath());
					String javaFile = Tomcat5JspServices.javaFilePath(jspFile);
					if (javaFile != null) {
						String className = Tomcat5JspServices.className(javaFile);
						addMethodFilterAttribute(mLastLineInfo, className,
							Tomcat5JspServices.entryMethodName(), Tomcat5JspServices.entryMethodSignature(),
							jspFile);
					}
				}
			}
		}
	}


	protected void matchSimpleCustomTag(DocumentElement element, JspTagDefinition tagDef) {
		// Same choice between nested method, method and inline code as matchCustomTag, but using
		// the SimpleTag pattern with its doTag call.
		String methodDef = generateMethodTagPattern(element);
		Pattern methodPattern = Pattern.compile(methodDef, Pattern.DOTALL);
		Matcher methodMatcher = methodPattern.matcher(getJavaSource().mJavaSource);

		String tagDef2 = generateSimpleTagPattern(element, tagDef);
		Pattern tagPattern = Pattern.compile(tagDef2, Pattern.DOTALL);
		Matcher tagMatcher = tagPattern.matcher(getJavaSource().mJavaSource);

		if (methodMatcher.find(getJavaSource().mLastOffset)) {
			JavaSourceData data = getJavaSource();
			boolean isNestedMethod = (data.mLinkedSourceData != null);
			if (isNestedMethod) {
				matchNestedMethodTagTag(element, methodMatcher, tagMatcher, tagDef);
			} else if (tagMatcher.find(getJavaSource().mLastOffset)) {
				// if method definition is before the tag,
				// then tag belongs to the method
				if (methodMatcher.start() < tagMatcher.start()) {
					matchMethodTagTag(element, methodMatcher, tagMatcher, tagDef);
				} else {
					matchInlinedSimpleTag(element, tagMatcher, tagDef);
				}
			} else {
				matchMethodTagTag(element, methodMatcher, tagMatcher, tagDef);
			}
		} else if (tagMatcher.find(getJavaSource().mLastOffset)) {
			matchInlinedSimpleTag(element, tagMatcher, tagDef);
		} else {
			reportNotFound(element);
		}
	}


	protected void matchTagTag(DocumentElement element, TagFileDefinition tagDef) {
		// Same choice as matchSimpleCustomTag, but the inline pattern looks for the tag-file class
		// generated for the tag.
		String methodDef = generateMethodTagPattern(element);
		Pattern methodPattern = Pattern.compile(methodDef, Pattern.DOTALL);
		Matcher methodMatcher = methodPattern.matcher(getJavaSource().mJavaSource);

		String tagDef2 = generateTagTagPattern(element, tagDef);
		Pattern tagPattern = Pattern.compile(tagDef2, Pattern.DOTALL);
		Matcher tagMatcher = tagPattern.matcher(getJavaSource().mJavaSource);

		if (methodMatcher.find(getJavaSource().mLastOffset)) {
			JavaSourceData data = getJavaSource();
			boolean isNestedMethod = (data.mLinkedSourceData != null);
			if (isNestedMethod) {
				matchNestedMethodTagTag(element, methodMatcher, tagMatcher, tagDef);
			} else if (tagMatcher.find(getJavaSource().mLastOffset)) {
				// if method definition is before the tag,
				// then tag belongs to the method
				if (methodMatcher.start() < tagMatcher.start()) {
					matchMethodTagTag(element, methodMatcher, tagMatcher, tagDef);
				} else {
					matchInlinedSimpleTag(element, tagMatcher, tagDef);
				}
			} else {
				matchMethodTagTag(element, methodMatcher, tagMatcher, tagDef);
			}
		} else if (tagMatcher.find(getJavaSource().mLastOffset)) {
			matchInlinedSimpleTag(element, tagMatcher, tagDef);
		} else {
			reportNotFound(element);
		}
	}


	protected void matchEndTagTag(DocumentElement element, TagFileDefinition tagDef) {
		// Tag-file ends are searched in the enclosing cursor when the top is a fragment helper.
		JavaSourceData data = getJavaSource();
		if (data.mLinkedSourceData != null) {
			data = data.mLinkedSourceData;
		}
		matchEndTagReturn(element, data);
	}


	// inner tag methods


	private void matchInlinedCustomTag(DocumentElement element, JspTagDefinition tagDef, Matcher tagMatcher) {
		// The start line is read before the fragment and code-line checks, which move the cursor
		// within the matched block.
		int startLine = getJavaSource().getJavaLine(tagMatcher.start());
		int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
		checkForFragments(element, tagMatcher, tagMatcher.start(), tagMatcher.end());
		int[] codeLines = checkForCodeLines(element, tagMatcher, tagMatcher.start(), tagMatcher.end());
		int endOffset = tagMatcher.end();
		// If the block enters a body, the range is cut right after pushBody; e.g. match start 1000
		// and index 250 give end offset 1000+250+36 = 1286.
		String matchText = getJavaSource().mJavaSource.substring(tagMatcher.start(), tagMatcher.end());
		String text = "out = _jspx_page_context.pushBody();";
		int index = matchText.indexOf(text);
		if (index != -1) {
			endOffset =  tagMatcher.start() + index + text.length();
			// Group 1 of both begin-tag patterns is the tag's numbered name, such as c_forEach_0,
			// which the body pattern uses to find its doStartTag and do loop.
			String prefix = tagMatcher.group(1);
			String bodyDef = generateBodyCustomTagPattern(prefix);
			getJavaSource().setBodyTagPattern(bodyDef);
		}
		int endLine = getJavaSource().getJavaLine(endOffset);
		updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
		setStartTag(element, mLastLineInfo);
		addMethodFilterAttribute(mLastLineInfo, tagDef.getTagClassName());
		// Each Java line holding a setter for a scripted attribute is attached to the tag's entry.
		int n = codeLines.length;
		for (int i = 0; i < n; i++) {
			addCodeInfoAttribute(mLastLineInfo, codeLines[i]);
		}
	}


	/**
	 * Collects the Java lines of setter calls generated for the tag's <%= %> attributes, searching
	 * only between startOffset and endOffset; EL attributes are mapped through matchElExpression
	 * instead, and other values are skipped.
	 */
	private int[] checkForCodeLines(DocumentElement element, Matcher tagMatcher, int startOffset, int endOffset) {
		List codeList = new ArrayList(3);

		// Group 1 gives the numbered name, so setters are searched on the _jspx_th_ variable of
		// this very tag instance.
		String prefixName = "_jspx_th_"+tagMatcher.group(1);
		String elemText = element.getText();
		ScannerTagInfo info = Scanner.scanTag(elemText, element.getDocument());
		SortedMap attributes = info.getPosAttributes();
		if (attributes != null && attributes.size() > 0) {
			Iterator iter = attributes.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry)iter.next();
				String attName = ((StringPos)entry.getKey()).getString();
				StringPos attPos = (StringPos)entry.getValue();
				int amt = 0;
				// Only a leading double quote is treated as a delimiter; one character is then
				// trimmed from each end of the value.
				if (attPos.getString().length() > 0 && attPos.getString().charAt(0) == '"') {
					amt = 1;
				}
				String attValue = elemText.substring(attPos.getStart()+amt, attPos.getEnd()-amt);
				if (attValue.length() > 0) {
					ScannerTagInfo valueInfo = Scanner.scanTag(attValue, element.getDocument());
					boolean javascript = false;
					// A scripting value can still be set aside when its scripting handler reports
					// a tag at the element text.
					if (valueInfo.getTagType() == ScannerTagInfo.SCRIPTING) {
						ScanInfo scanInfo = valueInfo.getScriptHandler().getScanInfo(elemText);
						javascript = (scanInfo != null && scanInfo.isTag());
					}
					// Setter search happens only for scripting values not set aside that start
					// with "<%=".
					if (valueInfo.getTagType() != ScannerTagInfo.SCRIPTING || javascript || !attValue.startsWith("<%=")) {
						if (attValue.startsWith("${") && attValue.endsWith("}")) {
							AttributeValue value = element.getAttributeValue(attName);
							if (value != null) {
								DocumentElement docElem = value.getDocElement();
								if (docElem != null) {
									// attStartOffset is the value's absolute JSP offset;
									// startOffset2 holds the value's JSP line counted from the
									// tag's start line, and the last argument is true when the
									// value starts on a later line.
									int baseOffset = startOfTagOffset(element);
									int attStartOffset = baseOffset+attPos.getStart()+amt;
									int startLine = getJspSource().getJspLine(baseOffset);
									int startOffset2 = LineNumberUtil.getLine(getJspSource().mJspSource, baseOffset, startLine, attStartOffset);
									int endOffset2 = baseOffset+attPos.getEnd()-amt;
									matchElExpression(docElem, attStartOffset, endOffset2, startLine != startOffset2);
								}
							}
						}
						continue;
					}
					// Strips the three-character opener and the two-character closer: value <%= x
					// %> on tag c_out_0 gives the search text _jspx_th_c_out_0.setValue( x );.
					attValue = attValue.substring(3, attValue.length()-2);
					String codeText = prefixName+"."+"set"+Character.toUpperCase(attName.charAt(0))+attName.substring(1)+"("+attValue+");";

					int codeOffset = getJavaSource().mJavaSource.indexOf(codeText, startOffset);
					// Hits past the end of the tag's block belong to other code and are ignored.
					if (codeOffset != -1 && codeOffset < endOffset) {
						codeList.add(new Integer(codeOffset));
					}
				}
			}
		}

		// Sorting by offset lets getJavaLine move the cursor forward only and yields the lines in
		// ascending order.
		Collections.sort(codeList);
		int[] codeLines = new int[codeList.size()];
		int n = codeLines.length;
		for (int i = 0; i < n; i++) {
			int offset = ((Integer)codeList.get(i)).intValue();
			codeLines[i] = getJavaSource().getJavaLine(offset);
		}

		return codeLines;
	}


	/**
	 * Handles a tag called as a method from inside a fragment helper: the call range is mapped and
	 * trapped, then the method's definition is found in the linked cursor's text.
	 */
	private void matchNestedMethodCustomTag(DocumentElement element, JspTagDefinition tagDef, Matcher methodMatcher, Matcher tagMatcher) {
		int startLine = getJavaSource().getJavaLine(methodMatcher.start());
		int endLine = getJavaSource().getJavaLine(methodMatcher.end());
		int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
		updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
		addMethodFilterAttribute(mLastLineInfo, tagDef.getTagClassName());

		String methodName = methodMatcher.group(1);
		String className = (String)mLineMap.getProperty("CLASS_NAME");
		methodTrap(methodMatcher, methodName, className);

		Pattern methodDefPattern = Pattern.compile("private boolean "+escapeJavaName(methodName)+"\\([^)]*\\)");
		Matcher methodDefMatcher = methodDefPattern.matcher(getJavaSource().mLinkedSourceData.mJavaSource);
		if (methodDefMatcher.find(getJavaSource().mLinkedSourceData.mLastOffset)) {
			// With children, the pushed cursor stays until the tag's end popping it; without
			// children the tag's code is matched and the cursor popped at once.
			if (element.getChildrenCount() > 0) {
				if (tagMatcher.find(methodDefMatcher.end())) {
					// The new cursor starts at the linked cursor's position and is tied to this
					// element so updateJavaSource can pop it.
					JavaSourceData data = new JavaSourceData(
						getJavaSource().mLinkedSourceData.mLastOffset,
						getJavaSource().mLinkedSourceData.mLastLine,
						getJavaSource().mLinkedSourceData.mJavaSource,
						element);
					pushJavaSource(data);
					matchInlinedCustomTag(element, tagDef, tagMatcher);
				}
			} else {
				String simpleTagDef = generateSimpleMethodPattern(element, tagDef);
				Pattern simpleTagPattern = Pattern.compile(simpleTagDef, Pattern.DOTALL);
				Matcher simpleTagMatcher = simpleTagPattern.matcher(getJavaSource().mJavaSource);
				if (simpleTagMatcher.find(methodDefMatcher.end())) {
					JavaSourceData data = new JavaSourceData(
						getJavaSource().mLinkedSourceData.mLastOffset,
						getJavaSource().mLinkedSourceData.mLastLine,
						getJavaSource().mLinkedSourceData.mJavaSource,
						element);
					pushJavaSource(data);
					matchInlinedCustomTag(element, tagDef, simpleTagMatcher);
					popJavaSource();
				}
			}
		} else {
			// The method name is logged when its definition cannot be found.
			reportNotFound(element, methodName);
		}
	}


	/**
	 * Same as matchNestedMethodCustomTag, but the method definition is searched in the top
	 * cursor's own text.
	 */
	private void matchMethodCustomTag(DocumentElement element, JspTagDefinition tagDef, Matcher methodMatcher, Matcher tagMatcher) {
		int startLine = getJavaSource().getJavaLine(methodMatcher.start());
		int endLine = getJavaSource().getJavaLine(methodMatcher.end());
		int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
		updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
		addMethodFilterAttribute(mLastLineInfo, tagDef.getTagClassName());

		String methodName = methodMatcher.group(1);
		String className = (String)mLineMap.getProperty("CLASS_NAME");
		methodTrap(methodMatcher, methodName, className);

		Pattern methodDefPattern = Pattern.compile("private boolean "+escapeJavaName(methodName)+"\\([^)]*\\)");
		Matcher methodDefMatcher = methodDefPattern.matcher(getJavaSource().mJavaSource);
		if (methodDefMatcher.find(getJavaSource().mLastOffset)) {
			if (element.getChildrenCount() > 0) {
				if (tagMatcher.find(methodDefMatcher.end())) {
					JavaSourceData data = new JavaSourceData(
						getJavaSource().mLastOffset,
						getJavaSource().mLastLine,
						getJavaSource().mJavaSource,
						element);
					pushJavaSource(data);
					matchInlinedCustomTag(element, tagDef, tagMatcher);
				}
			} else {
				String simpleTagDef = generateSimpleMethodPattern(element, tagDef);
				Pattern simpleTagPattern = Pattern.compile(simpleTagDef, Pattern.DOTALL);
				Matcher simpleTagMatcher = simpleTagPattern.matcher(getJavaSource().mJavaSource);
				if (simpleTagMatcher.find(methodDefMatcher.end())) {
					JavaSourceData data = new JavaSourceData(
						getJavaSource().mLastOffset,
						getJavaSource().mLastLine,
						getJavaSource().mJavaSource,
						element);
					pushJavaSource(data);
					matchInlinedCustomTag(element, tagDef, simpleTagMatcher);
					popJavaSource();
				}
			}
		} else {
			reportNotFound(element, methodName);
		}
	}


	/**
	 * Tag-file or SimpleTag version of the nested case; the pushed cursor stays only when the
	 * element has children.
	 */
	private void matchNestedMethodTagTag(DocumentElement element, Matcher methodMatcher, Matcher tagMatcher, JspTagDefinition tagDef) {
		int startLine = getJavaSource().getJavaLine(methodMatcher.start());
		int endLine = getJavaSource().getJavaLine(methodMatcher.end());
		int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
		updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);

		String methodName = methodMatcher.group(1);
		String className = (String)mLineMap.getProperty("CLASS_NAME");
		methodTrap(methodMatcher, methodName, className);

		Pattern methodDef = Pattern.compile("private boolean "+escapeJavaName(methodName)+"\\([^)]*\\)");
		Matcher methodMatcher2 = methodDef.matcher(getJavaSource().mLinkedSourceData.mJavaSource);
		if (methodMatcher2.find(getJavaSource().mLinkedSourceData.mLastOffset)) {
			if (tagMatcher.find(methodMatcher2.end())) {
				JavaSourceData data = new JavaSourceData(
					getJavaSource().mLinkedSourceData.mLastOffset,
					getJavaSource().mLinkedSourceData.mLastLine,
					getJavaSource().mLinkedSourceData.mJavaSource,
					element);
				pushJavaSource(data);
				matchInlinedSimpleTag(element, tagMatcher, tagDef);
				// Without children no end tag will arrive to pop the cursor, so it is popped here.
				if (element.getChildrenCount() == 0) {
					popJavaSource();
				}
			} else {
				reportNotFound(element);
			}
		} else {
			reportNotFound(element, methodName);
		}
	}


	/**
	 * Same as matchNestedMethodTagTag, but the definition is searched in the top cursor's own
	 * text.
	 */
	private void matchMethodTagTag(DocumentElement element, Matcher methodMatcher, Matcher tagMatcher, JspTagDefinition tagDef) {
		int startLine = getJavaSource().getJavaLine(methodMatcher.start());
		int endLine = getJavaSource().getJavaLine(methodMatcher.end());
		int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
		updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);

		String methodName = methodMatcher.group(1);
		String className = (String)mLineMap.getProperty("CLASS_NAME");
		methodTrap(methodMatcher, methodName, className);

		Pattern methodDef = Pattern.compile("private boolean "+escapeJavaName(methodName)+"\\([^)]*\\)");
		Matcher methodMatcher2 = methodDef.matcher(getJavaSource().mJavaSource);
		if (methodMatcher2.find(getJavaSource().mLastOffset)) {
			if (tagMatcher.find(methodMatcher2.end())) {
				JavaSourceData data = new JavaSourceData(
					getJavaSource().mLastOffset,
					getJavaSource().mLastLine,
					getJavaSource().mJavaSource,
					element);
				pushJavaSource(data);
				matchInlinedSimpleTag(element, tagMatcher, tagDef);
				if (element.getChildrenCount() == 0) {
					popJavaSource();
				}
			} else {
				reportNotFound(element);
			}
		} else {
			reportNotFound(element, methodName);
		}
	}


	/**
	 * Builds the JVM descriptor from the groups of the method call: group 2 adds a leading JspTag
	 * parameter and group 3 a trailing int array, e.g. both present give
	 * (Ljavax/servlet/jsp/tagext/JspTag;Ljavax/servlet/jsp/PageContext;[I)Z.
	 */
	private void methodTrap(Matcher methodMatcher, String methodName, String className) {
		String signature = "Ljavax/servlet/jsp/PageContext;";
		if (methodMatcher.group(2) != null) {
			signature = "Ljavax/servlet/jsp/tagext/JspTag;"+signature;
		}
		if (methodMatcher.group(3) != null) {
			signature = signature+"[I";
		}
		signature = "("+signature+")Z";

		// Each underscore after the third gets 005f appended: _jspx_meth_c_out_0 becomes
		// _jspx_meth_c_005fout_005f0, matching the name in the compiled class.
		if (mIsTomcat5523) { // compensate for the different character encodings...
			String s = "";
			int count = 0;
			for (int kk = 0; kk < methodName.length(); kk++) {
				s += methodName.charAt(kk);
				if (methodName.charAt(kk) == '_') {
					if (++count > 3) { // skip the underscores of the fixed _jspx_meth_ beginning
						s+= "005f";
					}
				}
			}

			addMethodTrapAttribute(mLastLineInfo, className, s, signature);
		} else {
			addMethodTrapAttribute(mLastLineInfo, className, methodName, signature);
		}
	}


	/**
	 * Group 4 of the simple and tag-file patterns is the helper number passed to setJspBody; it is
	 * only used when the element has children.
	 */
	private void matchInlinedSimpleTag(DocumentElement element, Matcher tagMatcher, JspTagDefinition tagDef) {
		String className = (String)mLineMap.getProperty("CLASS_NAME");
		matchInlinedTagTag(element, tagMatcher, tagDef);
		int count = element.getChildrenCount();
		if (count > 0) {
			String fragmentNumber = tagMatcher.group(4);
			if (fragmentNumber != null) {
				// With jsp:attribute children the body is entered later by matchJspBody, so the
				// number is queued and the body pattern stored; otherwise the helper method is
				// entered at once.
				if (hasJspAttributeChild(element)) {
					getJavaSource().addFragment(fragmentNumber);
					String bodyDef = generateBodyTagTagPattern(fragmentNumber);
					getJavaSource().setBodyTagPattern(bodyDef);
					addMethodTrapAttribute(mLastLineInfo, className+"$"+mJavaClassName+"Helper", "invoke"+fragmentNumber, "(Ljavax/servlet/jsp/JspWriter;)Z");
				} else {
					addMethodTrapAttribute(mLastLineInfo, className+"$"+mJavaClassName+"Helper", "invoke"+fragmentNumber, "(Ljavax/servlet/jsp/JspWriter;)Z");
					matchInvokeFragment(element, fragmentNumber);
				}
			}
		}
	}


	/**
	 * Checks direct children only, and the prefix must be literally jsp.
	 */
	private boolean hasJspAttributeChild(DocumentElement element) {
		int count = element.getChildrenCount();
		for (int i = 0; i < count; i++) {
			DocumentElement child = element.getChild(i);
			TagDefinition tagDef = child.getTagDefinition();
			if (tagDef instanceof JspTagDefinition) {
				String prefix = child.getTagPrefix();
				if ("jsp".equals(prefix) && "attribute".equals(((JspTagDefinition)tagDef).getName())) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Finds the helper's invokeN method header after the cursor and pushes a cursor tied to the
	 * element and linked to the current one, so its children are searched inside the helper.
	 */
	private void matchInvokeFragment(DocumentElement element, String fragmentNumber) {
		JavaSourceData sourceData = getJavaSource();
		// The header must match exactly, including the spaces inside the parentheses.
		String pattern = "public (?:(?:boolean)|(?:void)) invoke"+fragmentNumber+"\\( JspWriter out \\)";
		Pattern methodDefPattern = Pattern.compile(pattern);
		Matcher methodDefMatcher = methodDefPattern.matcher(getJavaSource().mJavaSource);
		if (methodDefMatcher.find(getJavaSource().mLastOffset)) {
			JavaSourceData helperSourceData = new JavaSourceData(
				getJavaSource().mLastOffset,
				getJavaSource().mLastLine,
				getJavaSource().mJavaSource,
				element,
				sourceData);
			pushJavaSource(helperSourceData);

			// Moves the new cursor past the method header so the next search starts in the
			// helper's body.
			getJavaSource().getJavaLine(methodDefMatcher.end());
		}
	}


	/**
	 * Inline mapping shared by simple tags and tag files; like matchInlinedCustomTag, the range
	 * ends right after pushBody when the block contains it.
	 */
	private void matchInlinedTagTag(DocumentElement element, Matcher tagMatcher, JspTagDefinition def) {
		int startLine = getJavaSource().getJavaLine(tagMatcher.start());
		int startLine2 = getJspSource().getJspLine(startOfTagOffset(element));
		checkForFragments(element, tagMatcher, tagMatcher.start(), tagMatcher.end());
		int[] codeLines = checkForCodeLines(element, tagMatcher, tagMatcher.start(), tagMatcher.end());

		int endOffset = tagMatcher.end();
		String matchText = getJavaSource().mJavaSource.substring(tagMatcher.start(), tagMatcher.end());
		String text = "out = _jspx_page_context.pushBody();";
		int index = matchText.indexOf(text);
		if (index != -1) {
			endOffset = tagMatcher.start() + index + text.length();
		}
		int endLine = getJavaSource().getJavaLine(endOffset);
		updateRange(getJspSource().mFilePath, startLine2, startLine, endLine);
		setStartTag(element, mLastLineInfo);
		String tagName = tagMatcher.group(1);
		// Tag files are filtered on doTag of the generated class from group 1 together with the
		// tag file path; other tags on their handler class.
		if (def instanceof TagFileDefinition) {
			addMethodFilterAttribute(mLastLineInfo, tagName, "doTag", "()V", ((TagFileDefinition)def).getTagFilePath());
		} else {
			addMethodFilterAttribute(mLastLineInfo, def.getTagClassName());
		}
		int n = codeLines.length;
		for (int i = 0; i < n; i++) {
			addCodeInfoAttribute(mLastLineInfo, codeLines[i]);
		}
	}


	/**
	 * Grab the JspFragment() helper constructors, and turn them into a list of active
	 * fragments on the Java stack.  Later, when matchAttribute is called, we can mark
	 * out the helper constructor and method so that we can step into the fragments
	 * in order.
	 */
	private void checkForFragments(DocumentElement tagElem, Matcher tagMatcher, int startOffset, int endOffset) {
		// Captures the number passed to a generated _jspHelper constructor, e.g. new
		// index_jspHelper( 3, _jspx_page_context gives 3.
		String constructorDef = "javax\\.servlet\\.jsp\\.tagext\\.JspFragment _jspx_\\S+ "+
			"= new \\S+_jspHelper\\( ([0-9]+), (?:(?:_jspx_page_context)|(?:null))";

		Pattern helperPattern = Pattern.compile(constructorDef);
		// Only the tag's own matched block is scanned, and each number found is queued in the
		// order it appears.
		String helperText = getJavaSource().mJavaSource.substring(startOffset, endOffset);
		Matcher helperMatcher = helperPattern.matcher(helperText);
		int helperOffset = 0;
		while (helperMatcher.find(helperOffset)) {
			String helperNumber = helperMatcher.group(1);
			getJavaSource().addFragment(helperNumber);
			helperOffset = helperMatcher.end();
		}
	}


	private void matchEndTagReturn(DocumentElement tagElem, JavaSourceData data) {
		// a wrinkle for SimpleEndTag, because we are calling
		// the method from above we need to mark the whole tag
		// not just the doEndtag method.
		int offset = data.mLastOffset;
		int n = data.mJavaSource.length();
		// Skips whitespace from the cursor; when only whitespace remains, nothing is mapped or
		// logged.
		while (offset < n && Character.isWhitespace(data.mJavaSource.charAt(offset))) {
			offset++;
		}
		if (offset >= n) {
			return;
		}
		String text = "return false;";
		// A return directly at the cursor maps the end tag to that single line.
		if (data.mJavaSource.regionMatches(offset, text, 0, text.length())) {
			int startLine = data.getJavaLine(offset);
			int startLine2 = getJspSource().getJspLine(startOfTagOffset(tagElem));
			updateRange(getJspSource().mFilePath, startLine2, startLine, startLine);
			addEndTagAttributes(mLastLineInfo, tagElem, null);
		} else {
			// Otherwise the doTag call followed by return and a closing brace is searched for.
			String endTagDef = "\\.doTag\\(\\);\\s*return false;\\s*\\}";

			Pattern endTagPattern = Pattern.compile(endTagDef, Pattern.DOTALL);
			Matcher endTagMatcher = endTagPattern.matcher(data.mJavaSource);
			int startOffset = data.mLastOffset;
			if (endTagMatcher.find(startOffset)) {
				int startLine = data.getJavaLine(endTagMatcher.start());
				int   endLine = data.getJavaLine(endTagMatcher.end());
				int startLine2 = getJspSource().getJspLine(startOfTagOffset(tagElem));
				updateRange(getJspSource().mFilePath, startLine2, startLine+1, endLine);
				addEndTagAttributes(mLastLineInfo, tagElem, null);
				return;
			}
			reportNotFound(tagElem);
		}
	}


	//---------------------------------------------------------------------------
	// EL Expression parsing routine
	//---------------------------------------------------------------------------

	protected void matchElText(DocumentElement element, int startOffset, int endOffset) {
		String text = element.getText();
		// The EL text is escaped the same way the page text is before being searched.
		text = escapeText(text);
		int offset = getJavaSource().mJavaSource.indexOf(text, getJavaSource().mLastOffset);
		int lineNumber = getJspSource().getJspLine(startOffset);
		// When the text is not found, no cursor moves and no entry is made.
		if (offset != -1) {
			int startLine = getJavaSource().getJavaLine(offset);
			int endLine = getJavaSource().getJavaLine(offset+text.length());
			updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
		}
	}


	//---------------------------------------------------------------------------
	// String Matching methods
	//---------------------------------------------------------------------------

	protected void matchTag(String text, int endOffset) {
		// Only moves the cursors past the tag's text; the line results are discarded.
		text = escapeText(text);

		int offset = getJavaSource().mJavaSource.indexOf(text, getJavaSource().mLastOffset);
		if (offset != -1) {
			getJavaSource().getJavaLine(offset);
			getJavaSource().getJavaLine(offset+text.length());
			getJspSource().getJspLine(endOffset);
		}
	}


	private void matchCode(DocumentElement elem, String text, int startOffset) {
		// The literal is searched unescaped, and the range covers only the lines the literal
		// spans.
		int offset = getJavaSource().mJavaSource.indexOf(text, getJavaSource().mLastOffset);
		if (offset != -1) {
			int startLine = getJavaSource().getJavaLine(offset);
			int endLine = getJavaSource().getJavaLine(offset+text.length());
			int lineNumber = getJspSource().getJspLine(startOffset);
			updateRange(getJspSource().mFilePath, lineNumber, startLine, endLine);
		}
	}


	private void match(String text, int endOffset) {
		// Searches for the escaped text after the cursor; a hit only moves the cursors and makes
		// no map entry.
		text = escapeText(text);
		int offset = getJavaSource().mJavaSource.indexOf(text, getJavaSource().mLastOffset);
		if (text.length() > 0 && text.length() < 4) {
			// for short texts also look for their characters one after another
			int offset2 = getJavaSource().mLastOffset;
			for (int i = 0; i < text.length(); i++) {
				String text2 = Character.toString(text.charAt(i));
				text2 = escapeText(text2);
				offset2 = getJavaSource().mJavaSource.indexOf(text2, offset2+1);
				if (offset2 == -1) {
					break;
				}
			}
			// The earlier of the two results wins; e.g. cursor 100, a at 105 and b at 110 with no
			// ab give offset 110, moving the cursor to 110 and then 112.
			if (offset2 != -1 && (offset2 < offset || offset == -1)) {
				offset = offset2;
			}
		}
		if (offset != -1) {
			getJavaSource().getJavaLine(offset);
			getJavaSource().getJavaLine(offset+text.length());
			getJspSource().getJspLine(endOffset);
		}
	}


	protected void matchHtmlComment(DocumentElement element) {
		// The regex tolerates comments split across several out.write calls; a hit only moves the
		// cursors.
		Matcher commentMatcher = mCommentPattern.matcher(getJavaSource().mJavaSource);
		if (commentMatcher.find(getJavaSource().mLastOffset)) {
			getJavaSource().getJavaLine(commentMatcher.start());
			getJavaSource().getJavaLine(commentMatcher.end());
			getJspSource().getJspLine(startOfTagOffset(element));
		}
	}


	protected void matchCodeLines(DocumentElement codeElem) {
		// Maps a code element line by line, starting from the element's JSP offset.
		String text = codeElem.getText();
		int startOffset = startOfTagOffset(codeElem);
		matchLines(codeElem, text, startOffset);
	}


	private void matchLines(DocumentElement codeElem, String text, int startOffset) {
		// Scriptlets are escaped as code and other text as page text, so each line matches its
		// form in the Java source.
		boolean isCode = text.startsWith("<%");
		if (isCode) {
			text = escapeCode(text);
		} else {
			text = escapeText(text);
		}
		BufferedReader reader = new BufferedReader(new StringReader(text));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// The first non-empty line fixes the JSP line; leading blank lines are skipped and
				// counted from there.
				if (line.length() > 0) {
					int index = getJavaSource().mJavaSource.indexOf(line, getJavaSource().mLastOffset);
					int jspIndex = startOffset;
					if (isCode) {
						// For code the JSP line comes from where this line text appears after the
						// element start; for text the element's start offset is used.
						jspIndex = getJspSource().mJspSource.indexOf(line, startOffset);
					}
					assert jspIndex != -1;
					int lineNumber = getJspSource().getJspLine(jspIndex);
					if (index != -1) {
						int startLine2 = getJavaSource().getJavaLine(index);
						int endLine2 = getJavaSource().getJavaLine(index+line.length());
						// Only code lines get map entries; text lines just move the Java cursor.
						if (isCode) {
							updateRange(getJspSource().mFilePath, lineNumber, startLine2, endLine2);
							addCodeInfoAttribute(mLastLineInfo, startLine2);
						}
					}
					// The inner loop consumes all remaining lines, numbering them one per line
					// from the first, so the outer loop ends after it.
					lineNumber++;
					while ((line = reader.readLine()) != null) {
						// Later lines are trimmed before searching, unlike the first line.
						line = line.trim();
						if (line.length() > 0) {
							index = getJavaSource().mJavaSource.indexOf(line, getJavaSource().mLastOffset);
							if (index != -1) {
								int startLine2 = getJavaSource().getJavaLine(index);
								int endLine2 = getJavaSource().getJavaLine(index+line.length());
								if (isCode) {
									updateRange(getJspSource().mFilePath, lineNumber, startLine2, endLine2);
									addCodeInfoAttribute(mLastLineInfo, startLine2);
								}
							}
						}
						// A line is counted whether or not it was found, so later lines keep the
						// right JSP number.
						lineNumber++;
					}
				}
			}
		} catch (IOException _e) {
			// StringReader wasn't cool with us.
		}
	}


	//---------------------------------------------------------------------------
	// Utility methods
	//---------------------------------------------------------------------------

	private String generateMethodTagPattern(DocumentElement tagElem) {
		TagDefinition tagDef = tagElem.getTagDefinition();
		StringBuffer   buffer = new StringBuffer();

		// Group 1 captures the called method name, group 2 an optional parent tag argument and
		// group 3 any extra arguments; methodTrap reads all three.
		buffer.append("if\\s+\\((_jspx_meth_");
		// The name joins prefix and tag name, e.g. prefix c and tag out give c_out before
		// identifier conversion and escaping.
		String fullname = TomcatClassNameUtil.makeXmlJavaIdentifier(tagElem.getTagPrefix()+"_"+tagDef.getName());
		String jspName = escapeJavaName(fullname);

		buffer.append(jspName+"_");

		buffer.append("[0-9]+)\\((_jspx_[tp]\\S+,\\s)?_jspx_page_context(,\\s+[^)]+)?\\)\\)\\s+return(?:\\strue)?;");

		return buffer.toString();
	}


	private String generateBodyCustomTagPattern(String varName) {
		StringBuffer bodyBuffer = new StringBuffer();
		// Finds the tag's doStartTag evaluation and then lazily the first following do loop, where
		// the body's code begins.
		String findPattern = "int _jspx_eval_"+varName+" = _jspx_th_"+varName+"\\.doStartTag\\(\\);";
		bodyBuffer.append(findPattern);
		bodyBuffer.append(".*?");
		bodyBuffer.append("do \\{");
		String pattern = bodyBuffer.toString();

		return pattern;
	}


	private String generateBodyTagTagPattern(String fragmentNumber) {
		StringBuffer bodyBuffer = new StringBuffer();

		// Group 1 takes the tag variable, and the backreference ensures the doTag call is on that
		// same variable after setJspBody with the given helper number.
		bodyBuffer.append("(_jspx_th_").append("\\S+").append("_[0-9]+").append(")");
		bodyBuffer.append("\\.setJspBody\\(new\\s"+mJavaClassName+"Helper\\(\\s*"+fragmentNumber+".*?");
		bodyBuffer.append("\\1\\.doTag\\(\\);");
		String pattern = bodyBuffer.toString();

		return pattern;
	}


	private String generateTagTagPattern(DocumentElement tagElem, TagFileDefinition tagDef) {
		String prefixAlias = tagElem.getTagPrefix();
		String tagName     = tagDef.getName();
		String fullname     = TomcatClassNameUtil.makeXmlJavaIdentifier(prefixAlias+"_"+tagName);
		String jspName      = escapeJavaName(fullname);
		// Group 1 is the generated tag-file class under org.apache.jsp.tag and group 2 the
		// numbered tag variable.
		String findPattern = "(org\\.apache\\.jsp\\.tag\\.\\S+\\."+tagName+"_tag) (_jspx_th_"+jspName+"_[0-9]+)";

		StringBuffer    findBuffer = new StringBuffer();
		findBuffer.append(findPattern);

		findBuffer.append(" = new \\1\\(\\);\\s+");
		findBuffer.append("\\2\\.setJspContext\\(_jspx_page_context\\);\\s+");
		findBuffer.append(".*?");
		// Optional group 3 covers a setJspBody call and group 4 captures its helper number.
		findBuffer.append("(\\2\\.setJspBody\\(new\\s"+mJavaClassName+"Helper\\(\\s*([0-9]+).*?)?");
		findBuffer.append("\\2\\.doTag\\(\\);");
		findPattern = findBuffer.toString();

		return findPattern;
	}


	private String generateSimpleTagPattern(DocumentElement tagElem, JspTagDefinition tagDef) {
		String className   = tagDef.getTagClassName();
		// Dots in the handler class are escaped so they match only literal dots.
		className           = StringUtil.strReplaceAll(className, ".", "\\.");
		String prefixAlias   = tagElem.getTagPrefix();
		String tagName       = tagDef.getName();
		String fullname      = TomcatClassNameUtil.makeXmlJavaIdentifier(prefixAlias+"_"+tagName);
		String jspName       = escapeJavaName(fullname);
		// Group 1 is the handler class and group 2 the variable; groups 3 and 4 match those of
		// generateTagTagPattern.
		String findPattern   = "("+className+") (_jspx_th_"+jspName+"_[0-9]+)";
		StringBuffer findBuffer = new StringBuffer();

		findBuffer.append(findPattern);
		findBuffer.append(" = new \\1\\(\\);\\s+");
		findBuffer.append("\\2\\.setJspContext\\(_jspx_page_context\\);\\s+");
		findBuffer.append(".*?");
		findBuffer.append("(\\2\\.setJspBody\\(new\\s"+mJavaClassName+"Helper\\(\\s*([0-9]+).*?)?");
		findBuffer.append("\\2\\.doTag\\(\\);");
		findPattern = findBuffer.toString();

		return findPattern;
	}


	private String generateBeginTagPattern(DocumentElement tagElem, JspTagDefinition tagDef) {
		assert tagDef != null;
		String className    = tagDef.getTagClassName();
		className           = StringUtil.strReplaceAll(className, ".", "\\.");
		String findPattern = className;
		String fullname     = TomcatClassNameUtil.makeXmlJavaIdentifier(tagElem.getTagPrefix()+"_"+tagDef.getName());
		String jspName      = escapeJavaName(fullname);
		StringBuffer findBuffer = new StringBuffer();

		findBuffer.append(findPattern);
		findBuffer.append("\\s+");
		// Group 1 is the numbered tag name without the _jspx_th_ prefix; later parts refer back to
		// it with \1.
		findBuffer.append("_jspx_th_("+jspName+"_").append("[0-9]+)\\s+=\\s*");
		findBuffer.append("\\("+className+"\\)\\s*");
		findBuffer.append("_jspx_tagPool_"+jspName+"\\S*\\.get\\("+className+"\\.class\\);");
		findBuffer.append("\\s+_jspx_th_\\1\\.setPageContext\\(_jspx_page_context\\);");
		// The parent may be another tag variable cast to Tag, null, or a TagAdapter around the
		// enclosing SimpleTag.
		findBuffer.append("\\s+_jspx_th_\\1\\.setParent\\((?:(?:\\(javax\\.servlet\\.jsp\\.tagext\\.Tag\\)\\s+\\S+)|(?:null)|(?:new javax\\.servlet\\.jsp\\.tagext\\.TagAdapter\\(\\(javax\\.servlet\\.jsp\\.tagext\\.SimpleTag\\) _jspx_parent\\)))\\);");
		findBuffer.append(".*?");
		// A self-ended tag's match runs to its reuse call; a tag with a body stops at the first do
		// loop or doStartTag call.
		if (((TagElem)tagElem).isSelfEnded()) {
			findBuffer.append("(?:_jspx_tagPool_"+jspName+"_\\S*.reuse\\(_jspx_th_\\1\\);)");
		} else {
			findBuffer.append("(?:(?:do \\{)|(?:_jspx_th_\\1\\.doStartTag\\(\\);))");
		}
		findPattern = findBuffer.toString();

		return findPattern;
	}


	private String generateInlineEndTagPattern(DocumentElement tagElem, JspTagDefinition tagDef) {
		assert tagDef != null;
		String fullname     = TomcatClassNameUtil.makeXmlJavaIdentifier(tagElem.getTagPrefix()+"_"+tagDef.getName());
		String jspName      = escapeJavaName(fullname);
		StringBuffer findBuffer = new StringBuffer();
		// Group 1 captures the tag number so the reuse call must name the same variable.
		String findPattern = "if \\(_jspx_th_"+jspName+"_([0-9]+)\\.doEndTag\\(\\)\\s==\\sjavax\\.servlet\\.jsp\\.tagext\\.Tag\\.SKIP_PAGE\\)";

		findBuffer.append(findPattern);
		findBuffer.append("\\s+(?:(?:return(?:\\strue)?)|(?:throw\\s+new\\s+SkipPageException\\(\\)));\\s+");
		findBuffer.append(".*?");
		findBuffer.append("_jspx_tagPool_"+jspName+"\\S*\\.reuse\\(_jspx_th_"+jspName+"_\\1\\);\\s+");
		// Matches through the final return false that closes a tag method.
		findBuffer.append("return false;");
		findPattern = findBuffer.toString();

		return findPattern;
	}


	/**
	 * Matches from the doAfterBody call through the loop end, an optional popBody section for body
	 * tags, the SKIP_PAGE check and the reuse call, all on the same tag number.
	 */
	private String generateEndTagPattern(DocumentElement tagElem, JspTagDefinition tagDef) {
		assert tagDef != null;
		String fullname    = TomcatClassNameUtil.makeXmlJavaIdentifier(tagElem.getTagPrefix()+"_"+tagDef.getName());

		String jspName      = escapeJavaName(fullname);
		StringBuffer findBuffer = new StringBuffer();
		String findPattern = "int evalDoAfterBody = _jspx_th_"+jspName+"_([0-9]+).doAfterBody\\(\\);.*?";

		findBuffer.append(findPattern);
		findBuffer.append("if \\(evalDoAfterBody \\!= javax\\.servlet\\.jsp\\.tagext\\.BodyTag\\.EVAL_BODY_AGAIN\\)\\s+");
		findBuffer.append("break;\\s+");
		findBuffer.append("\\} while \\(true\\);(?:\\s|})*");
		findBuffer.append("(?:");
		findBuffer.append("if \\(_jspx_eval_"+jspName+"_\\1");
		findBuffer.append("\\s\\!=\\sjavax\\.servlet\\.jsp\\.tagext\\.Tag\\.EVAL_BODY_INCLUDE\\)\\s+");
		findBuffer.append("out\\s=\\s_jspx_page_context\\.popBody\\(\\);.*?(?:\\s|})*");
		findBuffer.append(")?");
		findBuffer.append("if \\(_jspx_th_"+jspName+"_\\1\\.doEndTag\\(\\)\\s==\\sjavax\\.servlet\\.jsp\\.tagext\\.Tag\\.SKIP_PAGE\\)");
		findBuffer.append("\\s+(?:(?:return(?:\\strue)?)|(?:throw\\s+new\\s+SkipPageException\\(\\)));\\s+");
		findBuffer.append(".*?");
		findBuffer.append("_jspx_tagPool_"+jspName+"\\S*\\.reuse\\(_jspx_th_"+jspName+"_\\1\\);");
		findPattern = findBuffer.toString();

		return findPattern;
	}


	/**
	 * Matches a bodiless tag inside a method: setup, doStartTag, an immediate doEndTag SKIP_PAGE
	 * check and the reuse call.
	 */
	private String generateSimpleMethodPattern(DocumentElement tagElem, JspTagDefinition tagDef) {
		assert tagDef != null;
		String className   = tagDef.getTagClassName();
		className           = StringUtil.strReplaceAll(className, ".", "\\.");
		String findPattern  = className;
		String fullname    = TomcatClassNameUtil.makeXmlJavaIdentifier(tagElem.getTagPrefix()+"_"+tagDef.getName());
		String jspName      = escapeJavaName(fullname);
		StringBuffer findBuffer = new StringBuffer();

		findBuffer.append(findPattern);
		findBuffer.append("\\s+");
		findBuffer.append("_jspx_th_("+jspName+"_").append("[0-9]+)\\s+=\\s*");
		findBuffer.append("\\("+className+"\\)\\s*");
		findBuffer.append("_jspx_tagPool_"+jspName+"\\S*\\.get\\("+className+"\\.class\\);");
		findBuffer.append("\\s+_jspx_th_\\1\\.setPageContext\\(_jspx_page_context\\);");
		findBuffer.append("\\s+_jspx_th_\\1\\.setParent\\((?:(?:\\(javax\\.servlet\\.jsp\\.tagext\\.Tag\\)\\s+\\S+)|(?:null)|(?:new javax\\.servlet\\.jsp\\.tagext\\.TagAdapter\\(\\(javax\\.servlet\\.jsp\\.tagext\\.SimpleTag\\) _jspx_parent\\)))\\);");
		findBuffer.append(".*?");
		findBuffer.append("int\\s+_jspx_eval_\\1\\s+=\\s+_jspx_th_\\1\\.doStartTag\\(\\);");
		findBuffer.append("\\s+if\\s+\\(_jspx_th_\\1\\.doEndTag\\(\\)\\s+==\\s+javax\\.servlet\\.jsp\\.tagext\\.Tag\\.SKIP_PAGE\\)");
		findBuffer.append("\\s+(?:(?:return\\s+true)|(?:throw\\s+new\\s+SkipPageException\\(\\)));");
		findBuffer.append(".*?");
        findBuffer.append("\\s+_jspx_tagPool_"+jspName+"\\S*\\.reuse\\(_jspx_th_\\1\\);");
        findPattern = findBuffer.toString();

        return findPattern;
	}


	private String generateJspDoBodyPattern(DocumentElement tagElem) {
		StringBuffer findBuffer = new StringBuffer();
		// Matches the context sync, the _jspx_sout assignment and the null-checked getJspBody
		// invoke generated for jsp:doBody.
		String findPattern = "\\(\\(org\\.apache\\.jasper\\.runtime\\.JspContextWrapper\\)\\s+this\\.jspContext\\)\\.syncBeforeInvoke\\(\\);\\s+";

		findBuffer.append(findPattern);
		findBuffer.append("_jspx_sout\\s+=.*?");
		findBuffer.append("if\\s+\\(getJspBody\\(\\)\\s+\\!=\\s+null\\)\\s+");
		findBuffer.append("getJspBody\\(\\)\\.invoke\\(_jspx_sout\\);\\s+");
		findPattern = findBuffer.toString();

		return findPattern;
	}


	private String generateJspInvokePattern(DocumentElement tagElem) {
		String fragmentName = "";
		AttributeValue attValue = tagElem.getAttributeValue("fragment");
		if (attValue != null) {
			fragmentName = attValue.getString();
		}

		// The attribute name becomes a getter, e.g. fragment body gives getBody, used both in the
		// null check and the invoke call.
		if (fragmentName.length() > 0) {
			fragmentName = "get"+Character.toUpperCase(fragmentName.charAt(0))+fragmentName.substring(1);
		}

		StringBuffer findBuffer = new StringBuffer();
		String findPattern = "\\(\\(org\\.apache\\.jasper\\.runtime\\.JspContextWrapper\\)\\s+this\\.jspContext\\)\\.syncBeforeInvoke\\(\\);\\s+";

		findBuffer.append(findPattern);
		findBuffer.append("_jspx_sout\\s+=\\s+null;\\s+");
		findBuffer.append("if\\s+\\("+fragmentName+"\\(\\)\\s+\\!=\\s+null\\)\\s+\\{\\s+");
		findBuffer.append(fragmentName+"\\(\\)\\.invoke\\(_jspx_sout\\);\\s+");
		findBuffer.append("\\}");
		findPattern = findBuffer.toString();

		return findPattern;
	}


	private String generateUseBeanPattern(DocumentElement tagElem) {
		StringBuffer findBuffer = new StringBuffer();
		String objectName = tagElem.getAttributeValue("id").getString();
		String classValue = null;
		AttributeValue classObject = tagElem.getAttributeValue("class");
		if (classObject != null) {
			String className = classObject.getString();
			AttributeValue typeAtt = tagElem.getAttributeValue("type");
			// With class present, a type attribute sets the declared type; otherwise the class
			// name is used.
			classValue = (typeAtt == null ? className : typeAtt.getString());
			classValue = StringUtil.strReplaceAll(classValue, ".", "\\.");
			// The declaration to null must come before the setAttribute call that stores the bean
			// under its id.
			findBuffer.append(classValue+"\\s+"+objectName+"\\s+=\\s+null;");
			findBuffer.append(".*");
			findBuffer.append("_jspx_page_context\\.setAttribute\\(\"" + objectName + "\",\\s+" + objectName + ",\\s+");
			findBuffer.append("PageContext\\.\\S+_SCOPE\\);");
		} else {
			AttributeValue typeAtt = tagElem.getAttributeValue("type");
			// With neither class nor type an empty pattern is returned, which matchUseBean then
			// matches at the cursor.
			if (typeAtt == null) {
				assert typeAtt != null;
				return "";
			}
			classValue = typeAtt.getString();
			classValue = StringUtil.strReplaceAll(classValue, ".", "\\.");
			// A type-only bean is looked up with getAttribute and must be followed by the
			// exception thrown when it is missing.
			findBuffer.append(classValue+"\\s+"+objectName+"\\s+=\\s+null;");
			findBuffer.append(".*");
			findBuffer.append("_jspx_page_context\\.getAttribute\\(\"" + objectName + "\",\\s+");
			findBuffer.append("PageContext\\.\\S+_SCOPE\\);\\s+");
			findBuffer.append("if\\s\\("+objectName+"\\s==\\snull\\)\\{\\s+");
			findBuffer.append("throw\\snew\\sjava\\.lang\\.InstantiationException\\(\"bean user not found within scope\"\\);");
		}

		return findBuffer.toString();
	}


	private void updateRange(File fileName, int jspOffset, int startLine, int endLine) {
		LineInfo lineInfo = new LineInfo(fileName, jspOffset, 1, startLine, endLine-startLine+1);
		// Entries equal to the previous one or made while an attribute is hidden are not added,
		// but still become mLastLineInfo.
		if (!lineInfo.equals(mLastLineInfo) && !getJspSource().mHideAttribute) {
			mLineMap.add(lineInfo);
		}
		mLastLineInfo = lineInfo;
	}


	private JavaSourceData getJavaSource() {
		// The top cursor is the last list element.
		return (JavaSourceData)mJavaStack.get(mJavaStack.size() - 1);
	}


	private void popJavaSource() {
		// Logs the new top; the stack must keep at least one cursor for this to work.
		mJavaStack.remove(mJavaStack.size() - 1);
		if (mLog.isDebugEnabled()) {
			mLog.debug("Back to: "+getJavaSource());
		}
	}


	private void pushJavaSource(JavaSourceData data) {
		mJavaStack.add(data);
		if (mLog.isDebugEnabled()) {
			mLog.debug("Move to: "+getJavaSource());
		}
	}


	/**
	 * Only logs at debug level; mapping goes on with no entry for the element.
	 */
	private void reportNotFound(DocumentElement element, String msg) {
		if (mLog.isDebugEnabled()) {
			mLog.debug(" --> Cannot map: "+element.getText()+" "+getJspSource().mFilePath.getPath()+
				" line: "+
				getJspSource().getJspLine(startOfTagOffset(element))+" "+msg);
		}
	}


	private void reportNotFound(DocumentElement element) {
		reportNotFound(element, "");
	}
}
