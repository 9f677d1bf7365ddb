package com.m7.wide.appserver.jetty;

import com.m7.util.FileUtil;
import com.m7.wide.appserver.AbstractJspServices;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerOutputDecorator;
import com.m7.wide.appserver.UniversalLineMapper;
import com.m7.wide.appserver.tomcat.JasperErrorDecorator;
import com.m7.wide.appserver.tomcat.Tomcat5LineMapper;
import com.m7.wide.appserver.tomcat.TomcatClassNameUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Jetty 5 mappings
*
*/
public class Jetty5JspServices extends AbstractJspServices {
    //--------------------------------------------------------------------------
    // CONSTRUCTOR
    //

    /**
    * Creates the JSP services and sets their properties
    */
    public Jetty5JspServices() {
        setProperty("PAGE_CONTEXT_VARIABLE_NAME", "_jspx_page_context");
        setProperty("SERVER_OUTPUT_DECORATOR", mDecorators);
        setProperty("SERVER_CLASSES_FILTER", mServerClassesFilter);
        setProperty("JSP_PACKAGE_FILTER", mJspPackageFilter);
    }

    //--------------------------------------------------------------------------
    // IMPLEMENTATION OF J2EE SERVICES
    //

    /**
     * Creates an instance of line mapper
     * @param serverConfig server configuration
     * @param debugConfig debug configuration
     * @return line mapper compatible with the JRE the server is running
     * under and with the version of this server
     */
    public LineMapper getLineMapper(
        ServerConfiguration serverConfig,
        DebugConfiguration debugConfig
    ) {
        // The JSR_045 property chooses the mapper, and unset means the Tomcat 5 mapper.
        boolean isJsr45 = ((Boolean)serverConfig.getProperty(
            "JSR_045", Boolean.FALSE)).booleanValue();
		if (isJsr45) {
			return new UniversalLineMapper(serverConfig, debugConfig);
		} else {
			return new Tomcat5LineMapper(serverConfig, debugConfig);
		}
    }

    /**
    * Translates a JSP engine specific representation to relative Java path
    * @param jspFilePath path to jsp file in Unix format with / separators
    * @param javaFilePath path to java file in Unix format  with / separators
    * @return an initially converted path
    */
    public String toJavaFilePath(String jspFilePath, String javaFilePath) {
        // java file path is needed
        return javaFilePath(jspFilePath);
    }

    /**
    * Converts JSP file path to the relative path of a java file matching it
    * @param jspPath path to jsp file 
    * @return path to java file matching specified jsp relative to the server's
    * working directory
    */
    public static String javaFilePath(String jspPath) {
        // check for tag file
        String fileExtension = FileUtil.getFileExtension(jspPath);
        // Only ".tag" files are rewritten, and only the first occurrence of the tags folder is
        // removed. For example, "WEB-INF/tags/a/b.tag" becomes "tag/web/a/b.tag", and a META-INF
        // tag goes under "tag/meta".
        boolean isTagFile = "tag".equals(fileExtension);
        if (isTagFile) {
            // exclude WEB-INF/tags from the prefix
            int index = jspPath.indexOf("WEB-INF/tags/");
            if (index != -1) {
                jspPath = jspPath.substring(0, index) + jspPath.substring(index +
                    "WEB-INF/tags/".length());
                jspPath = new File(new File(
                    "tag", "web"), jspPath).getPath();
            } else {
                index = jspPath.indexOf("META-INF/tags/");
                if (index != -1) {
                    jspPath = jspPath.substring(0, index) + jspPath.substring(index +
                        "META-INF/tags/".length());
                    jspPath = new File(new File(
                        "tag", "meta"), jspPath).getPath();
                }
            }
        }

        // file mangling
        File jspFile = new File(jspPath);
        String path = jspFile.getParent();
        String name = jspFile.getName();

        // make valid identifier
        name = name.substring(0, name.length() - fileExtension.length() - 1);
        name = TomcatClassNameUtil.makeJavaIdentifier5(name);
        // The extension is kept in the name: "index.jsp" becomes "index_jsp.java" when the
        // identifier needs no change.
        String fileName = name + "_" + fileExtension + JAVA_EXTENSION;

        // mangle path 
        if (path != null && path.length() > 0) {
            path = TomcatClassNameUtil.manglePath(path, 1);
            // Absolute paths stay absolute under "/org/apache/jsp". Relative paths go under
            // "org/apache/jsp".
            if (path.startsWith(File.separator)) {
                // absolute path: keep it under the rooted package prefix
                path = new File(ROOT_ORG_APACHE_JSP_PREFIX, path.substring(1)).getPath();
            } else {
                // relative path: put it under the package prefix
                path = new File(ORG_APACHE_JSP_PREFIX, path).getPath();
            }
        } else {
            // A file with no parent lands directly in the package folder, for example
            // "org/apache/jsp/index_jsp.java" with "/" as separator.
            path = ORG_APACHE_JSP_PREFIX.getPath();
        }
        // java file
        return new File(path, fileName).getPath();
    }

