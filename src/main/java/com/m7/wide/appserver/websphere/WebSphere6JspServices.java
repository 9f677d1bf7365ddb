package com.m7.wide.appserver.websphere;

import com.m7.wide.appserver.AbstractJspServices;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerOutputDecorator;
import com.m7.wide.appserver.UniversalLineMapper;
import com.m7.wide.appserver.tomcat.JasperErrorDecorator;

import java.io.File;
import java.util.regex.Pattern;

/**
 * This class contains WebSphere-specific code used to map JSP files to the
 * classes WebSphere generates for them, for JSP debugging.
 *
 */
public class WebSphere6JspServices extends AbstractJspServices
  {
  private static Pattern mJspFilePattern;
  private static Pattern mJavaFilePattern;
  /**
   * Matches generated names such as "_index.java", capturing the part after the underscore.
   */
  private static final String JAVA_FILE_PATTERN = "_([a-zA-Z0-9$_]+)\\.java";
  private static final String JSP_FILE_PATTERN = "([a-zA-Z0-9$_]+)\\.jsp";
  private static final String JAVA_EXTENSION = ".java";
  private static final String JSP_EXTENSION = ".jsp";

  /**
   * Constructor. Sets specific properties for those features supported.
   */
  public WebSphere6JspServices()
    {
    setProperty("GENERATE_CLASSES_IN_SAME_PACKAGE", Boolean.TRUE);
    // These static filters and decorators are initialised when the class loads, before any
    // constructor runs, so they are never null here.
    setProperty("SERVER_OUTPUT_DECORATOR", mDecorators);
    setProperty("SERVER_CLASSES_FILTER", mServerClassesFilter);
    setProperty("JSP_PACKAGE_FILTER", mJspPackageFilter);
    }

  public LineMapper getLineMapper(ServerConfiguration serverConfig,
                                  DebugConfiguration debugConfig)
    {
    return new UniversalLineMapper(serverConfig, debugConfig);
    }

  public String toJavaFilePath(String jspPath,
                               String javaFilePath)
    {
// Only the JSP path is used to build the java file path.
    return javaFilePath(jspPath);
    }

  public String toJspFilePath(String javaPath, String jspFilePath)
    {
// The JSP path is taken from the second argument, without a leading slash.
    return jspFilePath(jspFilePath);
    }

  public String getClassName(String javaFile)
    {
    return className(javaFile);
    }

  public File getCompilerOutputFile(File root, File jspFile, File tempDir)
    {
// There is no template compiler for WebSphere
    return null;
    }

  public JspCompiler getCompiler(ServerConfiguration serverConfig)
    {
// There is no template compiler for WebSphere
    return null;
    }
  
  /**
   * Converts a jsp file path to an associated java file path for WebSphere
   * 
   * @param jspPath
   *          the path of the jsp file
   * @return the path to the associated java file, or null if the path does
   *         not name a jsp file
   */
  public static String javaFilePath(String jspPath)
  {
    // For "WEB-INF/a/my-page.jsp" this returns "WEB-INF/a/_my_2D_page.java" with the platform
    // separator; the ".jsp" test is case sensitive, so "x.JSP" gives null.
    File jspFile = new File(jspPath);
    String path = jspFile.getParent();
    String name = jspFile.getName();
    if (name.endsWith(JSP_EXTENSION))
    {
      String fileName = makeJavaIdentifier(name) + JAVA_EXTENSION;
      if (path != null && path.length() > 0)
        return new File(path, fileName).getPath();
      else
        return fileName;
    }
    else
      return null;
  }

  /**
   * Turns the last path segment of a jsp name into the mangled class name
   * WebSphere uses, prefixed with an underscore.
   * 
   * @param jsp
   *          the jsp name
   * @return the java identifier for the jsp
   */
  private static String makeJavaIdentifier(String jsp)
  {
    // Only the part after the last '/' is kept; callers here pass a bare file name.
    int start = jsp.lastIndexOf('/') + 1;
    int end = jsp.length();
    String name = jsp.substring(start, end);
    if (jsp.endsWith(JSP_EXTENSION))
      name = name.substring(0, name.length() - JSP_EXTENSION.length());
    else if (jsp.indexOf(".") > -1)
      name = name.replace('.', '_');
    StringBuffer mangled = mangleString(name);
    return "_" + mangled.toString();
  }

  /**
   * Returns the character as is if it is a letter or digit, otherwise its
   * upper case hex code between underscores.
   * 
   * @param c
   *          the character to mangle
   * @return the mangled string representation of the character
   */
  private static String mangleChar(char c)
  {
    // A platform separator is turned into '/', which is not a letter or digit, so a backslash
    // comes out as "_2F_".
    if (c == File.separatorChar)
      c = '/';
    // Character.isLetterOrDigit also accepts non-ASCII letters, so they are kept unchanged; '-'
    // becomes "_2D_" and '_' itself becomes "_5F_".
    if (Character.isLetterOrDigit(c))
      return "" + c;
    else
      return "_" + Integer.toHexString(c).toUpperCase() + "_";
  }

  /**
   * Returns a mangled representation of a URI. Used to keep characters that
   * cannot form java class names from being used.
   * 
   * @param text
   *          the URI to mangle
   * @return the mangled representation of the URI
   */
  public static StringBuffer mangleString(String text)
  {
    StringBuffer result = new StringBuffer();
    for (int ix = 0; ix < text.length(); ++ix)
    {
      // '/' is kept as is, so path segments survive mangling.
      if (!Character.isLetterOrDigit(text.charAt(ix)) && text.charAt(ix) != '/')
        result.append(mangleChar(text.charAt(ix)));
      else
        result.append(text.substring(ix, ix + 1));
    }
    return result;
  }

  /**
   * Returns the jsp path without a leading slash.
   * 
   * @param jspFilePath
   *          path of the jsp file
   * @return the path without a leading slash
   */
  public static String jspFilePath(String jspFilePath)
  {
    // Null and a lone "/" are returned unchanged; only a longer path loses its leading slash.
    if (jspFilePath != null && jspFilePath.length() > 1 && jspFilePath.charAt(0) == '/')
      jspFilePath = jspFilePath.substring(1); // remove leading slash
    return jspFilePath;
  }

  /**
   * Returns the fully qualified name of the class generated for a java file,
   * in the package com.ibm._jsp.
   * 
   * @param classPath
   *          path of the generated java file
   * @return the class name, or an empty string if the path is no java file
   */
  public static String className(String classPath)
  {
    File file = new File(classPath);
// Strip off trailing .java extension
    String name = file.getName();
    // Only the file name counts: "a/b/_index.java" gives "com.ibm._jsp._index".
    if (name.endsWith(".java"))
      return "com.ibm._jsp" + '.' + name.substring(0, name.length() - 5);
    else
    {
      // This assertion always fails when assertions are enabled; with them off, an empty string is
      // returned.
      assert (name.endsWith(".java"));
      return "";
    }    
  }

  /**
   * Signals that the class will begin with the java method _jspService.
   * 
   * @return the name of the entry method
   */
  public static String entryMethodName()
  {
    // The entry point is the name of the JSP method to use
    return "_jspService";
  }

  /**
   * Signals that the entry method takes a request and a response object as its
   * parameters.
   * 
   * @return Signature of entry method
   */
  public static String entryMethodSignature()
  {
    // JVM descriptor: HttpServletRequest and HttpServletResponse parameters, void return.
    return "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
  }

  /**
   * Returns the regular expression pattern used to locate JSP's in a file.
   * 
   * @return JSP file pattern
   */
  private static Pattern getJspFilePattern()
  {
    if (mJspFilePattern == null)
      mJspFilePattern = Pattern.compile(JSP_FILE_PATTERN);
    return mJspFilePattern;
  }

  /**
   * Returns the regular expression pattern used to locate Java files
   * 
   * @return Java file location pattern.
   */
  private static Pattern getJavaFilePattern()
  {
    if (mJavaFilePattern == null)
      mJavaFilePattern = Pattern.compile(JAVA_FILE_PATTERN);
    return mJavaFilePattern;
  }

  /**
   * Decorators used by Nitrox to pre-process server output.
   * 
   */
  private static final ServerOutputDecorator[] mDecorators = new ServerOutputDecorator[] {new JasperErrorDecorator(-1), };

  /**
   * Identifies the classes, by package name, that belong to the server
   * process itself.
   * 
   */
  private static final ClassFilter mServerClassesFilter = new ClassFilter()
  {
    public boolean accept(String className)
    {
      if (className == null)
        return false;
      else
      {
        // Plain prefix tests, so "java.lang.Thread" also accepts names such as
        // java.lang.ThreadGroup.
        return className.startsWith("org.apache.tomcat.") ||
               className.startsWith("org.apache.catalina.") ||
               className.startsWith("org.apache.jasper.") ||
               className.startsWith("javax.servlet.") ||
               className.startsWith("javax.faces.") || 
               className.startsWith("org.apache.myfaces.") ||
               className.startsWith("org.apache.coyote.") ||
               className.startsWith("com.ibm.ws.") ||
               className.startsWith("com.ibm._jsp.") ||
               className.startsWith("com.ibm.wsspi.") || 
               className.startsWith("java.lang.Thread");
      }
    }
  };

  /**
   * Identifies the classes, by package name, that WebSphere generates from
   * JSP files.
   * 
   */
  private static final ClassFilter mJspPackageFilter = new ClassFilter()
  {
    public boolean accept(String className)
    {
      if (className == null)
        return false;
      else
        return className.startsWith("com.ibm._jsp.");
    }
  };
}
