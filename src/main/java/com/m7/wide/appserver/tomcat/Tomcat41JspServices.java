/*
 * Translates between a JSP and the Java class that Tomcat 4.1's Jasper generates for it. foo.jsp
 * maps to foo_jsp.java in package org.apache.jsp, with _jspService as the entry method. The
 * constructor registers the Jasper error decorator, a filter for server classes and a filter for
 * the JSP package as properties. Each instance method delegates to a static twin, so
 * Tomcat41JspCompiler can compute output paths without an instance.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.AbstractJspServices;
import com.m7.wide.appserver.ClassFilter;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.LineMapper;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerOutputDecorator;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Tomcat41JspServices extends AbstractJspServices
{
	public Tomcat41JspServices()
	{
		setProperty( "GENERATE_CLASSES_IN_SAME_PACKAGE", Boolean.TRUE ); 
		setProperty( "SERVER_OUTPUT_DECORATOR", mDecorators );
		setProperty( "SERVER_CLASSES_FILTER", mServerClassesFilter );
		setProperty( "JSP_PACKAGE_FILTER", mJspPackageFilter );
	}
	
	public LineMapper getLineMapper( ServerConfiguration serverConfig, DebugConfiguration debugConfig )
	{
		return new Tomcat41LineMapper( serverConfig, debugConfig );
	}
	
	public String toJavaFilePath( String wwwPath, String jspPath )
	{
		return javaFilePath( wwwPath );
	}

	/**
	 * Only names ending in .jsp are mapped; any other input returns null. The stem is passed
	 * through makeJavaIdentifier41, then _jsp.java is appended and the parent directory kept, so
	 * "a/index.jsp" becomes "a/" plus the converted stem plus "_jsp.java".
	 */
	public static String javaFilePath( String jspPath )
	{
		File jspFile = new File( jspPath );
		String path = jspFile.getParent();
		String name = jspFile.getName();
		if ( name.endsWith( JSP_EXTENSION ) )
		{
			//remove extension
			name = name.substring( 0, name.length() - JSP_EXTENSION.length() );
			//replace invalid characters
			name = TomcatClassNameUtil.makeJavaIdentifier41( name );
			//add extensions
			name = name + "_jsp" + JAVA_EXTENSION;
			
			if ( path != null && path.length() > 0 )
				return new File( path, name ).getPath();
			else
				return name;
		}
		
		return null;
	}
	
	public String toJspFilePath( String filePath, String jspPath )
	{
		return jspFilePath( filePath );
	}

	/**
	 * Only names matching JAVA_FILE_PATTERN are mapped, so "index_jsp.java" becomes "index.jsp";
	 * any other name returns null. Characters changed by makeJavaIdentifier41 are not restored.
	 */
	public static String jspFilePath( String javaPath )
	{
		File javaFile = new File( javaPath );
		String path = javaFile.getParent();
		String name = javaFile.getName();
		Matcher matcher = getJavaFilePattern().matcher( name );
		if ( matcher.matches() )
		{
			String fileName = matcher.group( 1 ) + JSP_EXTENSION;
			if ( path != null && path.length() > 0 )
				return new File( path, fileName ).getPath();
			else
				return fileName;
		}
		
		return null;
	}
	
	public File getCompilerOutputFile( File root, File jspFile, File tempDir )
	{
		return compilerOutputFile( root, jspFile, tempDir );
	}

	/**
	 * Walks up from the JSP to root and rebuilds the relative directory under tempDir. For
	 * example, root /w, JSP /w/n1/n2/3.jsp and tempDir /t give /t/n1/n2/3_jsp.java. If root is not
	 * an ancestor, the walk goes to the top, and every directory name along the way ends up under
	 * tempDir.
	 */
	public static File compilerOutputFile( File root, File jspFile, File tempDir )
	{
		/*
		 * 3.jsp
		 */
		File relative = new File( jspFile.getName() );
		
		/*
		 * n1/n2/3.jsp, relative to root
		 */
		for ( File parent = jspFile.getParentFile(); parent != null && !parent.equals( root ); parent = parent.getParentFile() )
		{
			relative = new File( parent.getName(), relative.getPath() );
		}
				
		/*
		 * n1/n2
		 */
		File path = relative.getParentFile();
		/*
		 * /temp/jsp/n1/n2
		 */
		if ( path != null && path.getPath().length() > 0 )
			path = new File( tempDir, path.getPath() );
		else
			path = tempDir;
		// Only the bare file name is mapped here, because the directory part was already resolved
		// against tempDir.
		String javaFilePath = javaFilePath( jspFile.getName() );
		
		if ( javaFilePath == null ) //not a jsp file
			return null;
		
		/*
		 * /temp/jsp/n1/n2/3_jsp.java
		 */
		return new File( path, javaFilePath );
	}

	public JspCompiler getCompiler( ServerConfiguration serverConfig )
	{
		return new Tomcat41JspCompiler( serverConfig );
	}

	/**
	 * The compiled pattern is created on first use and reused afterwards.
	 */
	private static Pattern getJspFilePattern()
	{
		if ( mJspFilePattern == null )
			mJspFilePattern = Pattern.compile( JSP_FILE_PATTERN );
		return mJspFilePattern;
	}

	private static Pattern getJavaFilePattern()
	{
		if ( mJavaFilePattern == null )
			mJavaFilePattern = Pattern.compile( JAVA_FILE_PATTERN );
		return mJavaFilePattern;
	}

	public String getClassName( String javaFile )
	{
		return className( javaFile );
	}

	/**
	 * The directory part is dropped and the package prefix added, so "a/index_jsp.java" becomes
	 * "org.apache.jsp.index_jsp". A name without .java returns an empty string.
	 */
	public static String className( String javaFile )
	{
		File file = new File( javaFile );
		String name = file.getName();
		if ( name.endsWith( JAVA_EXTENSION ) )
			return "org.apache.jsp." + name.substring( 0, name.length() - JAVA_EXTENSION.length() );
		assert name.endsWith( JAVA_EXTENSION );
		return "";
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
		// JVM method descriptor: takes an HttpServletRequest and an HttpServletResponse and
		// returns void.
		return "(Ljavax/servlet/http/HttpServletRequest;Ljavax/servlet/http/HttpServletResponse;)V";
	}

	/**
	 * Captures the stem before _jsp.java; only letters, digits, $ and _ are allowed in it.
	 */
	private final static String JAVA_FILE_PATTERN = "([a-zA-Z0-9$_]+)_jsp\\.java";
	private final static String JSP_FILE_PATTERN = "([a-zA-Z0-9$_]+)\\.jsp";
	private final static String JAVA_EXTENSION = ".java"; 
	private final static String JSP_EXTENSION = ".jsp"; 

	private static Pattern mJspFilePattern;
	private static Pattern mJavaFilePattern;
	
	private static final ServerOutputDecorator[] mDecorators = new ServerOutputDecorator[]
	{
		new JasperErrorDecorator( -1 )
	};
	
	/**
	 * Matches classes by package prefix from Tomcat, Catalina, Jasper, Coyote and the servlet API,
	 * plus names starting with java.lang.Thread; null is rejected.
	 */
	private static final ClassFilter mServerClassesFilter = new ClassFilter()
	{
		public boolean accept( String className )
		{
			if ( className == null )
				return false;
			return className.startsWith( "org.apache.tomcat." )
			|| className.startsWith( "org.apache.catalina." )
			|| className.startsWith( "org.apache.jasper." )
			|| className.startsWith( "javax.servlet." ) 
			|| className.startsWith( "org.apache.coyote." )
			|| className.startsWith( "java.lang.Thread" );
		}
	};

	/**
	 * Matches classes in the package that JspC generates into; null is rejected.
	 */
	private static final ClassFilter mJspPackageFilter = new ClassFilter()
	{
		public boolean accept( String className )
		{
			if ( className == null )
				return false;
			return className.startsWith( "org.apache.jsp." );
		}
	};}
