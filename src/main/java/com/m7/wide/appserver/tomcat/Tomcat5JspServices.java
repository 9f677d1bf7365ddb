/*
 * Translates between JSP or tag file paths and the Java source paths and class names of the
 * servlets generated for them in the org/apache/jsp tree. It also supplies the Tomcat 5 line
 * mapper, compiler, entry method and class filters. Each instance method delegates to a static
 * twin, so the path mapping can be used without an instance. javaFilePath adds the org/apache/jsp
 * prefix and a _jsp.java or _tag.java suffix; jspFilePath strips them again for _jsp.java names;
 * className turns a generated Java path into a dotted class name. The constructor publishes the
 * page context variable name, decorators and filters through the inherited setProperty.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.util.FileUtil;
import com.m7.wide.appserver.AbstractJspServices;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerOutputDecorator;
import com.m7.wide.appserver.UniversalLineMapper;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Tomcat 5-specific JSP services.
 */
public class Tomcat5JspServices extends AbstractJspServices
{
    /**
     * Compiled lazily by getJspFilePattern on first use and then reused.
     */
    private static Pattern mJspFilePattern;
    
    /**
     * Compiled lazily by getJavaFilePattern and used by jspFilePath to recognise generated page
     * sources.
     */
    private static Pattern mJavaFilePattern;
    
    /**
     * Built from File parts so the separator matches the platform, giving "org/apache/jsp" on
     * Unix; prefixes relative generated paths.
     */
    private static final File ORG_APACHE_JSP_PREFIX =
        new File(new File("org", "apache"), "jsp");    
    /**
     * The same prefix rooted at the file separator, used when the page path is absolute so the
     * result stays absolute, e.g. "/org/apache/jsp".
     */
    private static final File ROOT_ORG_APACHE_JSP_PREFIX =
        new File(new File(new File(File.separator, "org"), "apache"),"jsp");    

    /**
     * Group 1 captures the base name before "_jsp.java", e.g. "index_jsp.java" gives "index";
     * names with characters outside letters, digits, $ and _, and "_tag.java" names, do not match.
     */
    private static final String JAVA_FILE_PATTERN = "([a-zA-Z0-9$_]+)_jsp\\.java";
    private static final String JSP_FILE_PATTERN = "([a-zA-Z0-9$_]+)\\.jsp";

    private static final String JAVA_EXTENSION = ".java";
    private static final String JSP_EXTENSION = ".jsp";
    
    public Tomcat5JspServices()
    {
        // Shared code looks these keys up through the inherited property store. Because static
        // initializers run when the class loads, the static decorator and filter fields declared
        // further down are already set here.
        setProperty("PAGE_CONTEXT_VARIABLE_NAME", "_jspx_page_context");
        setProperty("SERVER_OUTPUT_DECORATOR", mDecorators);        
        setProperty("SERVER_CLASSES_FILTER", mServerClassesFilter);
        setProperty("JSP_PACKAGE_FILTER", mJspPackageFilter);
    }

    /**
     * Create Tomcat5-specific line mapping routine.
     */
    public LineMapper getLineMapper(ServerConfiguration   serverConfig,
                                 DebugConfiguration session)
    {
        // A missing JSR_045 property counts as false; the value is cast to Boolean, so a property
        // of another type throws ClassCastException.
        boolean isJsr45 = (Boolean)serverConfig.getProperty("JSR_045", Boolean.FALSE);
        if (isJsr45) {
            return new UniversalLineMapper(serverConfig, session);
        } 
        else {
            return new Tomcat5LineMapper(serverConfig, session);
        }
    }

    /**
     * The second argument is ignored; the result depends only on the JSP path.
     */
    public String toJavaFilePath(String jspFilePath, String javaFilePath)
    {
        return javaFilePath(jspFilePath);
    }
    