    /**
    * Translates a relative Java path to the JSP engine specific representation
    * @param javaFilePath path to java file in Unix format with / separators
    * @param jspFilePath path to jsp file in Unix format  with / separators
    * @return an initially converted path, or <code>null</code> if the entry
    * must be skipped
    */
    public String toJspFilePath(String javaFilePath, String jspFilePath) {
        // java file path is needed
        return jspFilePath(javaFilePath);
    }

    /**
    * Converts a Java file path to the relative path of the JSP file matching it
    * @param javaPath path to java file
    * @return path to jsp file matching specified java relative to the
    * server's working directory, or <code>null</code> if the name does not
    * match a generated JSP class
    */
    public static String jspFilePath(String javaPath) {
        // file mangling
        File javaFile = new File(javaPath);
        String path = javaFile.getParent();
        String name = javaFile.getName();

        // example:
        // javaFile: org/apache/jsp/foo_jsp.java
        // path: org/apache/jsp
        // name: foo_jsp.java
        // jspFilePath: foo.jsp

        // check file name
        Matcher matcher = getJavaFilePattern().matcher(name);
        // Only names ending in "_jsp.java" match, so tag classes and other Java files return null.
        // Group 1 is the base name, turning "foo_jsp.java" into "foo.jsp".
        if (matcher.matches()) {
            // java file pattern matches: set the name
            String fileName = matcher.group(1) + JSP_EXTENSION;
            // got the file name
            if (path == null || path.length() == 0) {
                // path is null or context root is root itself:
                // simply return file name
                return fileName;
            } else {
                // request replacement of prefixes
                if (path.startsWith(File.separator)) {
                    // A result starting with "." has only the dot removed. Any other result gets a
                    // leading separator, so the JSP path stays absolute.
                    path = FileUtil.getRelative(ROOT_ORG_APACHE_JSP_PREFIX,
                        new File(path));
                    // when we start with root we must end up with an absolute
                    // JSP path
                    if (path.startsWith(".")) {
                        path = path.substring(1);
                    } else {
                        path = File.separator + path;
                    }
                } else {
                    // parent is relative to the current working dir
                    path = FileUtil.getRelative(ORG_APACHE_JSP_PREFIX, new File(path));
                    // ignore the package prefix on the same level
                    if (path.startsWith("./") || path.startsWith("." + File.separator)) {
                        // A leading "./" is dropped. An empty remainder means the file sits
                        // directly in the package folder.
                        path = path.substring(2);
                    }
                    if (path.length() == 0) {
                        // file is in the package prefix folder itself
                        return fileName;
                    }
                }
                // something left
                return new File(path, fileName).getPath();
            }
        }
        // file name does not match
        return null;
    }

    /**
     * Returns the output file that is mapped by specified jsp compiler onto
     * a jsp file.
     *
     * @param root the context root
     * @param jspFile the JSP file which is mapping to the compiler output
     * @param tempDir the JSP servlet compiler output directory. All
     * compiled files are put into the working directory.
     */
    public File getCompilerOutputFile(File root, File jspFile,
        File tempDir) {
        return compilerOutputFile(root, jspFile, tempDir);
    }

