/*
 * Converts between WebSphere 5 JSP paths, the generated servlet Java files and their class names,
 * and supplies the line mapper, compiler, output decorator and class filters for this server. A
 * JSP name becomes a Java file name by dropping ".jsp", escaping each character that is not a
 * letter, digit or '/' as _HEX_, and prefixing an underscore. jspFilePath goes the other way with
 * a regex but does not decode escapes, so "_a_2D_b.java" maps back to "a_2D_b.jsp". Every
 * generated class is named in org.apache.jsp, the package the JSP filter accepts. The regex
 * patterns are compiled on first use and cached in static fields.
 */
package com.m7.wide.appserver.websphere;

import com.m7.wide.appserver.AbstractJspServices;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerOutputDecorator;
import com.m7.wide.appserver.tomcat.JasperErrorDecorator;
import com.m7.wide.appserver.tomcat.Tomcat40LineMapper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JSP server logic specific to WebSphere 5.x.
 */
public class WebSphere5JspServices extends AbstractJspServices {

    /**
     * Registers the shared static decorator array and filters as properties, so every instance
     * hands out the same objects.
     */
    public WebSphere5JspServices() {
        setProperty("GENERATE_CLASSES_IN_SAME_PACKAGE", Boolean.TRUE);
        setProperty("SERVER_OUTPUT_DECORATOR", mDecorators);
        setProperty("SERVER_CLASSES_FILTER", mServerClassesFilter);
        setProperty("JSP_PACKAGE_FILTER", mJspPackageFilter);
    }

    @Override
    public LineMapper getLineMapper(ServerConfiguration serverConfig,
                                    DebugConfiguration debugConfig) {
        return new Tomcat40LineMapper(serverConfig, debugConfig);
    }

    /**
     * The second argument is ignored; the result depends only on jspPath.
     */
    @Override
    public String toJavaFilePath(String jspPath, String javaFilePath) {
        return javaFilePath(jspPath);
    }

    /**
     * The second argument is ignored; the result depends only on javaPath.
     */
    @Override
    public String toJspFilePath(String javaPath, String jspFilePath) {
        return jspFilePath(javaPath);
    }

    @Override
    public String getClassName(String javaFile) {
        return className(javaFile);
    }

    @Override
    public File getCompilerOutputFile(File root,
                                      File jspFile,
                                      File tempDir) {
        return compilerOutputFile(root, jspFile, tempDir);
    }

    @Override
    public JspCompiler getCompiler(ServerConfiguration serverConfig) {
        return new WebSphere5JspCompiler(serverConfig);
    }

    /**
     * Returns null unless the name ends in ".jsp"; any parent directory is kept, e.g.
     * "web/a-b.jsp" gives "_a_2D_b.java" under "web".
     */
    public static String javaFilePath(String jspPath) {

        File jspFile = new File(jspPath);
        String path = jspFile.getParent();
        String name = jspFile.getName();

        if (name.endsWith(JSP_EXTENSION)) {
            String fileName = makeJavaIdentifier(name) + JAVA_EXTENSION;
            if ((path == null) || (path.length() <= 0)) {
                return fileName;
            } else {
                return new File(path, fileName).getPath();
            }
        } else {
            return null;
        }
    }

    private static String makeJavaIdentifier(String jsp) {
        // Drops everything up to the last '/', or nothing if there is none.
        int i = jsp.lastIndexOf('/') + 1;
        int j = jsp.length();
        String s = jsp.substring(i, j);
        if (jsp.endsWith(JSP_EXTENSION)) {
            s = s.substring(0, s.length() - JSP_EXTENSION.length());
        } else if (jsp.indexOf(".") > -1) {
            // dots are not allowed in an identifier
            s = s.replace('.', '_');
        }
        StringBuffer stringbuffer = mangleString(s);
        // The leading underscore makes a name that starts with a digit, such as "1.jsp", a valid
        // identifier "_1".
        return "_" + stringbuffer.toString();
    }

    private static String mangleChar(char c) {
        // A platform separator is first turned into '/', which is still not a letter or digit, so
        // it is escaped as "_2F_".
        if (c == File.separatorChar) {
            c = '/';
        }
        if (Character.isLetterOrDigit(c)) {
            return "" + c;
        } else {
            // The char code in upper-case hex between underscores, e.g. '.' becomes "_2E_" and ' '
            // becomes "_20_".
            return "_" + Integer.toHexString(c).toUpperCase() + "_";
        }
    }