    /**
     * Worked example: "foo/bar.jsp" has extension "jsp", so "bar" becomes a Java identifier, gets
     * "_jsp.java" appended, and the directory "foo" is mangled and placed under org/apache/jsp. If
     * both steps leave the names unchanged, the result is "org/apache/jsp/foo/bar_jsp.java".
     */
    public static String javaFilePath(final String aJspFilePath)
    {
        String jspFilePath = aJspFilePath;
        String pageExtension = FileUtil.getFileExtension(jspFilePath);
        // Tag files are relocated before the general mapping: "WEB-INF/tags/a/b.tag" becomes
        // "tag/web/a/b.tag" and "META-INF/tags/" entries go under "tag/meta". The search uses '/'
        // literally, so backslash-separated input falls through unchanged.
        boolean isTagFile = "tag".equals(pageExtension);
        int pos;
        if (isTagFile) {
            pos = jspFilePath.indexOf("WEB-INF/tags/");
            if (pos != -1) {
                jspFilePath = 
                    jspFilePath.substring(0, pos) +
                    jspFilePath.substring(pos + "WEB-INF/tags/".length());
                jspFilePath = new File(new File("tag", "web"), jspFilePath).getPath();
            }
            else if ((pos = jspFilePath.indexOf("META-INF/tags/")) != -1) {
                jspFilePath = 
                    jspFilePath.substring(0, pos) +
                    jspFilePath.substring(pos + "META-INF/tags/".length());
                jspFilePath = new File(new File("tag", "meta"), jspFilePath).getPath();
            }
        }
        File jspFile = new File(jspFilePath);
        String path = jspFile.getParent();
        String fileName = jspFile.getName();
        // Strip the file extension.
        fileName = fileName.substring(0, fileName.length() - pageExtension.length() - 1);
        fileName = TomcatClassNameUtil.makeJavaIdentifier5(fileName);
        // The suffix follows the page type, giving "_jsp.java" or "_tag.java", the two endings
        // className accepts.
        fileName += "_" + pageExtension + JAVA_EXTENSION;

        
        // With no parent directory, as for a bare "bar.jsp", the file goes directly under the
        // prefix. An absolute parent keeps its root by going under the rooted prefix, e.g. "/foo"
        // becomes "/org/apache/jsp/foo".
        if (path != null && path.length() > 0) {
            path = TomcatClassNameUtil.manglePath(path, 1);
            if (path.startsWith(File.separator)) 
                path = new File(ROOT_ORG_APACHE_JSP_PREFIX, path.substring(1)).getPath();
            else
                path = new File(ORG_APACHE_JSP_PREFIX, path).getPath();
        }

        else {
            path = ORG_APACHE_JSP_PREFIX.getPath();
        }        

        return new File(path, fileName).getPath();        
    }

    public String toJspFilePath(String aJavaFilePath, String jspClassPath)
    {
        return jspFilePath(aJavaFilePath);
    }
    
    /**
     * Reverses javaFilePath for "_jsp.java" names: "org/apache/jsp/foo/bar_jsp.java" gives
     * "foo/bar.jsp". Directory names are not unmangled. A name that does not match the pattern,
     * including every "_tag.java" name, returns null.
     */
    public static String jspFilePath(final String javaFilePath)
    {
        File javaFile = new File(javaFilePath);
        String path = javaFile.getParent();
        String fileName = javaFile.getName();
        Matcher matcher = getJavaFilePattern().matcher(fileName);
        
        if (matcher.matches()) {
            fileName = matcher.group(1) + JSP_EXTENSION;    
            
            if (path != null && path.length() > 0) {
                if (path.startsWith(File.separator))
                {
                    path =  FileUtil.getRelative(ROOT_ORG_APACHE_JSP_PREFIX, new File(path));
                    // A leading "." is removed by one character only, so "./foo" keeps its
                    // separator as "/foo". Any other relative result gets the separator put back
                    // in front, keeping the answer absolute.
                    if (path.startsWith("."))
                    {
                        path = path.substring(1);
                    }
                    else // We're talking absolute path here. '/' is missing from relative path
                    {
                        path = File.separator + path;
                    }
                }
                else 
                {
                    path = FileUtil.getRelative(ORG_APACHE_JSP_PREFIX, new File(path));
                    // Both separator forms are checked, so "./" is stripped on Windows as well as
                    // on Unix.
                    if (path.startsWith("./") || path.startsWith("." + File.separator))
                    {
                        path = path.substring(2);
                    }
                    // An empty remainder means the page sat directly in org/apache/jsp.
                    if (path.length() == 0) // The relative path is empty. 
                                            // Just the file name will do. 
                    {
                        return fileName;
                    }
                }
                return new File(path, fileName).getPath();
            }
            else 
            {
                return fileName; 
            }        
        }
        else {
            return null;
        }        
    }
    
    public File getCompilerOutputFile(final File root,
                                      final File jspFile, final File aTempDir)
    {
        return compilerOutputFile(root, jspFile, aTempDir);
    }

