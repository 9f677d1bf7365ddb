/*
 * Compiles one JSP by launching Jasper's JspC in a separate JVM, then returns the path where
 * Tomcat41JspServices expects the generated Java file. The classpath, endorsed dirs, Jasper home
 * and java executable are fixed when the compiler is constructed.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.AbstractJspCompiler;
import com.m7.wide.appserver.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Tomcat41JspCompiler extends AbstractJspCompiler
{
	public Tomcat41JspCompiler( ServerConfiguration serverConfig )
	{
		super( serverConfig );
		mClasspath = (String)serverConfig.getProperty( "COMPILER_CLASSPATH" );
		mEndorsedDirs = (String)serverConfig.getProperty( "JAVA_ENDORSED_DIRS" );
		mJasperHome = (String)serverConfig.getProperty( "JASPER_HOME" );
		
		// Without JAVA_HOME, the bare command "java" is used and resolved through the system path;
		// otherwise JAVA_HOME/bin/java is used.
		String javaHome = (String)serverConfig.getProperty( "JAVA_HOME" );
		if ( javaHome == null || javaHome.length() == 0 )
			mJavaExe = "java";
		else
			mJavaExe = new File( new File( javaHome, "bin" ), "java" ).getPath();
	}
	
	public File build( File root, File jspFile, File tempDir )
	{
		assert tempDir.isDirectory(); //should be dir
		assert root.isDirectory(); //should be dir
		assert jspFile.isFile(); //should be a file
		
		try
		{
			ArrayList commandList = new ArrayList();
			commandList.add( mJavaExe );
			commandList.add( "-classpath" );
			commandList.add( mClasspath );
			commandList.add( "-Djava.endorsed.dirs=" + mEndorsedDirs );
			commandList.add( "-Djasper.home=" + mJasperHome );
			commandList.add( "org.apache.jasper.JspC" );
			commandList.add( "-p" );//package
			// The org.apache.jsp package matches the prefix that className and the JSP package
			// filter in Tomcat41JspServices expect.
			commandList.add( "org.apache.jsp" );
			commandList.add( "-d" );//output dir
			commandList.add( tempDir.getPath() );
			commandList.add( "-uriroot" );
			commandList.add( root.getPath() );
			commandList.add( jspFile.getPath() );
			
			String[] command = (String[])commandList.toArray( new String[ commandList.size() ] );
			
			runCommand( root, jspFile, command );

			// The returned path is computed, not checked, so it may not exist if JspC produced
			// nothing.
			return Tomcat41JspServices.compilerOutputFile( root, jspFile, tempDir );
		}
		catch ( InterruptedException e1 )
		{
			mLog.debug( e1 );
		}
		catch ( IOException e )
		{
			mLog.debug( e );
		}
		// InterruptedException and IOException are logged at debug level and turn into a null
		// result instead of propagating.
		return null;
	}

	private String mClasspath;
	private String mEndorsedDirs;
	private String mJasperHome;
	private String mJavaExe;
}
