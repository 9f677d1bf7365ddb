package com.m7.wide.appserver.weblogic;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.appserver.util.CommandLine;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.appserver.util.ReaderThread;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * This is the WebLogic server implementation of the
 * <code>ServerController</code> interface.
 */
public class WebLogic7ServerController implements ServerController {
    
    /**
     * The log object for reporting debug information.
     */
    private static Log mLog = LogMgr.getLog("debugger.core");

    
    /**
     * Starts a WebLogic server.
     * @param sc the server configuration
     * @param debugMode whether the server JVM is started with JPDA debugging
     * @return the process that the server is running in
     * @exception IOException if an I/O error occurs
     */
    public Process start(ServerConfiguration sc, boolean debugMode) 
    throws IOException {
        // An empty user name means no management credentials are put on the command line.
        String user = (String)sc.getProperty(
            WebLogic7ServerConfiguration.USER_NAME, "");
        
        ArrayList commandList = new ArrayList();
        
        // Start the JVM
        commandList.add(new File((String)sc.getProperty(WebLogic7ServerConfiguration.JDK_HOME), "bin/java").getPath());

        // Add the vm parameters        
        String arguments = (String)sc.getProperty("VM_PARAMETERS", "");
        commandList.addAll(Arrays.asList(CommandLine.toArray(arguments)));
        
        // Add the classpath
        commandList.add("-classpath");
        commandList.add((String)sc.getProperty("CLASSPATH"));
        
        // Add BEA Home as a system property
        commandList.add("-Dbea.home=" + sc.getProperty(WebLogic7ServerConfiguration.BEA_HOME));        
        // CONFIG is passed as given. A relative name such as config.xml resolves against the
        // working directory, which is DOMAIN_DIRECTORY.
        commandList.add("-Dweblogic.ConfigFile=" + sc.getProperty("CONFIG", "config.xml"));        
        commandList.add("-Dweblogic.Name=" + sc.getProperty(WebLogic7ServerConfiguration.SERVER_NAME));
        
        if (user.length() > 0) {
            commandList.add("-Dweblogic.management.password=" + sc.getProperty(WebLogic7ServerConfiguration.PASSWORD));
            commandList.add("-Dweblogic.management.username=" + user);
        }
        
        // JVM options must stay before weblogic.Server. Everything after the main class goes to
        // the server, not the JVM.
        if (debugMode) {
            commandList.add("-Xdebug");
            commandList.add("-Xnoagent");
            commandList.add("-Djava.compiler=NONE");
            // server=n makes the JVM connect out to a debugger that must already be listening on
            // JPDA_PORT. suspend=n lets the server run without waiting for it.
            commandList.add("-Xrunjdwp:transport=dt_socket,address=" + sc.getProperty("JPDA_PORT") + ",suspend=n,server=n");
        }
        // Finally add the WebLogic main class, Server
        commandList.add("weblogic.Server");
        
        // Add the server parameters        
        arguments = (String)sc.getProperty("SERVER_PARAMETERS", "");
        commandList.addAll(Arrays.asList(CommandLine.toArray(arguments)));

        String[] command = (String[])commandList.toArray(new String[commandList.size()]);

        // Save the command line in the server configuration object
        StringBuffer sb = new StringBuffer();
        // Arguments are joined by single spaces with a trailing one and no quoting, so a path
        // containing spaces cannot be split back from this string.
        int n = command.length;
        for (int i = 0; i < n; i++) {
            sb.append(command[i]).append(" ");
        }
        sc.setProperty("COMMAND_LINE", sb.toString());
        
        // If neither condition holds, no process is launched and null is returned, so callers must
        // accept null.
        if (ConfigUtil.isAvailable(sc.getServer()) || !ConfigUtil.isSimple(sc)) {
            try {
                // The domain directory becomes the working directory; if it does not exist, exec
                // throws IOException.
                return Runtime.getRuntime().exec(command, null, 
                    new File((String)sc.getProperty(WebLogic7ServerConfiguration.DOMAIN_DIRECTORY)));
            }
            catch (IOException e) {
        	mLog.debug("Start WebLogic 7.0 server", e);
                // Logged and rethrown so the caller still sees the failure.
                throw e;
            }
        }        
        return null;
    }
    /**
     * Stops a WebLogic server.
     * @param sc the server configuration
     */
    public void stop(ServerConfiguration sc) {
        // Runs weblogic.Admin FORCESHUTDOWN against LISTEN_ADDRESS:LISTEN_PORT, e.g.
        // localhost:7001, with the same JVM and classpath as the server. The method returns once
        // the tool is launched, not when the server is down.
        String[] stopCommand = { 
          new File((String)sc.getProperty(WebLogic7ServerConfiguration.JDK_HOME), "bin/java").getPath(),
          "-classpath", (String)sc.getProperty("CLASSPATH"),
            "weblogic.Admin",
            "-url", (String)sc.getProperty("LISTEN_ADDRESS") + ":" +
            (String)sc.getProperty("LISTEN_PORT"),
            "FORCESHUTDOWN", 
            "-username", (String)sc.getProperty(WebLogic7ServerConfiguration.USER_NAME),
            "-password", (String)sc.getProperty(WebLogic7ServerConfiguration.PASSWORD) 
        };
        // log the command, with the password masked
        if (mLog.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer(); 
            int n = stopCommand.length;
            for (int i = 0; i < n; i++) {
                // Replaces the argument after -password with ****. The i > 0 test keeps i - 1 in
                // range.
                if (i > 0 && "-password".equals(stopCommand[i - 1])) {
                    sb.append("****").append(" ");
                }
                else {
                    sb.append(stopCommand[i]).append(" ");
                }
            }
            mLog.debug(sb.toString());
        }
        try {
            Process p = Runtime.getRuntime().exec(stopCommand, null, 
                new File((String)sc.getProperty(WebLogic7ServerConfiguration.DOMAIN_DIRECTORY)));
            // Both output streams are drained on their own threads so the tool cannot block on a
            // full pipe.
            new ReaderThread(p.getInputStream(), p).start();
            new ReaderThread(p.getErrorStream()).start();
            
        }
        catch (IOException e) {
            // A launch failure is only logged; stop returns normally either way.
            mLog.debug("Stop WebLogic 7.0 server", e);
        }
    }    
    /**
     * Returns whether a WebLogic server is started or not.
     * @param sc the server configuration
     * @return true if the server is started, false otherwise
     */
    public boolean isStarted(ServerConfiguration sc) {
        String[] isStartedCommand = {
            new File((String)sc.getProperty(WebLogic7ServerConfiguration.JDK_HOME), "bin/java").getPath(),
            "-classpath", (String)sc.getProperty("CLASSPATH"),
            "weblogic.Admin",
            "-url", (String)sc.getProperty("LISTEN_ADDRESS") + ":" +
            (String)sc.getProperty("LISTEN_PORT"),
            "GETSTATE",
            "-username", (String)sc.getProperty(WebLogic7ServerConfiguration.USER_NAME),
            "-password", (String)sc.getProperty(WebLogic7ServerConfiguration.PASSWORD)
        };
        // log the command, with the password masked
        if (mLog.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer(); 
            int n = isStartedCommand.length;
            for (int i = 0; i < n; i++) {
                if (i > 0 && "-password".equals(isStartedCommand[i - 1])) {
                    sb.append("****").append(" ");
                }
                else {
                    sb.append(isStartedCommand[i]).append(" ");
                }
            }
            mLog.debug(sb.toString());
        }
        String result = "";
        try {
            Process p = Runtime.getRuntime().exec(isStartedCommand, null,
                new File((String)sc.getProperty(WebLogic7ServerConfiguration.DOMAIN_DIRECTORY)));
            ReaderThread out = new ReaderThread(p.getInputStream(), p, true);
            out.start();
            (new ReaderThread(p.getErrorStream())).start();
            // Get the result
            result = out.getResult();
        }
        catch (IOException e) {
	    LogMgr.getUnhandledExceptionLogger().debug(e);
        }
        // Counts as started only when the GETSTATE output contains ": RUNNING". Any other output,
        // no output or a launch failure gives false.
        return result.indexOf(": RUNNING") != -1;
    }
}
// end of WebLogic7ServerController.java