    /**
     * Rebuilds jspFile's path relative to root by prepending parent names until the parent equals
     * root. For example, root "/app" and "/app/a/b.jsp" give "a/b.jsp", which is then mapped and
     * placed under aTempDir. File.equals compares path strings, so root must be spelled as in
     * jspFile; otherwise the walk continues to the filesystem root.
     */
    public static File compilerOutputFile(final File root,
                                          final File jspFile,
                                          final File aTempDir)
    {
        File jsp = new File(jspFile.getName());
        File parent = jspFile.getParentFile();

        while (parent != null && !parent.equals(root)) {
            jsp = new File(parent.getName(), jsp.getPath());
            parent = parent.getParentFile();
        }
        String filePath = javaFilePath(jsp.getPath());

        if (filePath == null) {
            return null;
        }
        else {
            return new File(aTempDir, filePath);
        }
    }

    public JspCompiler getCompiler(ServerConfiguration config)
    {        
        return new Tomcat5JspCompiler(config);
    }

    private static Pattern getJspFilePattern()
    {
        if (mJspFilePattern == null) {
            mJspFilePattern = Pattern.compile(JSP_FILE_PATTERN);
        }
        return mJspFilePattern;
    }
    
    private static Pattern getJavaFilePattern()
    {
        if (mJavaFilePattern == null) {
            mJavaFilePattern = Pattern.compile(JAVA_FILE_PATTERN);
        }
        return mJavaFilePattern;
    }

    public String getClassName(String aJavaFilePath)
    {
        return className(aJavaFilePath);
    }
    
    /**
     * Worked example: "/org/apache/jsp/foo/bar_jsp.java" first loses the leading separator, then
     * becomes "org.apache.jsp.foo.bar_jsp.java", and finally drops ".java" to give
     * "org.apache.jsp.foo.bar_jsp".
     */
    public static String className(String aJavaFilePath)
    {
        File file = new File(aJavaFilePath);
        String name = file.getPath();
        // Kill off an initial separator, if any.
        if (name.startsWith(File.separator)) {
            name = name.substring(File.separator.length());
        }
        // Convert the file separator to package delimiters.
        // The separator is escaped, since the Windows separator "\" 
        // is special in regular expressions.
        name = name.replaceAll("\\" + File.separator, ".");
        // Only generated page and tag sources produce a class name; any other ".java" path yields
        // an empty string. The assert below runs only when assertions are enabled.
        if (name.endsWith("_jsp.java") 
            || name.endsWith("_tag.java"))
        {
            name = name.substring(0, name.length() - JAVA_EXTENSION.length());
        }
        else
        {
            assert name.endsWith(JAVA_EXTENSION);
            return "";
        }        
        return name;  
    }

    public String getEntryMethodName()
    {
        return entryMethodName();
    }    
    
    public static String entryMethodName()
    {
        return "_jspService";
    }

    public String getEntryMethodSignature()
    {
        return entryMethodSignature();
    }
    
    public static String entryMethodSignature()
    {
        // A JVM method descriptor: it takes an HttpServletRequest and an HttpServletResponse and
        // returns void.
        return "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
    }        

    /**
     * Holds a single decorator and is published by the constructor under SERVER_OUTPUT_DECORATOR.
     */
    private static final ServerOutputDecorator[] mDecorators = new ServerOutputDecorator[] { new JasperErrorDecorator((-1))
    };

    /**
     * Plain prefix tests, so "java.lang.Thread" also accepts names such as
     * "java.lang.ThreadLocal", and "org.apache.myfaces" has no trailing dot. A null name is
     * rejected.
     */
    private static final ClassFilter mServerClassesFilter = 
                new ClassFilter() {
                          public boolean accept(String aClassName)
                          {
                                if (aClassName == null) {
                                    return false;
                                }
                                return 
                                    aClassName.startsWith("org.apache.tomcat.") || 
                                    aClassName.startsWith("org.apache.catalina.") ||
                                    aClassName.startsWith("org.apache.jasper.") || 
                                    aClassName.startsWith("javax.servlet.") || 
                                    aClassName.startsWith("javax.faces.") || 
                                    aClassName.startsWith("org.apache.myfaces") || 
                                    aClassName.startsWith("org.apache.coyote.") ||
                                    aClassName.startsWith("java.lang.Thread") ||
                                    aClassName.startsWith("sun.reflect.") ||
                                    aClassName.startsWith("java.lang.reflect.") ||
                                    aClassName.startsWith("org.apache.commons.el.");
                     }
                };                        
                
    private static final ClassFilter mJspPackageFilter = 
                new ClassFilter() {
                              public boolean accept(String aClassName)
                              {
                                   if (aClassName == null) {
                                        return false;
                                   }
                                   // Matches the package that className derives from the
                                   // org/apache/jsp prefix used by javaFilePath.
                                   return aClassName.startsWith("org.apache.jsp.");
                              }
                          };                        
}
