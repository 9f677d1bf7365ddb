/*
 * Starts, stops and polls a WebLogic 8.1 server by running separate JVM processes built from a
 * ServerConfiguration's properties. start launches weblogic.Server from the domain directory and
 * records the full command in COMMAND_LINE. stop and isStarted both go through adminCommand, which
 * runs weblogic.Admin against LISTEN_ADDRESS:LISTEN_PORT from the same directory. Both command
 * builders take java from JDK_HOME/bin and the classpath from CLASSPATH.
 */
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

public class WebLogic81ServerController implements ServerController {
    
    private static Log mLog = LogMgr.getLog("debugger.core");

    public Process start(ServerConfiguration serverConfig, boolean debugMode) throws IOException {
        // An empty or absent USER_NAME means no credentials are passed.
        String user = (String) serverConfig.getProperty(WebLogic81ServerConfiguration.USER_NAME, "");
        ArrayList commandList = new ArrayList();
        // Order matters: JVM options come before weblogic.Server, and server arguments come after
        // the class name.
        commandList.add(new File(new File((String) serverConfig.getProperty(WebLogic81ServerConfiguration.JDK_HOME), "bin"), "java").getPath());
        commandList.add("-classpath");
        commandList.add((String) serverConfig.getProperty("CLASSPATH"));
        commandList.add("-Dbea.home=" + serverConfig.getProperty(WebLogic81ServerConfiguration.BEA_HOME));
        commandList.add("-Dweblogic.ConfigFile=" + serverConfig.getProperty("CONFIG", "config.xml"));
        commandList.add("-Dweblogic.Name=" + serverConfig.getProperty(WebLogic81ServerConfiguration.SERVER_NAME));
        // VM_PARAMETERS is split into separate arguments by CommandLine.toArray before being
        // appended.
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("VM_PARAMETERS", ""))));
        if (user.length() > 0) {
            commandList.add("-Dweblogic.management.password=" + serverConfig.getProperty(WebLogic81ServerConfiguration.PASSWORD));
            commandList.add("-Dweblogic.management.username=" + user);
        }
        if (debugMode) {
            commandList.add("-Xdebug");
            commandList.add("-Xnoagent");
            commandList.add("-Djava.compiler=NONE");
            // server=n makes the JVM connect out to a debugger already listening on JPDA_PORT, and
            // suspend=n lets the server run without waiting for it.
            commandList.add("-Xrunjdwp:transport=dt_socket,address=" + serverConfig.getProperty("JPDA_PORT")
                    + ",suspend=n,server=n");
        }
        commandList.add("weblogic.Server");
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("SERVER_PARAMETERS", ""))));
        String[] command = (String[]) commandList.toArray(new String[commandList.size()]);
        StringBuffer commandLine = new StringBuffer();
        for (int i = 0, n = command.length; i < n; i++) {
            commandLine.append(command[i]).append(" ");
        }
        // Recorded before the check below, so COMMAND_LINE is set even when no process is started;
        // it ends with a trailing space.
        serverConfig.setProperty("COMMAND_LINE", commandLine.toString());
        if (!ConfigUtil.isAvailable(serverConfig.getServer()) 
                && ConfigUtil.isSimple(serverConfig)) {
            // A null return, not an exception, tells the caller that nothing was launched.
            return null;
        }
        Process p = null;
        try {
            // The process inherits the environment and runs in DOMAIN_DIRECTORY; a launch failure
            // is logged at debug level and rethrown.
            p = Runtime.getRuntime().exec(command, null, new File((String) serverConfig.getProperty(WebLogic81ServerConfiguration.DOMAIN_DIRECTORY)));
        } catch (IOException e) {
            mLog.debug("Start WebLogic 8.1 server", e);
            throw e;
        }
        return p;
    }
    
    public void stop(ServerConfiguration serverConfig) {
        // FORCESHUTDOWN output is not collected and failures are only logged, so stop returns
        // whether or not the server went down.
        adminCommand(serverConfig, "FORCESHUTDOWN", "Stop WebLogic 8.1 server");
    }
    
    private void adminCommand(ServerConfiguration serverConfig, 
                                String adminCommand, String errorMessage) {
        // A null result means no output is gathered for the caller.
        adminCommand(serverConfig, adminCommand, errorMessage, null);
    }

    /**
     * Runs a weblogic.Admin command against the configured server; the command's
     * output is appended to result when one is given.
     */
    private void adminCommand(ServerConfiguration serverConfig, 
                                String adminCommand, 
                                String errorMessage,
                                StringBuffer result) {
        String user = (String) serverConfig.getProperty(WebLogic81ServerConfiguration.USER_NAME, "");
        ArrayList commandList = new ArrayList();
        commandList.add(new File(new File((String) serverConfig.getProperty(WebLogic81ServerConfiguration.JDK_HOME), "bin"), "java").getPath());
        commandList.add("-classpath");
        commandList.add((String) serverConfig.getProperty("CLASSPATH"));
        commandList.add("weblogic.Admin");
        commandList.add("-url");
        // For example, LISTEN_ADDRESS localhost and LISTEN_PORT 7001 give -url localhost:7001.
        commandList.add((String) serverConfig.getProperty("LISTEN_ADDRESS")
                            + ":" + (String) serverConfig.getProperty("LISTEN_PORT"));
        commandList.add(adminCommand);
        // Credentials follow the admin command name.
        if (user.length() > 0) {
            commandList.add("-username");
            commandList.add((String) serverConfig.getProperty(WebLogic81ServerConfiguration.USER_NAME));
            commandList.add("-password");
            commandList.add((String) serverConfig.getProperty(WebLogic81ServerConfiguration.PASSWORD));
        }
        String[] stopCommand = (String[]) commandList.toArray(new String[commandList.size()]);
        if (mLog.isDebugEnabled()) {
            StringBuffer commandLine = new StringBuffer();
            for (int i = 0, n = stopCommand.length; i < n; i++) {
                commandLine.append(stopCommand[i]).append(" ");
            }
        }
        try {
            Process p = Runtime.getRuntime().exec(stopCommand, null, new File((String) serverConfig.getProperty(WebLogic81ServerConfiguration.DOMAIN_DIRECTORY)));
            // Both streams are drained on their own threads; the third argument tells the stdout
            // reader whether a result is wanted.
            ReaderThread out = new ReaderThread(p.getInputStream(), p, (result != null));
            out.start();
            new ReaderThread(p.getErrorStream()).start();
            if (result != null) {
                result.append(out.getResult());
            }
        } catch (IOException e) {
            // Errors are not rethrown, so result stays empty and isStarted reports false.
            mLog.debug(errorMessage, e);
        }
    }

    public boolean isStarted(ServerConfiguration serverConfig) {
        StringBuffer result = new StringBuffer(); 
        adminCommand(serverConfig, "GETSTATE", "WebLogic 8.1 get state", result);
    	// The server counts as started only when the GETSTATE output contains ": RUNNING"; any
    	// other text, or no output, gives false.
    	return (result.indexOf(": RUNNING") != -1);
    }

}
