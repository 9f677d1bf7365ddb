/*
 * Turns a single JSP into Java source by running WebLogic's weblogic.jspc in a separate JVM. The
 * java launcher, the classpath and the optional line-number flag are all read from the server
 * configuration at construction. build assembles the command, hands it to the inherited
 * runCommand, and asks JspServices where the generated file landed.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.wide.appserver.AbstractJspCompiler;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WebLogicJspCompiler extends AbstractJspCompiler {

    
    protected String mLineNumbersOption;
    protected String mClasspath;
    protected String mJava;
    protected JspServices mServices;


    public WebLogicJspCompiler(JspServices services,
                               ServerConfiguration serverConfig) {
        super(serverConfig);
        
        this.mServices = services;
        // SERVER_HOME is only checked for presence.
        String serverHome = (String) serverConfig.getProperty("SERVER_HOME");
        assert serverHome != null;
        mClasspath = (String) serverConfig.getProperty("CLASSPATH");
        mLineNumbersOption = (String) serverConfig.getProperty("LINE_NUMBERS");
        // The launcher is the java binary under the bin folder of the JDK_HOME property.
        mJava = new File(new File((String) mServerConfig.getProperty("JDK_HOME"), "bin"), "java").getPath();
    }

    public File build(File root, File jspFile, File tempDir) {
        assert tempDir.isDirectory();
        assert root.isDirectory();
        assert jspFile.isFile();
        
        try {
            ArrayList commandList = new ArrayList();
            commandList.add(mJava);
            
            commandList.add("-classpath");
            commandList.add(mClasspath);

            commandList.add("weblogic.jspc");

            commandList.add("-d");
            commandList.add(tempDir.getPath());
            commandList.add("-keepgenerated");
            // The LINE_NUMBERS property is passed verbatim as one extra argument and is left out
            // when unset.
            if (mLineNumbersOption != null)
                commandList.add(mLineNumbersOption);
            // -keepgenerated and -skipJavac ask jspc for the generated Java source without
            // compiling it, and that source is what the services locate in tempDir.
            commandList.add("-skipJavac");
            commandList.add(jspFile.getPath());
            String[] command = (String[]) 
                    (String[]) commandList.toArray(new String[commandList.size()]);
            
            runCommand(root, jspFile, command);
            return mServices.getCompilerOutputFile(root, jspFile, tempDir);
                
        } catch (InterruptedException e1) {
             e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
