/*
 * Adapts JSP handling by delegating to a Tomcat JSP services object chosen from the TOMCAT_VERSION
 * property. Versions starting with "5" use the Tomcat 5 implementation, and anything else,
 * including an empty value, uses 4.1. The constructor copies the delegate's properties and widens
 * the server class filter to also accept org.jboss. classes. Path, compiler and class-name queries
 * go straight to the delegate, while the line mapper is chosen by the same version test.
 */
package com.m7.wide.appserver.jboss;

import com.m7.wide.appserver.AbstractJspServices;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.tomcat.Tomcat41JspServices;
import com.m7.wide.appserver.tomcat.Tomcat41LineMapper;
import com.m7.wide.appserver.tomcat.Tomcat5JspServices;
import com.m7.wide.appserver.tomcat.Tomcat5LineMapper;

import java.io.File;

/**
 * JBoss 3.2 implementation of JspServices.
 *
 */
public class Jboss32JspServices extends AbstractJspServices {

	/**
	 * Fixed at construction. getLineMapper does not consult it but repeats the version test, so
	 * the two agree only while TOMCAT_VERSION is unchanged.
	 */
	private JspServices mTomcatJspServices;
	
	public Jboss32JspServices(ServerConfiguration serverCfg) {
		// Examples: "5.0.28" selects Tomcat 5, while "4.1.30" or a missing property, which
		// defaults to "", selects 4.1.
		String tomcatVersion = (String)serverCfg.getProperty("TOMCAT_VERSION", "");
		if(tomcatVersion.startsWith("5")) {
			mTomcatJspServices = new Tomcat5JspServices();
		} else { 
			mTomcatJspServices = new Tomcat41JspServices();
		}

		// These copies read from the delegate, so they must come after it is created.
		setProperty("GENERATE_CLASSES_IN_SAME_PACKAGE", mTomcatJspServices.getProperty("GENERATE_CLASSES_IN_SAME_PACKAGE")); 
		setProperty("SERVER_OUTPUT_DECORATOR", mTomcatJspServices.getProperty("SERVER_OUTPUT_DECORATOR"));
		setProperty("SERVER_CLASSES_FILTER", new ClassFilter() {
			// The delegate's filter is read once, when this anonymous filter is built. A null
			// class name is rejected before it is consulted, and a name such as "org.jboss.web.X"
			// is accepted without consulting it.
			ClassFilter mContainerFilter = (ClassFilter)mTomcatJspServices.getProperty("SERVER_CLASSES_FILTER");
			public boolean accept(String className) {
				if(className == null) {
					return false;
				}
				return className.startsWith("org.jboss.") || mContainerFilter.accept(className);
			}
		});
		setProperty("JSP_PACKAGE_FILTER", mTomcatJspServices.getProperty("JSP_PACKAGE_FILTER"));
		setProperty("PAGE_CONTEXT_VARIABLE_NAME", mTomcatJspServices.getProperty("PAGE_CONTEXT_VARIABLE_NAME"));
	}
	
	public LineMapper getLineMapper(ServerConfiguration serverCfg, DebugConfiguration debugCfg) {
		String tomcatVersion = (String)serverCfg.getProperty("TOMCAT_VERSION", "");
		// Same test as the constructor, so the mapper matches the delegate chosen there.
		if(tomcatVersion.startsWith("5")) {
			return new Tomcat5LineMapper(serverCfg, debugCfg);
		} else { 
			return new Tomcat41LineMapper(serverCfg, debugCfg);
		}
	}

	public String toJavaFilePath(String sourcePath, String jspUri) {
		return mTomcatJspServices.toJavaFilePath(sourcePath, jspUri);
	}

	public String toJspFilePath(String contextPath, String jspFilePath) {
		return mTomcatJspServices.toJspFilePath(contextPath, jspFilePath);
	}

	public File getCompilerOutputFile(File srcPath, File jspFile, File surrogateClassesPath) {
		return mTomcatJspServices.getCompilerOutputFile(srcPath, jspFile, surrogateClassesPath);
	}

	public JspCompiler getCompiler(ServerConfiguration cfg) {
		return mTomcatJspServices.getCompiler(cfg);
	}
	
	public String getClassName(String path) {
		return mTomcatJspServices.getClassName(path);
	}
	

	public String getEntryMethodName() {
		return entryMethodName();
	}
	
	public static String entryMethodName() {
		return "_jspService";
	}
	
	public String getEntryMethodSignature() {
		return entryMethodSignature();
	}
	
	public static String entryMethodSignature() {
		// JVM method descriptor for a method taking an HttpServletRequest and an
		// HttpServletResponse and returning void, matching entryMethodName.
		return "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	}

}
