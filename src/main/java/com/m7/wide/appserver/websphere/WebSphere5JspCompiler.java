/*
 * Translates one JSP into servlet source by running Jasper's JspC in a separate Java process. The
 * constructor takes the compiler classpath and the java executable from the server configuration.
 * build0 works out the class name and output folder, launches the process with the web root as
 * working directory, drains its output on reader threads, waits for it to exit, and asks
 * WebSphere5JspServices where the generated file lies.
 */
package com.m7.wide.appserver.websphere;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.JspCompiler;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.util.ReaderThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.logging.Log;

public class WebSphere5JspCompiler implements JspCompiler
{
    private static Log mLog = LogMgr.getLog("debugger.core");
    private final ServerConfiguration mServerConfig;
    private String mClasspath;
    private String mJavaExe;

    public WebSphere5JspCompiler(ServerConfiguration serverConfig)
    {
        mServerConfig = serverConfig;
        // Passed unchanged as the -classpath argument of the child process.
        mClasspath = (String) serverConfig.getProperty("COMPILER_CLASSPATH");

        String javaHome = (String) serverConfig.getProperty("JAVA_HOME");

        // Without JAVA_HOME, the executable is the bare "java", found on the PATH; otherwise it is
        // <JAVA_HOME>/bin/java.
        if (javaHome == null || javaHome.length() == 0)
        {
            mJavaExe = "java";
        }
        else
        {
            mJavaExe = new File(new File(javaHome, "bin"), "java").getPath();
        }
    }

    public File build(File root, File jspFile, File tempDir)
    {
        return null;
    }

    public File build0(File root, File jspFile, File tempDir)
    {
        assert (tempDir.isDirectory());
        assert (root.isDirectory());
        assert (jspFile.isFile());

        try
        {
            String relative = FileUtil.getRelative(root, jspFile);
            String javaFileName = WebSphere5JspServices.javaFilePath(relative);
            String className = WebSphere5JspServices.className(javaFileName);
            // Only the last segment is passed with -c: a name such as a.b.c becomes c.
            int index = className.lastIndexOf('.');

            if (index != -1)
            {
                className = className.substring(index + 1);
            }

            // The output folder mirrors the JSP's folder under tempDir. For example, sub/page.jsp
            // gives tempDir/sub, and a top-level page.jsp gives tempDir itself.
            String parent = new File(relative).getParent();

            if (parent == null)
            {
                parent = tempDir.getPath();
            }
            else
            {
                parent = new File(tempDir, parent).getPath();
            }

            new File(parent).mkdirs();

            ArrayList commandList = new ArrayList();

            commandList.add(mJavaExe);
            commandList.add("-classpath");
            commandList.add(mClasspath);
            commandList.add("org.apache.jasper.JspC");
            commandList.add("-p");
            commandList.add("org.apache.jsp");
            commandList.add("-c");
            commandList.add(className);
            commandList.add("-dd");
            commandList.add(parent);
            commandList.add("-uriroot");
            commandList.add(root.getPath());
            commandList.add(jspFile.getPath());

            String[] command =  (String[]) commandList.toArray(new String[commandList.size()]);
            if (mLog.isDebugEnabled())
            {
                StringBuffer commandLine = new StringBuffer();

                for (int i = 0, n = command.length; i < n; ++i)
                {
                    commandLine.append(command[i]).append(" ");
                }

                mLog.debug("COMPILE: " + commandLine.toString());
            }

            // Run with the web root as working directory, so relative paths in the tool resolve
            // against it.
            Process p = Runtime.getRuntime().exec(command, null, root);
            // Stdout and stderr are each drained on their own thread so the child cannot block on
            // a full pipe while waitFor waits.
            ReaderThread out = new ReaderThread(p.getInputStream(), p, mLog.isDebugEnabled());

            out.start();

            ReaderThread err = new ReaderThread(p.getErrorStream(), null, mLog.isDebugEnabled());
            err.start();
            // The exit code is not examined; the output path is computed whatever the result.
            p.waitFor();

            if (mLog.isDebugEnabled())
            {
                String result = out.getResult();

                if (result.length() > 0)
                {
                    mLog.debug(result);
                }

                result = err.getResult();

                if (result.length() > 0)
                {
                    mLog.debug(result);
                }
            }

            return WebSphere5JspServices.compilerOutputFile(root, jspFile, tempDir);
        }
        catch (InterruptedException ie)
        {
            // Interruption or a failed launch is logged at debug level, and build0 then returns
            // null.
            mLog.debug(ie);
        }
        catch (IOException ioe)
        {
            mLog.debug(ioe);
        }

        return null;
    }
}
