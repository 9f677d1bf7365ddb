/*
 * Translates between JSP source paths and the Java source paths and class names WebLogic generates
 * for them, under a package prefix that defaults to jsp_servlet and may be overridden by
 * WEB-INF/weblogic.xml. The constructor stores the prefix, its slash form and the class filters
 * and decorators as properties. The instance mapping methods read PACKAGE_PREFIX_PATH on each
 * call, so the prefix must be set before any path is mapped. javaFilePath and jspFilePath are near
 * inverses: the first prefixes directories with "_" and the file name with "__" and lowercases
 * everything, and the second strips those marks. The class also picks a line mapper and names the
 * generated JSP entry method and custom tag methods.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.util.StringUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.AbstractJspServices;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerOutputDecorator;
import com.m7.wide.appserver.UniversalLineMapper;
import com.m7.wide.doceditor.DocRetriever;
import com.m7.wide.jwebapp.JavaWebApp;
import com.m7.wide.mldoc.Document;
import com.m7.wide.mldoc.DocumentElement;
import com.m7.wide.mldoc.DocumentException;
import com.m7.wide.mldoc.ElementIterator;
import com.m7.wide.mldoc.ElementUtil;
import com.m7.wide.mldoc.Range;
import com.m7.wide.mldoc.TagElem;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

public class WeblogicJspServices extends AbstractJspServices {

    private static Log mLog = LogMgr.getLog("debugger.core");

    /**
     * Property key holding the dotted package prefix, such as "jsp_servlet".
     */
    public static final String PACKAGE_PREFIX = "PACKAGE_PREFIX";

    /** The JSP package prefix as a path, with dots replaced by slashes. */
    public static final String PACKAGE_PREFIX_PATH = "PACKAGE_PREFIX_PATH";

    /**
     * Registers the shared server class filter and output decorators, then the package prefix,
     * then a JSP class filter. That filter reads PACKAGE_PREFIX on every call rather than
     * capturing it, so it follows any later change to the property.
     */
    public WeblogicJspServices(DebugConfiguration debugConfig) {
        setProperty("SERVER_CLASSES_FILTER", mServerClassesFilter);
        setProperty("SERVER_OUTPUT_DECORATOR", mDecorators);

        initPackagePrefix(debugConfig);

        //filter to check it if is JSP class
        setProperty("JSP_PACKAGE_FILTER", new ClassFilter() {

            public boolean accept(String className) {

                if (className == null) {
                    return false;
                }

                String packagePrefix = (String) WeblogicJspServices.this.getProperty(PACKAGE_PREFIX);
                // The trailing dot keeps a class such as "jsp_servletX.Foo" from matching the
                // prefix "jsp_servlet".
                return className.startsWith(packagePrefix + ".");
            }
        });
    }

    /**
     * Defaults are set first, so every early return leaves the prefix at jsp_servlet. This covers
     * a null configuration, a web app that is not a JavaWebApp, an unresolvable weblogic.xml and
     * an unparseable document.
     */
    private void initPackagePrefix(DebugConfiguration debugConfig) {
        // Default.
        setProperty(PACKAGE_PREFIX, "jsp_servlet");
        setProperty(PACKAGE_PREFIX_PATH, "jsp_servlet");

        if (null == debugConfig) {
            return;
        }

        WebApp webApp = debugConfig.getWebApp();
        if (!(webApp instanceof JavaWebApp)) {
            return;
        }

        URL url = null;
        try {
            WebAppFolderMapper mapper = webApp.getFolderMapper();
            url = mapper.resolveUri("WEB-INF/weblogic.xml");
        } catch (Exception e) {
            return;
        }

        DocRetriever retriever = new DocRetriever(url, webApp);
        try {
            Document doc = retriever.getDocument();
            DocumentElement rootTag = doc.getContentRootTag();
            // The root must be a weblogic-web-app tag, with or without attributes; any other root
            // leaves the defaults.
            if (rootTag == null
                    || (!rootTag.getText().equals("<weblogic-web-app>")
                    && !rootTag.getText().startsWith("<weblogic-web-app"))) {
                return;
            }

            ElementIterator iter = doc.getElementIterator(new Range(0, doc.getLength()), 1, null);
            while (iter.hasNext()) {
                DocumentElement elem = iter.nextElement();
                // Only direct children of the root are considered, and only the first
                // jsp-descriptor is read.
                if (elem.getParent() == rootTag) {
                    if ("<jsp-descriptor>".equals(elem.getText())) {
                        jspParam(elem);
                        break;
                    }
                }
            }
        } catch (DocumentException e) {
            // Keep the default package prefix.
        }
    }

    /**
     * Returns the text of the first param-name child of a jsp-param, or null when there is none.
     */
    private String paramName(DocumentElement jspParam) {
        DocumentElement elem;
        for (int i = 0, n = jspParam.getChildrenCount(); i < n; i++) {
            elem = jspParam.getChild(i);
            if ("<param-name>".equals(elem.getText())) {
                return getNameText(elem);
            }
        }
        return null;
    }

    /**
     * Same lookup as paramName, for the param-value child.
     */
    private String paramValue(DocumentElement jspParam) {
        DocumentElement elem;
        for (int i = 0, n = jspParam.getChildrenCount(); i < n; i++) {
            elem = jspParam.getChild(i);
            if ("<param-value>".equals(elem.getText())) {
                return getNameText(elem);
            }
        }
        return null;
    }

    /**
     * Returns the raw, untrimmed text of the first TEXT child, or null when the element has only
     * tags or no children.
     */
    private String getNameText(DocumentElement jspParam) {
        DocumentElement elem;
        for (int i = 0, n = jspParam.getChildrenCount(); i < n; i++) {
            elem = jspParam.getChild(i);
            if (elem.getType() == DocumentElement.TEXT) {
                return elem.getText();
            }
        }
        return null;
    }

    /**
     * Reads two forms. A jsp-param named packagePrefix ends the scan at once, even when its value
     * is blank, so later children are ignored. Each package-prefix tag sets the prefix without
     * stopping, so the last nonblank one wins unless a packagePrefix param follows it. For a value
     * " my.pages " the properties become "my.pages" and "my/pages".
     */
    private void jspParam(DocumentElement jspDescriptorElem) {
        DocumentElement elem;
        for (int i = 0, n = jspDescriptorElem.getChildrenCount(); i < n; i++) {
            elem = jspDescriptorElem.getChild(i);
            if ("<jsp-param>".equals(elem.getText())) {
                String name = paramName(elem);
                if ("packagePrefix".equals(name)) {
                    String value = paramValue(elem);
                    if (value != null) {
                        value = value.trim();
                        if (value.length() > 0) {
                            setProperty(PACKAGE_PREFIX, value);
                            setProperty(PACKAGE_PREFIX_PATH, value.replace('.', '/'));
                        }
                    }
                    return;
                }
            } else if ("<package-prefix>".equals(elem.getText())) {
                String value = ElementUtil.getTagText((TagElem) elem);
                if (value != null) {
                    value = value.trim();
                    if (value.length() > 0) {
                        setProperty(PACKAGE_PREFIX, value);
                        setProperty(PACKAGE_PREFIX_PATH, value.replace('.', '/'));
                    }
                }
            }
        }
    }

    public LineMapper getLineMapper(ServerConfiguration serverConfig,
            DebugConfiguration debugConfig) {
        // JSR_045 defaults to FALSE when absent; when it is true the universal mapper is used
        // instead of the WebLogic one.
        boolean isJsr45 = (Boolean) serverConfig.getProperty("JSR_045", Boolean.FALSE);
        return isJsr45 ? new UniversalLineMapper(serverConfig, debugConfig)
                : new WebLogicLineMapper(serverConfig, debugConfig);
    }

    public String toJavaFilePath(String jspFilePath, String jspPath) {
        String packagePrefixPath = (String) getProperty(PACKAGE_PREFIX_PATH);
        return javaFilePath(jspFilePath, packagePrefixPath);
    }

    /**
     * Builds the generated Java path for a JSP path by walking its parent directories from
     * innermost outward, prepending each as "_" plus its makeJavaIdentifier form. On Unix, with
     * names that makeJavaIdentifier keeps unchanged, "/admin/index.jsp" and prefix "jsp_servlet"
     * give "/jsp_servlet/_admin/__index.java", and "index.jsp" gives "jsp_servlet/__index.java".
     * Returns null when the name does not end in .jsp.
     */
    public static String javaFilePath(String jspFilePath, String packagePrefixPath) {
        File rootFile = new File(File.separator);
        String javaFilePath = null;
        File jspFile = new File(jspFilePath);
        File parentFile = jspFile.getParentFile();
        File dirFile = null;
        while (parentFile != null && !parentFile.equals(rootFile)) {
            if (dirFile == null) {
                dirFile = new File("_" + WebLogicClassNameUtil.makeJavaIdentifier(parentFile.getName()));
            } else {
                dirFile = new File("_" + WebLogicClassNameUtil.makeJavaIdentifier(parentFile.getName()), dirFile.getPath());
            }
            parentFile = parentFile.getParentFile();
        }
        // The walk stops at the root only for an absolute path, so the root is put back in front.
        if (rootFile.equals(parentFile)) {
            if (dirFile != null) {
                dirFile = new File(rootFile, dirFile.getPath());
            }
        }

        // With no directories, dirFile becomes null for a bare name, or the root for a name
        // directly under it such as "/index.jsp".
        if (dirFile == null) {
            dirFile = parentFile;
        }

        String filename = jspFile.getName();
        if (!filename.endsWith(JSP_EXTENSION)) {
            return null;
        }
        filename = filename.substring(0, filename.length() - JSP_EXTENSION.length());
        filename = WebLogicClassNameUtil.makeJavaIdentifier(filename);
        filename = "__" + filename + JAVA_EXTENSION;

        if (dirFile == null) {
            javaFilePath = new File(packagePrefixPath, filename).getPath().toLowerCase();
        } else {
            // An absolute result keeps its leading separator, with the prefix placed right after
            // it. The whole path is lowercased, so case is lost in the mapping.
            if (dirFile.getPath().startsWith(File.separator)) {
                javaFilePath = new File(new File(File.separator + packagePrefixPath, dirFile.getPath().substring(1)), filename).getPath().toLowerCase();
            } else {
                javaFilePath = new File(new File(packagePrefixPath, dirFile.getPath()), filename).getPath().toLowerCase();
            }
        }

        return javaFilePath;
    }

    public String toJspFilePath(String javaFilePath, String jspPath) {

        String packagePrefixPath = (String) getProperty(PACKAGE_PREFIX_PATH);
        return jspFilePath(javaFilePath, jspPath, packagePrefixPath);
    }

    /**
     * Reverses javaFilePath, working on jspPathInfo when it is given and otherwise on basePath. A
     * prefix found at index 0, or at 1 after a leading separator, is removed with the slash after
     * it, and beginIndex is kept so that separator can be restored. For
     * "/jsp_servlet/_admin/__index.java" with prefix "jsp_servlet", beginIndex is 1 and the cut
     * falls at 11 + 1 + 1 = 13. That leaves "_admin/__index.java", and the result is
     * "/admin/index.jsp".
     */
    public String jspFilePath(String basePath, String jspPathInfo, String packagePrefixPath) {

        String jspFilePath = jspPathInfo;
        if (jspPathInfo == null) {
            jspFilePath = basePath;
        }
        String jspFilePathTarget = null;
        int beginIndex = jspFilePath.indexOf(packagePrefixPath);
        if (beginIndex == 0 || beginIndex == 1) {
            jspFilePath = jspFilePath.substring(packagePrefixPath.length() + 1 + beginIndex);  // + 1 is for skipping slash
        }
        File rootFile = new File(File.separator);

        File javaFile = new File(jspFilePath);
        File parentFile = javaFile.getParentFile();
        File dirFile = null;
        while (parentFile != null && !parentFile.equals(rootFile)) {
            // Every remaining directory must start with "_"; any other directory makes the whole
            // mapping null.
            if (!parentFile.getName().startsWith("_")) {
                return null;
            }
            if (dirFile == null) {
                // Only the leading underscore is removed; the name is not converted back from its
                // identifier form.
                dirFile = new File(parentFile.getName().substring(1));
            } else {
                dirFile = new File(parentFile.getName().substring(1), dirFile.getPath());
            }
            parentFile = parentFile.getParentFile();
        }
        if (rootFile.equals(parentFile)) {
            if (dirFile != null) {
                dirFile = new File(rootFile, dirFile.getPath());
            }
        }

        if (dirFile == null) {
            dirFile = parentFile;
        }

        // A name of the form __name.java maps to name.jsp. Otherwise, when jspPathInfo was
        // supplied, its own file name is kept under the recovered directory; with neither, the
        // result is null.
        Matcher matcher = getJavaFilePattern().matcher(new File(jspFilePath).getName());
        if (matcher.matches()) {
            String filename = matcher.group(1) + JSP_EXTENSION;
            if (dirFile == null) {
                jspFilePathTarget = (beginIndex == 1 ? File.separator : "") + filename;
            } else {
                jspFilePathTarget = new File((beginIndex == 1 ? File.separator : "") + dirFile, filename).getPath();
            }
        } else if (jspPathInfo != null) {
            String filename = new File(jspPathInfo).getName();
            if (dirFile == null) {
                jspFilePathTarget = (beginIndex == 1 ? File.separator : "") + filename;
            } else {
                jspFilePathTarget = new File((beginIndex == 1 ? File.separator : "") + dirFile, filename).getPath();
            }
        }

        return jspFilePathTarget;
    }

    public File getCompilerOutputFile(File contextRoot, File file, File tmpDir) {
        String packagePrefixPath = (String) getProperty(PACKAGE_PREFIX_PATH);

        return compilerOutputFile(contextRoot, file, tmpDir, packagePrefixPath);
    }

    /**
     * Rebuilds the JSP's path relative to contextRoot by collecting parent names until contextRoot
     * is reached, then maps it and resolves the result under tmpDir. For contextRoot "/app" and
     * file "/app/admin/index.jsp", the relative path is "admin/index.jsp", giving tmpDir plus
     * "jsp_servlet/_admin/__index.java" when makeJavaIdentifier keeps the names. A file not ending
     * in .jsp gives null.
     */
    public static File compilerOutputFile(File contextRoot, File file, File tmpDir, String packagePrefixPath) {
        //build the path of the JSP relative to the context root
        File filePath = new File(file.getName());
        File jspFile = file.getParentFile();
        while (jspFile != null && !jspFile.equals(contextRoot)) {
            filePath = new File(jspFile.getName(), filePath.getPath());
            jspFile = jspFile.getParentFile();
        }

        String compilerOutPutFilePath = javaFilePath(filePath.getPath(), packagePrefixPath);

        if (compilerOutPutFilePath == null) {
            return null;
        }

        return new File(tmpDir, compilerOutPutFilePath);
    }

    public JspCompiler getCompiler(ServerConfiguration serverConfig) {
        return new WebLogicJspCompiler(this, serverConfig);
    }

    /**
     * Compiled on first use and cached in a static field shared by all instances.
     */
    private static Pattern getJavaFilePattern() {
        if (mJavaFilePattern == null) {
            mJavaFilePattern = Pattern.compile(JAVA_FILE_PATTERN);
        }
        return mJavaFilePattern;
    }

    private static Pattern getJspFilePattern() {
        if (mJspFilePattern == null) {
            mJspFilePattern = Pattern.compile(JSP_FILE_PATTERN);
        }
        return mJspFilePattern;
    }
    // A regular expression to match Java file names (such as "__index.java")
    private static Pattern mJavaFilePattern;
    // A regular expression to match JSP file names (such as "__index.jsp")
    private static Pattern mJspFilePattern;

    public String getClassName(String javaFilePath) {
        return className(javaFilePath);
    }

    /**
     * Turns a generated Java path into a lowercased class name. The directory part becomes the
     * package, with a leading separator dropped and both slash and backslash turned into dots, so
     * "/jsp_servlet/_admin/__index.java" gives "jsp_servlet._admin.__index".
     */
    public static String className(String javaFilePath) {

        File javaFile = new File(javaFilePath);
        String filename = javaFile.getName();

        String className = "";
        if (filename.endsWith(JAVA_EXTENSION)) {
            className = filename.substring(0, filename.length() - JAVA_EXTENSION.length());
            String package_name = new File(javaFilePath.substring(0, javaFilePath.length() - filename.length())).getPath();
            if (package_name.startsWith(File.separator)) {
                package_name = package_name.substring(File.separator.length());
            }
            package_name = StringUtil.strReplaceAll(package_name, "\\", ".");
            package_name = StringUtil.strReplaceAll(package_name, "/", ".");
            className = package_name.toLowerCase() + "." + className.toLowerCase();
        } else {
            // A name without .java returns the empty string, or raises AssertionError when
            // assertions are enabled.
            assert filename.endsWith(JAVA_EXTENSION);
        }
        return className;
    }

    //Tags' support
    @Override
    public String getCustomTagMethodName(String tagClassName, int start, int end) {
        // The name depends only on the start offset, so start 120 gives "_jsp__tag120"; the class
        // name and end offset are ignored.
        return "_jsp__tag" + start;
    }

    /**
     * Builds a JVM method descriptor for five parameters returning boolean. The last parameter is
     * the parent tag class in slash form, so "a.b.Outer" becomes "La/b/Outer;", or JspTag when
     * there is no parent.
     */
    @Override
    public String getCustomTagMethodParamSignature(String parentTagName) {
        String signature = null;
        if (parentTagName != null) {
            parentTagName = parentTagName.replace('.', '/');
            signature = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/jsp/PageContext;Ljavax/servlet/jsp/tagext/JspTag;L" + parentTagName + ";)Z";
        } else {
            signature = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;Ljavax/servlet/jsp/PageContext;Ljavax/servlet/jsp/tagext/JspTag;Ljavax/servlet/jsp/tagext/JspTag;)Z";
        }

        return signature;
    }

    /**
     * The netui Html tag is skipped only at nesting level 0, while Base and Template are skipped
     * at every level; every other tag gets a trap.
     */
    @Override
    public boolean shouldGenerateMethodTrapForTag(String tagClassName, int tagLevel) {
        if (tagLevel == 0 && tagClassName.equals("org.apache.beehive.netui.tags.html.Html")) {
            return false;
        }
        if (tagClassName.equals("org.apache.beehive.netui.tags.html.Base")
                || tagClassName.equals("org.apache.beehive.netui.tags.template.Template")) {
            return false;
        }
        return true;
    }

    // Jsp entry method
    public static String entryMethodName() {
        return "_jspService";
    }

    /**
     * JVM descriptor for _jspService, taking HttpServletRequest and HttpServletResponse and
     * returning void.
     */
    public static String entryMethodSignature() {
        return "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    }
    /**
     * Matches classes by package prefix; null is rejected.
     */
    private static final ClassFilter mServerClassesFilter = new ClassFilter() {

        public boolean accept(String className) {
            if (className == null) {
                return false;
            }
            return className.startsWith("weblogic.")
                    || className.startsWith("weblogic.servlet.")
                    || className.startsWith("javax.servlet.")
                    || className.startsWith("javax.faces.")
                    || className.startsWith("org.apache.myfaces.")
                    || className.startsWith("org.apache.struts.")
                    || className.startsWith("org.apache.beehive.netui.pageflow.")
                    || className.startsWith("org.apache.beehive.netui.script.")
                    || className.startsWith("org.apache.beehive.netui.util.")
                    || className.startsWith("org.apache.beehive.netui.core.")
                    || className.startsWith("org.apache.beehive.netui.tags.template.");
        }
    };
    private static final ServerOutputDecorator[] mDecorators = new ServerOutputDecorator[]{
        new JspErrorDecorator(-1)
    };
    /**
     * Group 1 captures the name between the double underscore and the extension. jspFilePath needs
     * the whole name to match, so names with characters such as "-" or "." fail.
     */
    private static final String JAVA_FILE_PATTERN = "__([a-zA-Z0-9$_]+)\\.java";
    private static final String JSP_FILE_PATTERN = "__([a-zA-Z0-9$_]+)\\.jsp";
    private static final String JAVA_EXTENSION = ".java";
    private static final String JSP_EXTENSION = ".jsp";
}