    public static StringBuffer mangleString(String s) {
        StringBuffer stringbuffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            // Letters, digits and '/' are copied unchanged; only other characters go through
            // mangleChar.
            if (!Character.isLetterOrDigit(s.charAt(i))
                && (s.charAt(i) != '/')) {
                stringbuffer.append(mangleChar(s.charAt(i)));
            } else {
                stringbuffer.append(s.substring(i, i + 1));
            }
        }
        return stringbuffer;
    }

    public static String jspFilePath(String javaPath) {

        File javaFile = new File(javaPath);
        String path = javaFile.getParent();
        String name = javaFile.getName();

        Pattern pattern = getJavaFilePattern();
        Matcher matcher = pattern.matcher(name);

        // The whole name must be "_" plus identifier characters plus ".java"; group 1 excludes the
        // underscore, so "_index.java" gives "index.jsp", and anything else gives null.
        if (matcher.matches()) {
            String fileName = matcher.group(1) + JSP_EXTENSION;
            if ((path == null) || (path.length() <= 0)) {
                return fileName;
            } else {
                return new File(path, fileName).getPath();
            }
        } else {
            return null;
        }
    }

    public static File compilerOutputFile(File root, File jspFile,
                                          File tempDir) {

        File relative = new File(jspFile.getName());

        // Walks up from the JSP's directory, prepending each directory name, until root is
        // reached, giving the JSP path relative to root.
        for (File parent = jspFile.getParentFile(); parent != null
                                                    && !parent.equals(root); parent = parent
        .getParentFile()) {
            relative = new File(parent.getName(), relative.getPath());
        }

        // Mirrors the relative subdirectories under tempDir, e.g. root "/app", JSP
        // "/app/a/b/x.jsp" and tempDir "/tmp" give "/tmp/a/b/_x.java".
        File path = relative.getParentFile();
        if ((path == null) || (path.getPath().length() <= 0)) {
            path = tempDir;
        } else {
            path = new File(tempDir, path.getPath());
        }

        String javaFilePath = javaFilePath(jspFile.getName());
        // Null when the JSP name lacks the ".jsp" extension.
        return (javaFilePath == null) ? null : new File(path, javaFilePath);
    }

    public static String className(String javaFile) {

        File file = new File(javaFile);
        String name = file.getName();

        // The package prefix matches what mJspPackageFilter accepts; a name without ".java" yields
        // "" when assertions are disabled.
        if (name.endsWith(JAVA_EXTENSION)) {
            return "org.apache.jsp." + name.substring(0, name.length() - JAVA_EXTENSION.length());
        } else {
            assert name.endsWith(JAVA_EXTENSION);
            return "";
        }
    }

    public static String entryMethodName() {
        return "_jspService";
    }

    public static String entryMethodSignature() {
        // JVM method descriptor: takes HttpServletRequest and HttpServletResponse and returns
        // void.
        return "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    }

    private static Pattern getJspFilePattern() {
        if (mJspFilePattern == null) {
            mJspFilePattern = Pattern.compile(JSP_FILE_PATTERN);
        }
        return mJspFilePattern;
    }

    private static Pattern getJavaFilePattern() {
        if (mJavaFilePattern == null) {
            mJavaFilePattern = Pattern.compile(JAVA_FILE_PATTERN);
        }
        return mJavaFilePattern;
    }

    private static Pattern mJspFilePattern;
    private static Pattern mJavaFilePattern;

    /**
     * The leading underscore mirrors the prefix that makeJavaIdentifier adds.
     */
    private static final String JAVA_FILE_PATTERN = "_([a-zA-Z0-9$_]+)\\.java";
    private static final String JSP_FILE_PATTERN = "([a-zA-Z0-9$_]+)\\.jsp";

    private static final String JAVA_EXTENSION = ".java";
    private static final String JSP_EXTENSION = ".jsp";

    private static final ServerOutputDecorator[] mDecorators = { new JasperErrorDecorator(-1) };

    private static final ClassFilter mServerClassesFilter = new ClassFilter() {
        @Override
        public boolean accept(String className) {
            // A null name is rejected rather than dereferenced.
            if (className == null) {
                return false;
            }
            // Plain prefix matching, so "java.lang.Thread" also accepts names such as
            // java.lang.ThreadLocal.
            return className.startsWith("org.apache.tomcat.")
                   || className.startsWith("org.apache.catalina.")
                   || className.startsWith("org.apache.jasper.")
                   || className.startsWith("javax.servlet.")
                   || className.startsWith("javax.faces.")

                   // MyFaces
                   || className.startsWith("org.apache.myfaces.")
                   || className.startsWith("org.apache.coyote.")

                   // WebSphere:
                   || className.startsWith("com.ibm.ws.")
                   || className.startsWith("java.lang.Thread");
        }
    };

    private static final ClassFilter mJspPackageFilter = new ClassFilter() {
        @Override
        public boolean accept(String className) {
            if (className == null) {
                return false;
            }
            return className.startsWith("org.apache.jsp.");
        }
    };

}