    /**
     * Returns the output file that is mapped by specified jsp compiler onto
     * a jsp file.
     *
     * @param root the context root
     * @param jspFile the JSP file which is mapping to the compiler output
     * @param tempDir the JSP servlet compiler output directory. All
     * compiled files are put into the working directory.
     */
    public static File compilerOutputFile(File root, File jspFile,
        File tempDir) {
        // This walks up from the JSP to build its path relative to root. File.equals compares path
        // strings, so root and jspFile must be given in the same form. If root is not an ancestor,
        // the loop runs until the path has no parent.
        File relative = new File(jspFile.getName());
        File parent = jspFile.getParentFile();
        while (parent != null && !parent.equals(root)) {
            relative = new File(parent.getName(), relative.getPath());
            parent = parent.getParentFile();
        }
        String javaFilePath = javaFilePath(relative.getPath());
        if (javaFilePath == null) {
            return null;
        } else {
            return new File(tempDir, javaFilePath);
        }
    }

    /**
     * Returns the compiler to generate the debuggable java sources.
     *
     * @param serverConfig the server configuration
     * @return the compiler tool to be used for just-in-time compilation
     */
    public JspCompiler getCompiler(ServerConfiguration serverConfig) {
        return new Jetty5JspCompiler(serverConfig);
    }

    /**
     * Returns the pattern used by the JSP compiler to generate Java
     * component names.
     */ 
    private static Pattern getJspFilePattern() {
        if (Jetty5JspServices.mJspFilePattern == null) {
            Jetty5JspServices.mJspFilePattern = Pattern.compile(
                Jetty5JspServices.JSP_FILE_PATTERN);
        }
        return Jetty5JspServices.mJspFilePattern;
    }

    /**
     * Returns the pattern used by the JSP compiler to generate Java
     * component names.
     */ 
    private static Pattern getJavaFilePattern() {
        // The pattern is compiled on first use and cached. Concurrent first calls may each compile
        // it, but they produce equal patterns.
        if (Jetty5JspServices.mJavaFilePattern == null) {
            Jetty5JspServices.mJavaFilePattern = Pattern.compile(
                Jetty5JspServices.JAVA_FILE_PATTERN);
        }
        return Jetty5JspServices.mJavaFilePattern;
    }

    /**
    * Constructs class name from java file name
    * @param javaFile java file relative context root
    * @return the class name, or an empty string if the file is not a
    * generated JSP or tag class
    */
    public String getClassName(String javaFile) {
        return className(javaFile);
    }

    /**
    * Constructs class name from java file name
    * @param javaFile java file relative context root
    * @return the class name, or an empty string if the file is not a
    * generated JSP or tag class
    */
    public static String className(String javaFile) {
        // class names
        File file = new File(javaFile);
        // Example: "/org/apache/jsp/foo_jsp.java" becomes "org.apache.jsp.foo_jsp". Files not
        // ending in "_jsp.java" or "_tag.java" yield "".
        String name = file.getPath(); 

        // remove leading separator
        if (name.startsWith(File.separator)) {
            name = name.substring(File.separator.length());
        }

        // replace separators with dots
        name = name.replaceAll("\\" + File.separator, ".");
        if (name.endsWith("_jsp.java") || name.endsWith("_tag.java")) {
            return name.substring(0, name.length() - JAVA_EXTENSION.length());
        } else {
            // for the content of org.apache.jsp package
            assert name.endsWith(JAVA_EXTENSION);
            return "";
        }
    }

    /**
    * Returns the name of the generated entry method.
    * @return the name of the generated entry method
    */
    public String getEntryMethodName() {
        return entryMethodName();
    }

    /**
    * Returns the name of the generated entry method.
    * @return the name of the generated entry method
    */

    public static String entryMethodName() {
        return ENTRY_METHOD_NAME;
    }

    /**
    * Returns the entry method signature.
    * @return signature of the generated entry method
    */
    public String getEntryMethodSignature() {
        return entryMethodSignature();
    }

    /**
    * Returns the entry method signature.
    * @return signature of the generated entry method
    */
    public static String entryMethodSignature() {
        return ENTRY_METHOD_SIGNATURE;
    }

    /**
     * Returns the name of the method to be used for doing body 
     * of a custom html tag.
     * @param tagName qualified tag name
     * @param index index of the method
     * @param indexInGroup index of the method within its group
     */
    @Override
    public String getCustomTagMethodName(String tagName, int index, int indexInGroup) {
        // For example, "c:forEach" with indexInGroup 2 gives "_jspx_meth_c_forEach_2".
        String name = tagName.replace(':', '_');
        return ENTRY_METHOD_CUSTOM_TAG_PREFIX + name + "_" + indexInGroup;
    }

