package com.m7.wide.appserver.jetty;

import com.m7.util.FileUtil;
import com.m7.wide.appserver.AbstractJspCompiler;
import com.m7.wide.appserver.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
* The class offers compiler abstraction for specific server's compiler
*/
public class Jetty5JspCompiler 
    extends AbstractJspCompiler {
    //--------------------------------------------------------------------------
    // CONSTRUCTORS
    //

    /**
    * Constructs the compiler from the server configuration properties.
    */
    public Jetty5JspCompiler(ServerConfiguration serverConfig) {
        // The classpath and JETTY_HOME are read once, here. Later changes to the server
        // configuration do not reach this compiler.
        super(serverConfig);
        mClasspath = (String)serverConfig.getProperty("COMPILER_CLASSPATH");
        mJasperHome = (String)serverConfig.getProperty("JETTY_HOME");
        String javaHome = (String)serverConfig.getProperty("JAVA_HOME");
        // When JAVA_HOME is unset or empty, a bare "java" command is used; otherwise the path is
        // <JAVA_HOME>/bin/java.
        if (javaHome == null || javaHome.length() == 0) {
			mJavaExe = "java";
		} else {
			mJavaExe = new File(new File(javaHome, "bin"), "java").getPath();
		}
    }

    //--------------------------------------------------------------------------
    // JUST-IN-TIME COMPILATION
    //

    /**
    * Compiles a file at request time; blocks and waits for result
    *
    * @param root root directory
    * @param jspFile file to compile
    * @param tempDir working directory 
    * @return generated Java file or <code>null</code> if the compiler
    * could not be run
    */
    public File build(File root, File jspFile, File tempDir) {
        // These preconditions are checked only when assertions are enabled.
        assert tempDir.isDirectory();
        assert root.isDirectory();
        assert jspFile.isFile();

        try {
            // This runs Jasper's JspC in a separate JVM. Classes go into package org.apache.jsp
            // and output into tempDir, with root as the URI root.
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
            // The JSP is given relative to root, so it resolves against the -uriroot argument.
            commandList.add(FileUtil.getRelative(root, jspFile));
            String[] command = (String[])commandList.toArray(new String[
                commandList.size()]);

            runCommand(root, jspFile, command);

            // The returned path is computed from the file names alone; its existence is not
            // checked.
            return Jetty5JspServices.compilerOutputFile(root, jspFile, tempDir);
		} catch (InterruptedException e) {
            mLog.debug(e);
		} catch (IOException e) {
            mLog.debug(e);
        }

        return null;
    }

    //--------------------------------------------------------------------------
    // CLASSPATH AND JASPER HOME
    //

    /**
    * Full path for executable java process
    */
    private String mJavaExe;

    /**
    * Full classpath for executing jasper utility
    */
    private String mClasspath;
    
    /**
    * Jasper home path
    */
    private String mJasperHome;
} // end of class
