/*
 * Builds and runs java command lines that start a WebSphere 6 server, stop it, and ask for its
 * status. Each operation gathers arguments from string properties of the ServerConfiguration, such
 * as JAVA_HOME, CLASSPATH, WAS_HOME and the parameter strings. It keeps a space-joined copy of the
 * command for logging or for the COMMAND_LINE property, strips outer quotes from each argument
 * when not on Windows, and runs the command with WAS_HOME/bin as the working directory. start
 * wraps the new process in a WebSphereProcess. stop launches the stop tool and returns without
 * waiting. isStarted runs the ServerStatus tool and searches its output for the STARTED message
 * naming SERVER_NAME.
 */
package com.m7.wide.appserver.websphere;

import com.m7.util.OSUtil;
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

public class WebSphere6ServerController implements ServerController
{
    /**
     * Shared by all instances and used only for debug output.
     */
    private static Log mLog = LogMgr.getLog("debugger.core");

    /*
     * (non-Javadoc)
     * @see com.m7.wide.appserver.ServerController#start(com.m7.wide.appserver.ServerConfiguration,
     *      boolean)
     */
    public Process start(ServerConfiguration serverConfig, boolean debugMode) throws IOException
    {
        // The order of arguments matters: the java executable, then JVM options and system
        // properties, then the main class WSLauncher, then its program arguments. An option placed
        // after WSLauncher would reach the program instead of the JVM.
        ArrayList commandList = new ArrayList();
        // Java
        commandList.add(getJavaExe(serverConfig));
        
        // Classpath
        commandList.add("-classpath");
        // escapeSpaces quotes the classpath only on Windows. On other systems stripQuotes later
        // removes any outer quotes, so quoting survives only on Windows.
        commandList.add(escapeSpaces((String) serverConfig.getProperty("CLASSPATH")));
        
        // VM Parameters
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("VM_PARAMETERS", ""))));
        
        //CORBA parameters
        String CORBACfg = "-Dcom.ibm.CORBA.ConfigURL=file:" + (String)serverConfig.getProperty("WAS_HOME") + "/profiles/default/properties/sas.client.props";
        // Built from WAS_HOME and the default profile path. If WAS_HOME is unset, string
        // concatenation puts the text "null" into the URL.
        commandList.add(CORBACfg);
        commandList.add("-Djava.util.logging.manager=com.ibm.ws.bootstrap.WsLogManager");
        commandList.add("-Djava.util.logging.configureByServer=true");
        commandList.add("-Dibm.websphere.preload.classes=true");
        
        // JVM Debug Parameters
        if (debugMode)
        {
           commandList.add("-Dwas.debug.mode=true");
           commandList.add("-Xdebug");
           commandList.add("-Xnoagent");
           commandList.add("-Djava.compiler=NONE");
           // With JPDA_PORT 8000 this becomes
           // -Xrunjdwp:transport=dt_socket,address=8000,suspend=n,server=n. With server=n the JVM
           // connects out to a debugger listening on that address, and with suspend=n startup does
           // not wait for the debugger.
           commandList.add("-Xrunjdwp:transport=dt_socket,address=" + serverConfig.getProperty("JPDA_PORT") +",suspend=n,server=n");
        }
        
        // Server
        commandList.add("com.ibm.ws.bootstrap.WSLauncher");
        // WsServer and the SERVER_PARAMETERS tokens that follow are program arguments to
        // WSLauncher.
        commandList.add("com.ibm.ws.runtime.WsServer"); 
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("SERVER_PARAMETERS", ""))));

        String[] command = (String[]) commandList.toArray(new String[commandList.size()]);

        StringBuffer commandLine = new StringBuffer();
        // strip quotes from command when not on windows
        ArrayList sortedList = new ArrayList();
        // Each argument is appended to commandLine before stripQuotes runs, so the recorded
        // command line keeps the Windows-style quotes while the executed array does not.
        for (int i = 0, n = command.length; i < n; i++)
        {
            commandLine.append(command[i]).append(" ");
            command[i] = stripQuotes(command[i]);
            sortedList.add(command[i]);
        }
        // Remember command line
        serverConfig.setProperty("COMMAND_LINE", commandLine.toString());
        // COMMAND_LINE is already stored at this point. When this condition holds, the caller
        // receives null and no process is started.
        if (!ConfigUtil.isAvailable(serverConfig.getServer()) && ConfigUtil.isSimple(serverConfig))
        {
            return null;
        }
        
        Process p = null;
        try
        {
            // A null environment makes the child inherit this JVM's environment variables.
            p = Runtime.getRuntime().exec(command, null, new File((String) serverConfig.getProperty("WAS_HOME"), "bin"));
        }
        catch (IOException e)
        {
            // The exception is logged and then rethrown, so the caller still sees the start
            // failure.
            mLog.debug("Start WebSphere 6 server", e);
            throw e;
        }
        if (p != null)
            return new WebSphereProcess(p, serverConfig);
        else
            return p;

    }

    private String getJavaExe(ServerConfiguration serverConfig)
    {
        // For example, JAVA_HOME /opt/jdk gives /opt/jdk/bin/java. No platform-specific suffix is
        // added.
        String javaExe = new File(new File((String)serverConfig.getProperty("JAVA_HOME"), "bin"), "java").getPath();
        return javaExe;
    }

    private String escapeSpaces(String string)
    {
        // On Windows a classpath such as C:\a b\x.jar becomes "C:\a b\x.jar". Elsewhere the value
        // is returned unchanged.
        if (OSUtil.isWindows())
            return "\"" + string + "\"";
        return string;
    }

    private String stripQuotes(String string)
    {
        // Only one matching outer pair is removed, so "\"a b\"" becomes a b. The length check
        // keeps a lone quote character from being reduced to an empty string.
        if (!OSUtil.isWindows() && (string.length() > 1) && (string.startsWith("\"")) && (string.endsWith("\"")))
            string = string.substring(1, string.length() - 1);
        return string;
    }

    /*
     * (non-Javadoc)
     * @see com.m7.wide.appserver.ServerController#stop(com.m7.wide.appserver.ServerConfiguration)
     */
    public void stop(ServerConfiguration serverConfig)
    {
        // Launches WsServerStop through WSLauncher. It uses the same java executable, classpath
        // and VM_PARAMETERS as start, but without the CORBA, logging and debug options, and the
        // classpath is not passed through escapeSpaces.
        ArrayList commandList = new ArrayList();
        // Java
        commandList.add(getJavaExe(serverConfig));
        // Classpath
        commandList.add("-classpath");
        commandList.add((String) serverConfig.getProperty("CLASSPATH"));
        // VM Parameters
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("VM_PARAMETERS", ""))));
        // Server
        commandList.add("com.ibm.ws.bootstrap.WSLauncher");
        // WebSphere 6
        commandList.add("com.ibm.ws.management.tools.WsServerStop");
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("SERVER_PARAMETERS", ""))));

        String[] command = (String[]) commandList.toArray(new String[commandList.size()]);
        StringBuffer commandLine = new StringBuffer();
        // strip quotes from command when not on windows
        for (int i = 0, n = command.length; i < n; i++)
        {
            commandLine.append(command[i]).append(" ");
            command[i] = stripQuotes(command[i]);
        }
        
        mLog.debug(commandLine.toString());        
        Process p = null;
        try
        {
            // The launched process is neither waited on nor read. A launch failure is only logged,
            // so stop never throws and the caller cannot tell whether the server stopped.
            p = Runtime.getRuntime().exec(command, null, new File((String) serverConfig.getProperty("WAS_HOME"), "bin"));
        }
        catch (IOException e)
        {
            mLog.debug("Stop WebSphere 6 server", e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.m7.wide.appserver.ServerController#isStarted(com.m7.wide.appserver.ServerConfiguration)
     */
    public boolean isStarted(ServerConfiguration serverConfig)
    {

        // The command is built only from configuration properties, not from VM_PARAMETERS or
        // SERVER_PARAMETERS.
        ArrayList commandList = new ArrayList();
        // Java
        commandList.add(getJavaExe(serverConfig));
        // Classpath
        commandList.add("-classpath");
        commandList.add(escapeSpaces((String) serverConfig.getProperty("CLASSPATH")));
        // Server
        String clientSoap = (String) serverConfig.getProperty("CLIENTSOAP");
        String clientSas = (String) serverConfig.getProperty("CLIENTSAS");
        String extDir = (String) serverConfig.getProperty("WAS_EXT_DIRS");
        String wasHome = (String) serverConfig.getProperty("WAS_HOME");
        String configRoot = (String) serverConfig.getProperty("CONFIG_ROOT");
        String wasCell = (String) serverConfig.getProperty("WAS_CELL");
        String wasNode = (String) serverConfig.getProperty("WAS_NODE");
        String serverName = (String) serverConfig.getProperty("SERVER_NAME");
        String userInstallProp = (String) serverConfig.getProperty("USER_INSTALL_PROP");
        // CLIENTSOAP, CLIENTSAS and USER_INSTALL_PROP are optional and are added only when
        // non-empty. ws.ext.dirs and was.install.root are always added, even when their properties
        // are unset.
        if (clientSoap != null && clientSoap.length() > 0)
        {
           commandList.add(escapeSpaces(clientSoap));
        }
        if (clientSas != null && clientSas.length() > 0)
        {
           commandList.add(escapeSpaces(clientSas));
        }
        commandList.add(escapeSpaces("-Dws.ext.dirs="+extDir));
        
        if (userInstallProp != null && userInstallProp.length() > 0)
        {
           commandList.add(escapeSpaces(userInstallProp));
        }
        
        commandList.add(escapeSpaces("-Dwas.install.root="+wasHome));
          
        commandList.add("com.ibm.ws.bootstrap.WSLauncher");
        // WebSphere 6
        commandList.add("com.ibm.ws.management.tools.ServerStatus");
        // ServerStatus receives the configuration root, cell, node and server name as four
        // positional arguments, in that order.
        commandList.add(escapeSpaces(configRoot));
        commandList.add(wasCell);
        commandList.add(wasNode);
        commandList.add(serverName);

        String[] command = (String[]) commandList.toArray(new String[commandList.size()]);

        StringBuffer commandLine = new StringBuffer();
        // strip quotes from command when not on windows
        for (int i = 0, n = command.length; i < n; i++)
        {
            commandLine.append(command[i]).append(" ");
            command[i] = stripQuotes(command[i]);
        }
        
        mLog.debug(commandLine.toString());

        // Run the ServerStatus tool and look for the STARTED message in its output
        String result = "";
        try
        {
            Process p = Runtime.getRuntime().exec(command, null, new File(wasHome, "bin"));

            // The output reader receives the process so that its collected text can be read
            // through getResult. A second ReaderThread reads the error stream separately.
            ReaderThread out = new ReaderThread(p.getInputStream(),p,true);
            out.start();
            new ReaderThread(p.getErrorStream()).start();
            result = out.getResult();
        }
        catch ( IOException e )
        {
            mLog.debug(e);
        }

        // With SERVER_NAME server1 the search text is: The Application Server "server1" is
        // STARTED. If launching fails, result stays empty and the method returns false.
        boolean started = result.indexOf("The Application Server \"" + serverName + "\" is STARTED") != -1;
        if (mLog.isDebugEnabled()) {
	        if (started)
	        {
	            mLog.debug("Application server STARTED");
	        }
	        else
	        {
	            mLog.debug("Waiting for the application server to start...");
	        }
        }
        return started;
    }
    
}
