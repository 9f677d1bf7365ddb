/*
 * Compiles one JSP by running Jasper's JspC in a separate JVM, then returns the generated output
 * file. The constructor reads the compiler classpath, Jasper home and Java location from the
 * server configuration once. Build combines those fields with its root, JSP and temp directory
 * into a command line, runs it through the inherited runCommand, and asks Tomcat5JspServices where
 * the result lies. An interrupted or failed launch is logged at debug level and yields null.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.util.FileUtil;
import com.m7.wide.appserver.AbstractJspCompiler;
import com.m7.wide.appserver.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds JSP files for Tomcat 5-specific applications. 
 * 
 */
public class Tomcat5JspCompiler extends AbstractJspCompiler
{
    private String mClasspath;
    private String mEndorsedDirs;
    private String mJasperHome;
    private String mJavaExe;
    
    public Tomcat5JspCompiler(ServerConfiguration serverConfig)
    {
        super(serverConfig);
        mClasspath = (String) serverConfig.getProperty("COMPILER_CLASSPATH");
        mEndorsedDirs = (String) serverConfig.getProperty("JAVA_ENDORSED_DIRS");
        mJasperHome = (String) serverConfig.getProperty("JASPER_HOME");
        
        // A null or empty JAVA_HOME falls back to a bare "java" command; otherwise, for example,
        // "/opt/jdk" becomes "/opt/jdk/bin/java".
        String javaHome = (String) serverConfig.getProperty("JAVA_HOME");
        if ((javaHome == null) || (javaHome.length() == 0)) 
        {
            mJavaExe = "java"; //$NON-NLS-1$
        }
        else 
        {
            mJavaExe = new File(new File(javaHome, "bin"), "java").getPath(); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * @see com.m7.wide.appserver.AbstractJspCompiler#build(
     *          java.io.File, java.io.File, java.io.File)
     */
    public File build(File root, File jspFile, File tempDir)
    {
        // These checks run only when the JVM enables assertions.
        assert tempDir.isDirectory();
        assert root.isDirectory();
        assert jspFile.isFile();

        try
        {
            // Execute the JspC program in an external JVM
            //
            ArrayList commandList = new ArrayList();
            commandList.add(mJavaExe);
            commandList.add("-classpath");
            commandList.add(mClasspath);
            commandList.add("-Djasper.home=" + mJasperHome);
            commandList.add("org.apache.jasper.JspC");
            commandList.add("-p");
            commandList.add("org.apache.jsp");
            commandList.add("-d");
            commandList.add(tempDir.getPath());
            commandList.add("-mapped");
            commandList.add("-uriroot");
            commandList.add(root.getPath());
            // The JSP path is given relative to root, which is also the -uriroot, so JspC resolves
            // it inside the web application.
            commandList.add(FileUtil.getRelative(root, jspFile));

            String[] command = 
                (String[]) commandList.toArray(new String[commandList.size()]);
            
            runCommand(root, jspFile, command);
        
            // The same root, JSP and temp directory that shaped the command are used to locate the
            // compiled output.
            return Tomcat5JspServices.compilerOutputFile(root, jspFile, tempDir);
        }
        catch (InterruptedException e) 
        {
            mLog.debug(e);
        }
        catch (IOException e) 
        {
            mLog.debug(e);
        }
        // Null tells the caller that compilation could not be run.
        return null;
    }
}
