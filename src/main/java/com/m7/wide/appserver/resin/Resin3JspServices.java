/*
 * Translates between page paths and the Java sources generated for them under a _jsp directory,
 * and supplies the class names, class filters and page entry point the debugger uses. javaFilePath
 * maps a page to its generated .java path. jspFilePath reverses that by dropping the leading
 * underscore of each directory and the __jsp suffix of the file. compilerOutputFile and className
 * build on javaFilePath's layout, and several instance methods delegate to static counterparts so
 * callers can use either. The constructor registers the static output decorator and both class
 * filters as properties.
 */
package com.m7.wide.appserver.resin;

import com.m7.util.StringUtil;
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

public class Resin3JspServices extends AbstractJspServices {
	
	private static Pattern mJspFilePattern;
	
	private static Pattern mJavaFilePattern;
	
	/**
	 * Matches a generated name such as "_index__jsp.java". Group 1 is greedy over letters, digits,
	 * $ and _, so "_my_page__jsp.java" yields "my_page".
	 */
	private static final String JAVA_FILE_PATTERN = "_([a-zA-Z0-9$_]+)__jsp\\.java";

	private static final String JAVA_EXTENSION = ".java";

	private static final String JSP_EXTENSION = ".jsp";
	
	
	/**
	 * The static array and filters below are initialized when the class loads, before any
	 * constructor runs, so they are non-null when registered here.
	 */
	public Resin3JspServices() {
	    setProperty("SERVER_OUTPUT_DECORATOR", mDecorators);
	    setProperty("SERVER_CLASSES_FILTER", mServerClassesFilter);
	    setProperty("JSP_PACKAGE_FILTER", mJspPackageFilter);

	}
	  
	  public LineMapper getLineMapper(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
	    return new UniversalLineMapper(serverConfig, debugConfig);
	  }

	  public JspCompiler getCompiler(ServerConfiguration serverConfig) {
	    return null;
	  }

	  public String toJavaFilePath(String jspFilePath, String javaFilePath) {
	    return javaFilePath(jspFilePath);
	  }

	  public static String javaFilePath(String jspPath) {
	  	// Paths with a leading separator get an absolute "/_jsp" root, others a relative "_jsp".
	  	// Dots in the mangled name become directory separators before ".java" is appended.
	  	boolean isRoot = new File(jspPath).getPath().startsWith(File.separator);  
	  	return new File(isRoot ? "/_jsp" : "_jsp", ResinClassNameUtil.mangleName(jspPath).replaceAll("\\.", "/") + ".java").getPath();
	  }

	  public String toJspFilePath(String javaFilePath, String jspFilePath) {
	    // A page path the caller already knows wins over deriving one.
	    if (jspFilePath != null)
	      return jspFilePath;
	    return jspFilePath(javaFilePath);
	  }

	  public String jspFilePath(String javaPath) {
	  	if (javaPath == null) {
	  		return null;
	  	}
	  	
	  	// strip the leading _jsp directory segment
	  	final int index = javaPath.indexOf("_jsp");
	  	// Index 0 means "_jsp/..." and index 1 means "/_jsp/..."; the extra 1 skips the separator
	  	// after "_jsp". For example, "/_jsp/_a/_x__jsp.java" becomes "_a/_x__jsp.java".
	  	if (index == 0 || index == 1) {
	  		javaPath = javaPath.substring("_jsp".length() + 1 + index);	
	  	}
	  	
	  	File root = new File(File.separator);
        File file = new File(javaPath);
        File parent = file.getParentFile();
        File result = null;
        // Walks directories upward, dropping each leading underscore and prepending the name, so
        // "_a/_b/_x__jsp.java" gives "a/b". A directory without an underscore means the path is
        // not generated output, and null is returned.
        while (parent != null && !parent.equals(root)) {
            if(!parent.getName().startsWith("_")) {
            	return null;
            }
       		if (result == null) {
       		  result = new File(parent.getName().substring(1));	
       		}
       		else {
       		  result = new File(parent.getName().substring(1), result.getPath());
       		}
            parent = parent.getParentFile();
        }
	  	
	  	// Reached only for an absolute path, whose walk stops at the filesystem root; that root is
	  	// kept as the prefix.
	  	if (root.equals(parent) && result != null) {
            result = new File(root, result.getPath());
        }
	  	
	  	// For a bare file name, parent is null, so result stays null.
	  	if (result == null) {
	  		result = parent;
	  	}

        Matcher matcher = getJavaFilePattern().matcher(new File(javaPath).getName());
          
        if(matcher.matches()){
            final String fileName = matcher.group(1) + JSP_EXTENSION;
            
            if (result == null) {
                // Trace: "_jsp/_a/_b/_index__jsp.java" ends as "a/b/index.jsp", and
                // "/_jsp/_a/_b/_index__jsp.java" as "/a/b/index.jsp". A file directly under _jsp
                // gives just "index.jsp".
                return index == 1 ? File.separator + fileName : fileName;
            }
            return new File((index == 1 ? File.separator : "") + result, fileName).getPath();
        }

        return null;
    }

