/*
 * Base for JSP compilers that run an external command in a working folder. runCommand echoes the
 * command and reads stdout and stderr on reader threads while it waits for the process. The
 * combined output is stored as the server configuration's LAST_COMPILER_ERROR.
 */
package com.m7.wide.appserver;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.util.ReaderThread;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;

public abstract class AbstractJspCompiler implements JspCompiler {

    protected static final Log mLog = LogMgr.getLog("debugger.core"); //$NON-NLS-1$

    protected final ServerConfiguration mServerConfig;

    public AbstractJspCompiler(ServerConfiguration serverConfig) {
        mServerConfig = serverConfig;
    }

    /**
     * The array goes to exec as is, so arguments aren't shell-split; the joined line is only
     * printed and logged, and the null environment makes the child inherit this process's.
     */
    protected void runCommand(File root, File jspFile, String[] command)
        throws IOException, InterruptedException {
        StringBuffer commandLine = new StringBuffer();
        int n = command.length;

        for (int i = 0; i < n; i++) {
            commandLine.append(command[i]).append(" "); //$NON-NLS-1$
        }

        System.out.println(commandLine.toString());
        mLog.debug("COMPILE: " + commandLine.toString());

        Process p = Runtime.getRuntime().exec(command, null, root);
        // Both streams are read on their own threads while waitFor blocks.
        ReaderThread out = new ReaderThread(p.getInputStream(), p, true);
        out.start();

        ReaderThread err = new ReaderThread(p.getErrorStream(), null, true);
        err.start();

        p.waitFor();

        String lastError = null;

        // Storing null removes the property, so an error from an earlier compile doesn't survive
        // this one.
        mServerConfig.setProperty("LAST_COMPILER_ERROR", //$NON-NLS-1$
                                  lastError);

        String result = out.getResult();

        // The exit code is not checked; any non-blank output counts as error text, and stdout "A"
        // with stderr "B" gives "A\nB".
        if ((result != null) && (result.trim().length() > 0)) {
            mLog.debug(jspFile.getPath());
            mLog.debug(result);
            lastError = result;
        }

        result = err.getResult();

        if ((result != null) && (result.trim().length() > 0)) {
            mLog.debug(jspFile.getPath());
            mLog.debug(err.getResult());
            lastError = (lastError != null)
                        ? (lastError + "\n" + result) : result;
        }

        mServerConfig.setProperty("LAST_COMPILER_ERROR", //$NON-NLS-1$
                                  lastError);
    }
}
