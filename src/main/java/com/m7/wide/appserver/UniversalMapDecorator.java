/*
 * Fills a UniversalLineMap with per-line records for one JSP page as its elements are matched.
 * Each protected match method finds the JSP line of an element, gets or creates its record through
 * addToFileMap, and attaches attributes such as method filters, method traps, bean data or end-tag
 * data. decorate first collects the method names declared in the generated Java source, then runs
 * buildForFile, logging any failure and always storing mDocument on the map. Custom tags share
 * three pieces of state: customTagIndex counts tags, customTagStack holds the handler class names
 * of open tags, and customTagMap counts occurrences per tag name. Together with the collected
 * names these decide which generated methods get traps, so the results depend on the order in
 * which elements are matched.
 */
package com.m7.wide.appserver;

import com.m7.util.DebugUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.jsp.JspTagDefinition;
import com.m7.wide.jsp.TagFileDefinition;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.mldoc.elemkit.IncludeElem;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class UniversalMapDecorator extends MapBuilder {

	private UniversalLineMap mLineMap;

	private ServerConfiguration mServerConfig;

	private JspServices mServices;

	/**
	 * Running count of custom tags across the page, passed to JspServices to name generated
	 * methods and to decide on traps.
	 */
	private int customTagIndex = 0;

	private Stack customTagStack = new Stack();

	/**
	 * For each tag name, how many earlier occurrences came before the current one.
	 */
	private Map<String, Integer> customTagMap = new HashMap();

	/**
	 * Used as a set of method names found in the generated Java source; every value is an empty
	 * string.
	 */
	private Map<String, String> customTagMethodMap = new HashMap();

	public UniversalMapDecorator(ServerConfiguration serverConfig, DebugConfiguration debugConfig, String jspFile, UniversalLineMap map) {
		super(debugConfig.getWebApp(), jspFile);
		mLineMap = map;
		mServerConfig = serverConfig;
		mServices = mServerConfig.getJspServices(debugConfig);
	}

	public void decorate() {
		try {
			buildCustomTagMethodNameList();
			buildForFile();
		} catch (DocumentException e) {
			mLog.debug(e);
		} catch (IOException e) {
			mLog.debug(e);
		} catch (Exception e) {
			mLog.debug(e);
		} finally {
			// Runs even when parsing failed, so the map always receives whatever mDocument holds.
			mLineMap.setProperty("DOCUMENT", mDocument);
		}
	}

	private void buildCustomTagMethodNameList() {
		String javaName = mServices.toJavaFilePath(mJspFile);
		String methodNamePrefix = "private boolean _jsp";
		String workingFolder = ((String) mServerConfig.getProperty("DEFAULT_SOURCE_PATH"));
		// The generated Java file is read from the DEFAULT_SOURCE_PATH folder joined with the
		// page's Java path.
		String javaPath = workingFolder + "/" + javaName;
		try {
			BufferedReader javaFileReader = new BufferedReader(new FileReader(new File(javaPath)));
			String line = javaFileReader.readLine();
			while (line != null) {
				int prefixIndex = line.indexOf(methodNamePrefix);
				// A name runs from "_jsp" to the first '(' on the line, e.g. "private boolean
				// _jspx_meth_c_out_0(..." gives "_jspx_meth_c_out_0".
				if (prefixIndex >= 0) {
					// the method name starts at "_jsp", the last 4 characters of the prefix
					prefixIndex = prefixIndex + methodNamePrefix.length() - 4;
					int parenIndex = line.indexOf('(');
					// Skips lines that have no '(' (index -1) or whose first '(' comes before the
					// name.
					if (prefixIndex < parenIndex) {
						String name = line.substring(prefixIndex, parenIndex);
						customTagMethodMap.put(name.trim(), "");
					}
				}
				line = javaFileReader.readLine();
			}
			javaFileReader.close();
		} catch (FileNotFoundException e) {
			// A missing Java file leaves the set empty, so no method traps are added later.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	protected void matchCodeLines(DocumentElement element) {

		int startLine = getJspSource().getJspLine(startOfTagOffset(element));
		int endLine = getJspSource().getJspLine(endOfTagOffset(element));

		for (int i = startLine; i <= endLine; i++) {
			UniversalLineInfo lineInfo = mLineMap.addToFileMap(getJspSource().mFilePath, i);

			addCodeInfoAttribute(lineInfo, i);
		}
	}

	protected void matchCustomTag(DocumentElement element, JspTagDefinition definition) {
		UniversalLineInfo lineInfo = updateLineInfo(element);
		setStartTag(element, lineInfo);

		String tagClassName = definition.getTagClassName();
		if (element instanceof IncludeElem) {
			IncludeElem include = (IncludeElem) element;
			URL url = include.getIncludeUrl();

			// Only an included page under the web app root gets a filter on its generated class's
			// entry method, which defaults to _jspService with the request and response signature.
			if (url != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), url)) {
				String page = UrlUtil.getRelativePath(mWebApp.getRootUrl().getPath(), url.getPath());
				String javaFileName = mServices.toJavaFilePath(page);

				if (javaFileName != null) {
					String className = mServices.getClassName(javaFileName);
					String entryMethodName = (String) mServices.getProperty("PAGE_ENTRY_METHOD_NAME", "_jspService");
					String entryMethodSignature = (String) mServices.getProperty("PAGE_EMTRY_METHOD_SIGNATURE",
							"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
					addMethodFilterAttribute(lineInfo, className, entryMethodName, entryMethodSignature, page);
				}
			}
			addMethodFilterAttribute(lineInfo, definition.getTagClassName());
			// An include with a body counts as a tag: it advances the index and pushes its handler
			// class for its end tag to pop.
			if (!include.isSelfEnded()) {
				customTagIndex++;
				if (DebugUtil.isDebugBuild())
					System.out.println("Push ==> " + tagClassName);
				customTagStack.push(tagClassName);
			}
		} else {
			addMethodFilterAttribute(lineInfo, definition.getTagClassName());
			if (element instanceof TagElem) {
				TagElem tagElm = (TagElem) element;
				String tagName = tagElm.getTagPrefix() + ":" + definition.getName();
				// A tag without a handler class gets no trap and pushes nothing, which matches the
				// early return in matchEndCustomTag.
				if (tagClassName == null) {
					return;
				} else {
					// When no trap is wanted, the index still advances so that later tags get the
					// right method names.
					if (!mServices.shouldGenerateMethodTrapForTag(tagClassName, customTagIndex)) {
						customTagIndex++;
					} else {
						String javaName = mServices.toJavaFilePath(mJspFile);
						String typeName = mServices.getClassName(javaName);
						updateCustomTagMap(tagName);
						Integer cunstomTagIndexInGroup = (Integer) customTagMap.get(tagName);
						String methodName = mServices.getCustomTagMethodName(tagName, customTagIndex, cunstomTagIndexInGroup);
						// A trap is added only for a method name that the generated Java source
						// actually declares.
						boolean foundMethod = customTagMethodMap.get(methodName) != null;
						if (foundMethod) {
							String parentTag = null;
							if (!customTagStack.isEmpty())
								parentTag = (String) customTagStack.peek();
							// The signature depends on the handler class of the innermost open
							// tag, or on null at the top level.
							String methodSignature = mServices.getCustomTagMethodParamSignature(parentTag);
							addMethodTrapAttribute(lineInfo, typeName, methodName, methodSignature);
							if (DebugUtil.isDebugBuild())
								System.out.println("Add method trap : " + tagName + " <==>" + methodName + methodSignature);
						}
						customTagIndex++;
					}
					// Body tags are pushed so that nested tags see them as their parent until the
					// end tag pops them.
					if (!tagElm.isSelfEnded()) {
						if (DebugUtil.isDebugBuild())
							System.out.println("Push ==> " + tagClassName);
						customTagStack.push(tagClassName);
					}
				}
			}
		}
	}

	/**
	 * Counts from 0: the first <c:out> stores 0 and the third stores 2.
	 */
	private void updateCustomTagMap(String tagName) {
		Integer count = (Integer) customTagMap.get(tagName);
		if (count == null) {
			customTagMap.put(tagName, new Integer(0));
		} else {
			customTagMap.put(tagName, new Integer(count.intValue() + 1));
		}
	}

	protected void matchSimpleCustomTag(DocumentElement element, JspTagDefinition definition) {
		matchCustomTag(element, definition);
	}

	protected void matchSimpleEndCustomTag(DocumentElement element, JspTagDefinition definition) {
		matchEndCustomTag(element, definition);
	}

	protected void matchTagTag(DocumentElement element, TagFileDefinition definition) {
		matchCustomTag(element, definition);
	}

	protected void matchEndTagTag(DocumentElement element, TagFileDefinition definition) {
		matchEndCustomTag(element, definition);
	}

	/**
	 * Records are keyed on the element's start line only.
	 */
	private UniversalLineInfo updateLineInfo(DocumentElement element) {
		int startLine = this.getJspSource().getJspLine(startOfTagOffset(element));
		this.getJspSource().getJspLine(endOfTagOffset(element));
		UniversalLineInfo lineInfo = mLineMap.addToFileMap(getJspSource().mFilePath, startLine);
		return lineInfo;
	}

	protected void matchEndCustomTag(DocumentElement element, JspTagDefinition definition) {
		UniversalLineInfo lineInfo = updateLineInfo(element);
		addEndTagAttributes(lineInfo, element, definition);
		// Removes the entry pushed by the matching start tag. A tag without a handler class, such
		// as a tag file, pushed none.
		if (definition.getTagClassName() == null)
			return;
		// Removes the handler that the matching start tag pushed.
		String tagClassName = (String) customTagStack.pop();
		System.out.println("Pop <==" + tagClassName);
	}

	protected void matchProperty(DocumentElement element) {
		UniversalLineInfo lineInfo = updateLineInfo(element);
		addBeanProperties(lineInfo, element);
	}

	protected void matchForward(DocumentElement element) throws IOException {
		UniversalLineInfo lineInfo = updateLineInfo(element);

		String page = element.getAttributeValue("page").getString();

		// Only pages that resolve under the web app root get a filter on the target page's entry
		// method.
		if (page != null && page.length() > 0) {
			URL pageUrl = UrlUtil.resolveUri(mWebApp.getRootUrl(), page);
			if (pageUrl != null && UrlUtil.isParentUrl(mWebApp.getRootUrl(), pageUrl)) {
				String path = normalizeFile(getJspSource(), page).getPath();
				String javaFileName = mServices.toJavaFilePath(path);

				if (javaFileName != null) {
					String className = mServices.getClassName(javaFileName);
					String entryMethodName = (String) mServices.getProperty("PAGE_ENTRY_METHOD_NAME", "_jspService");
					String entryMethodSignature = (String) mServices.getProperty("PAGE_EMTRY_METHOD_SIGNATURE",
							"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
					addMethodFilterAttribute(lineInfo, className, entryMethodName, entryMethodSignature, path);
				}
			}
		}
	}

	protected void matchUseBean(DocumentElement element) {
		UniversalLineInfo lineInfo = updateLineInfo(element);

		addUseBeanProperties(lineInfo, element);
	}

	protected void matchIclude(DocumentElement element) throws IOException {
		UniversalLineInfo lineInfo = updateLineInfo(element);

		String page = element.getAttributeValue("page").getString();

		// Values starting with "<" or "${" are request-time expressions whose target page is
		// unknown until run time, so they get no filter; unlike matchForward, there is no root
		// check here.
		if (page != null && page.length() > 0 && !page.startsWith("<") && !page.startsWith("${")) {
			String path = normalizeFile(getJspSource(), page).getPath();
			String javaFileName = mServices.toJavaFilePath(path);

			if (javaFileName != null) {
				String className = mServices.getClassName(javaFileName);
				String entryMethodName = (String) mServices.getProperty("PAGE_ENTRY_METHOD_NAME", "_jspService");
				String entryMethodSignature = (String) mServices.getProperty("PAGE_EMTRY_METHOD_SIGNATURE",
						"(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V");
				addMethodFilterAttribute(lineInfo, className, entryMethodName, entryMethodSignature, path);
			}
		}
	}

	protected void matchElFunction(DocumentElement element, int start, int end, String className, String functionName, String signature) {
		int startLine = this.getJspSource().getJspLine(start);
		UniversalLineInfo lineInfo = mLineMap.addToFileMap(getJspSource().mFilePath, startLine);
		// The filter names the function's own class and method, with an empty page.
		addMethodFilterAttribute(lineInfo, className, functionName, signature, "");
	}

	protected void matchElText(DocumentElement element, int start, int end) {
		int startLine = this.getJspSource().getJspLine(start);
		// Only creates a record, so the EL line counts as mapped for UniversalLineMap's location
		// queries.
		mLineMap.addToFileMap(getJspSource().mFilePath, startLine);
	}

}