    /**
     * Returns the java language signature of an java method for custom tags
     * body.
     * @param parentTag qualified name of a parent tag or
     * <code>null</code> if no parent. If a parent tag exists it is an instance of
     * <code>javax.servlet.jsp.tagext.JspTag</code>.
     */
    @Override
    public String getCustomTagMethodParamSignature(String parentTag) {
        // These are JVM descriptors returning boolean. With a parent tag the parameters are
        // (JspTag, PageContext); without one, only (PageContext).
        String methodSignature = "(Ljavax/servlet/jsp/tagext/JspTag;" +
            "Ljavax/servlet/jsp/PageContext;)Z";
        if (parentTag == null) {
            methodSignature = "(Ljavax/servlet/jsp/PageContext;)Z";
        }
        return methodSignature;
    }

    //--------------------------------------------------------------------------
    // CONSTANTS
    //

    // file operation constants
    private static final File ORG_APACHE_JSP_PREFIX = new File(new File(
        "org", "apache"), "jsp");
    /**
     * This rooted form of the package prefix is used for absolute paths, "/org/apache/jsp" with
     * "/" as separator.
     */
    private static final File ROOT_ORG_APACHE_JSP_PREFIX = new File(new File(
        new File(File.separator, "org"), "apache"), "jsp");
    /**
     * Only "_jsp.java" names map back to JSPs; generated tag classes do not.
     */
    private static final String JAVA_FILE_PATTERN =
        "([a-zA-Z0-9$_]+)_jsp\\.java";
    private static final String JSP_FILE_PATTERN =
        "([a-zA-Z0-9$_]+)\\.jsp";
    private static final String JAVA_EXTENSION =
        ".java";
    private static final String JSP_EXTENSION =
        ".jsp";

    // patterns for JSP file name
    private static Pattern mJspFilePattern;

    // patterns for Java file name
    private static Pattern mJavaFilePattern;

    /**
    * Entry method name
    */
    private static final String ENTRY_METHOD_NAME = "_jspService";

    /**
    * Entry method signature
    */
    private static final String ENTRY_METHOD_SIGNATURE = "(Ljavax/servlet/http/HttpServletRequest;" +
        "Ljavax/servlet/http/HttpServletResponse;)V";

    // prefix for custom tag methods
    private static final String ENTRY_METHOD_CUSTOM_TAG_PREFIX = "_jspx_meth_";

    /**
     * Error decorators to augment javac messages
     */
    private static final ServerOutputDecorator[] mDecorators = new ServerOutputDecorator[]
        {new JasperErrorDecorator(-1)};


    /**
     * Classes are treated as server classes by name prefix, and null is never accepted.
     * "java.lang.Thread" also matches names such as java.lang.ThreadLocal.
     */
    private static final ClassFilter mServerClassesFilter = new ClassFilter() {
        public boolean accept(String className) {
            if (className == null) {
                return false;
            } else {
                return
                   className.startsWith("org.mortbay.") ||
                   className.startsWith("org.apache.tomcat.") ||
                   className.startsWith("org.apache.catalina.") ||
                   className.startsWith("org.apache.jasper.") ||
                   className.startsWith("org.apache.jsp.") ||
                   className.startsWith("javax.servlet.") ||
                   className.startsWith("javax.faces.") ||
                   className.startsWith("org.apache.myfaces.") ||
                   className.startsWith("org.apache.coyote.") ||
                   className.startsWith("java.lang.Thread") ||
                   className.startsWith("sun.reflect.") ||
                   className.startsWith("com.sun.faces.") ||
                   className.startsWith("java.lang.reflect.") ||
                   className.startsWith("org.apache.commons.el.");
            }
        }
    };

    /**
     * Generated JSP classes live in org.apache.jsp, the package passed to JspC with -p.
     */
    private static final ClassFilter mJspPackageFilter = new ClassFilter() {
        public boolean accept(String className) {
            if (className == null) {
                return false;
            } else {
                return
                   className.startsWith("org.apache.jsp.");
            }
        }
    };
} // end of class