    public File getCompilerOutputFile(File root, File jspFile, File tempDir) {
    return compilerOutputFile(root, jspFile, tempDir);
  }

  public static File compilerOutputFile(File root, File jspFile, File tempDir) {
  	File relative = new File(jspFile.getName());
  	
  	File parent = jspFile.getParentFile();
  	// Builds the page path relative to root by prepending parent names. Root /web and page
  	// /web/a/b.jsp give "a/b.jsp", which is relative and so lands under tempDir/_jsp. If root is
  	// not an ancestor, the walk runs to the top of the path.
  	while (parent != null && !parent.equals(root)) {
  		relative = new File(parent.getName(), relative.getPath());
  		parent = parent.getParentFile();
  	}
  	
	final String javaFilePath = javaFilePath(relative.getPath());
    if (javaFilePath == null) {
    	return null;
    }
    return new File(tempDir, javaFilePath);
  }
  
  private static Pattern getJavaFilePattern() {
      // Compiled on first use and cached in the static field.
      if(mJavaFilePattern == null) {
          mJavaFilePattern = Pattern.compile(JAVA_FILE_PATTERN);
      }
      return mJavaFilePattern;
  }

  

  public String getClassName(String javaFile) {
  	return className(javaFile);
  }

  public static String className(String javaFile) {
    File file = new File(javaFile);
	String name = file.getName();
    if (name.endsWith(JAVA_EXTENSION)) {
    	String className = name.substring(0, name.length() - JAVA_EXTENSION.length()); 
    	// Example: "_jsp/_a/_x__jsp.java" gives class "_x__jsp" and package "_jsp/_a", returning
    	// "_jsp._a._x__jsp"; both separator styles become dots.
    	String packageName = new File(javaFile.substring(0, javaFile.length() - name.length())).getPath();
    	// slash at the beginning - remove it
    	if (packageName.startsWith(File.separator)) {
    		packageName = packageName.substring(File.separator.length());
    	}
        packageName = StringUtil.strReplaceAll(packageName, "\\", ".");
        packageName = StringUtil.strReplaceAll(packageName, "/", "."); 
        return packageName + "." + className;
    }
    // Names not ending in ".java" reach here; the assert throws when assertions are enabled,
    // otherwise "" is returned.
    assert name.endsWith(JAVA_EXTENSION);
    return "";
  }
  
  public static String entryMethodName() {
        return "_jspService";
  }

  public static String entryMethodSignature() {
        // JVM method descriptor for a void method taking an HttpServletRequest and an
        // HttpServletResponse, matching _jspService.
        return "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
  }
  
  private static final ServerOutputDecorator mDecorators[] = new ServerOutputDecorator[] {
      new JspParserErrorDecorator()
  };

  /**
   * Prefix tests only, so "java.lang.Thread" also matches ThreadLocal and ThreadGroup; a null name
   * never matches.
   */
  private static final ClassFilter mServerClassesFilter = new ClassFilter() {
	      public boolean accept(String className) {
	        if (className == null) return false;
	        return className.startsWith("com.caucho.") ||
	               className.startsWith("sun.reflect.") ||
	               className.startsWith("java.lang.reflect.") ||
	               className.startsWith("javax.servlet.") ||
                   className.startsWith("javax.faces.") ||
                   className.startsWith("org.apache.myfaces.") ||
	               className.startsWith("org.apache.commons.el.") ||
	               className.startsWith("java.lang.Thread");
	      }
  };
  
  /**
   * Generated page classes are in package "_jsp", as className produces from javaFilePath output.
   */
  private static final ClassFilter mJspPackageFilter = new ClassFilter() {
      public boolean accept(String className) {
        if (className == null) return false;
        return className.startsWith("_jsp.");
      }
};
}
