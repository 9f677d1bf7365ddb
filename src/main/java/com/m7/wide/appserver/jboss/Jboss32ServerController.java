/*
 * Starts, stops and probes a JBoss server, each as a separate JVM process whose command line is
 * built from a ServerConfiguration's properties. start launches the configured MAIN_CLASS with the
 * configured class path and arguments and returns the Process. stop runs org.jboss.Shutdown
 * against the configured naming service, and isStarted runs a status client and reads the answer
 * it prints. start and stop store the command they built under COMMAND_LINE in the configuration.
 */
package com.m7.wide.appserver.jboss;

import com.m7.util.FileUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.appserver.util.CommandLine;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.appserver.util.ReaderThread;
import com.m7.wide.debugger.DebuggerPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;

public final class Jboss32ServerController implements ServerController {

    private static Log mLog = LogMgr.getLog("debugger.core");

    /**
     * @see com.m7.wide.appserver.ServerController#start(com.m7.wide.appserver.ServerConfiguration, boolean)
     */
    public Process start(ServerConfiguration serverConfig, boolean debugMode) throws IOException {
        // Argument order is java, -classpath CLASSPATH, -Dprogram.name, VM_PARAMETERS split by
        // CommandLine, optional debug flags, MAIN_CLASS, then SERVER_PARAMETERS; JVM options must
        // come before the main class, since java passes everything after it to the program.
        ArrayList commandList = new ArrayList();

        File java = new File((String) serverConfig.getProperty("JAVA_HOME"), "bin/java");
        commandList.add(java.getPath());

        commandList.add("-classpath");
        commandList.add((String) serverConfig.getProperty("CLASSPATH"));

        commandList.add("-Dprogram.name=" + serverConfig.getProperty("PROGNAME"));

        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("VM_PARAMETERS", ""))));

        //	Debug parameters.
        if (debugMode) {
            // A simple configuration gets no debug launch: null is returned before anything is
            // recorded or started.
            if (ConfigUtil.isSimple(serverConfig)) {
                return null;
            } else {
                commandList.add("-Xdebug");
                // With server=n the JVM connects out to a debugger already listening on JPDA_PORT,
                // and suspend=n lets the server run without waiting; e.g. port 8000 gives
                // "address=8000".
                commandList.add("-Xrunjdwp:transport=dt_socket,address=" + serverConfig.getProperty("JPDA_PORT") + ",suspend=n,server=n");
            }
        }

        //	main class
        commandList.add((String) serverConfig.getProperty("MAIN_CLASS"));

        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("SERVER_PARAMETERS", ""))));

        String[] command = (String[]) commandList.toArray(new String[commandList.size()]);

        // Space-joined copy with a trailing space, used only for display; exec gets the array, so
        // an argument containing spaces is not split again.
        StringBuffer commandLine = new StringBuffer();
        for (int i = 0, n = command.length; i < n; i++) {
            commandLine.append(command[i]).append(" ");
        }

        serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

        // Returns null, with COMMAND_LINE already set, when the server is unavailable in a simple
        // configuration; callers must handle a null Process.
        if ((!ConfigUtil.isAvailable(serverConfig.getServer())) && ConfigUtil.isSimple(serverConfig)) {
            return null;
        }

        Process p = null;

        try {
            // The output and error streams of this process are not drained here, unlike in stop.
            p = Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            // Logged and rethrown, so the caller still sees the failure.
            mLog.debug("Start " + serverConfig.getServer().getName() + " server", e);
            throw e;
        }

        return p;
    }

    /**
     * @see com.m7.wide.appserver.ServerController#stop(com.m7.wide.appserver.ServerConfiguration)
     */
    public void stop(ServerConfiguration serverConfig) {
        // Runs org.jboss.Shutdown -S with shutdown.jar plus every file in JBOSS_HOME/client, with
        // no .jar filter here, using the configured naming factory and provider URL to reach the
        // server; it returns without waiting, and launch errors are only logged.
        ArrayList commandList = new ArrayList();
        String jbossHome = (String) serverConfig.getProperty("JBOSS_HOME");

        String javaNamingFactoryInitial = (String) serverConfig.getProperty("JAVA_NAMING_FACTORY_INITIAL");
        String javaNamingProviderUrl = (String) serverConfig.getProperty("JAVA_NAMING_PROVIDER_URL");
        StringBuffer classpathBuffer = new StringBuffer();

        //	add client jars.
        File clientDir = new File(jbossHome, "client");
        File[] jars = clientDir.listFiles();

        if (jars != null) {
            for (int i = 0, n = jars.length; i < n; i++) {
                classpathBuffer.append(jars[i].getPath()).append(File.pathSeparator);
            }
        }

        File java = new File(new File((String) serverConfig.getProperty("JAVA_HOME"), "bin"), "java");
        commandList.add(java.getPath());

        commandList.add("-classpath");
        commandList.add(new File(new File(jbossHome, "bin"), "shutdown.jar").getPath() + File.pathSeparator + classpathBuffer);

        commandList.add("-Dprogram.name=" + serverConfig.getProperty("PROGNAME"));
        commandList.add("-Djava.naming.factory.initial=" + javaNamingFactoryInitial);
        commandList.add("-Djava.naming.provider.url=" + javaNamingProviderUrl);

        commandList.add("org.jboss.Shutdown");
        commandList.add("-S");

        String[] command = (String[]) commandList.toArray(new String[commandList.size()]);

        StringBuffer commandLine = new StringBuffer();
        for (int i = 0, n = command.length; i < n; i++) {
            commandLine.append(command[i]).append(" ");
        }

        serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

        Process p = null;

        try {
            p = Runtime.getRuntime().exec(command);
            //	send error & output to processes output stream & error stream using seperate threads
            new ReaderThread(p.getInputStream(), p).start();
            new ReaderThread(p.getErrorStream()).start();
        } catch (IOException e) {
            mLog.debug("Stop " + serverConfig.getServer().getName() + " server", e);
        }
    }

    /**
     * @see com.m7.wide.appserver.ServerController#isStarted(com.m7.wide.appserver.ServerConfiguration)
     */
    public boolean isStarted(ServerConfiguration serverConfig) {
        // Starts empty, so a failed run can never compare equal to "true".
        String result = "";

        // Runs com.m7.jboss.ServerStatus with the jb32.jar class path and a newly written policy
        // file; the server counts as started only when the trimmed output equals "true", and a
        // launch failure returns false.
        File polycyFile = getPolicyFile();
        String jbossHome = (String) serverConfig.getProperty("JBOSS_HOME");
        String javaNamingFactoryInitial = (String) serverConfig.getProperty("JAVA_NAMING_FACTORY_INITIAL");
        String javaNamingProviderUrl = (String) serverConfig.getProperty("JAVA_NAMING_PROVIDER_URL");

        ArrayList commandList = new ArrayList();

        File java = new File(new File((String) serverConfig.getProperty("JAVA_HOME"), "bin"), "java");
        commandList.add(java.getPath());

        commandList.add("-classpath");
        commandList.add(buildClassPath(jbossHome));

        commandList.add("-Djava.naming.factory.initial=" + javaNamingFactoryInitial);
        commandList.add("-Djava.naming.provider.url=" + javaNamingProviderUrl);
        if (polycyFile != null) {
            commandList.add(("-Djava.security.policy=" + polycyFile.getPath()));
        }

        commandList.add("com.m7.jboss.ServerStatus");

        String[] isStartedCommand = (String[]) commandList.toArray(new String[commandList.size()]);

        if (mLog.isDebugEnabled()) {
            StringBuffer commandLine = new StringBuffer();
            for (int i = 0, n = isStartedCommand.length; i < n; i++) {
                commandLine.append(isStartedCommand[i]).append(" ");
            }

            mLog.debug(commandLine.toString());
        }

        try {
            Process p = Runtime.getRuntime().exec(isStartedCommand);
            //	read the status result from the output stream; drain the error stream in a separate thread
            ReaderThread out = new ReaderThread(p.getInputStream(), p, true);
            out.start();
            new ReaderThread(p.getErrorStream()).start();

            // Trimming drops the line terminator, so an output of "true" followed by a newline
            // counts as started.
            result = out.getResult().trim();
        } catch (IOException e) {
            LogMgr.getUnhandledExceptionLogger().debug(e);
            //	stop if the server cann't be running
            return false;
        }

        return "true".equals(result);
    }

    /**
     * Copies the resources/java.policy resource found next to this class to
     * wstudio.jboss.java.policy in java.io.tmpdir, writing it on every call; on an I/O error it
     * returns null, and isStarted then leaves out the policy flag.
     */
    private File getPolicyFile() {
        try {
            String policyText = FileUtil.readTextFile(this.getClass().getResourceAsStream("resources/java.policy"));

            String tempDir = System.getProperty("java.io.tmpdir", "/");
            File polycyFile = new File(tempDir, "wstudio.jboss.java.policy");
            FileUtil.writeTextFile(polycyFile, policyText);

            return polycyFile;
        } catch (IOException e) {
            mLog.debug(e);
        }

        return null;
    }

    /**
     * Entries are jb32.jar from the debugger library directory, then the .jar files FileUtil lists
     * in JBOSS_HOME/lib and JBOSS_HOME/client, each followed by the separator; a missing directory
     * is skipped.
     */
    private String buildClassPath(String jbossHome) {
        StringBuffer classpath = new StringBuffer();

        File jb32Jar = new File(DebuggerPlugin.getDebuggerLibAbsPath(), "jb32.jar");
        classpath.append(jb32Jar.getPath()).append(File.pathSeparatorChar);

        File jbossLib = new File(jbossHome, "lib");
        if (jbossLib.exists() && jbossLib.isDirectory()) {
            List files = FileUtil.getFiles(jbossLib, ".jar", false);
            int n = files.size();

            for (int i = 0; i < n; i++) {
                classpath.append(((File) files.get(i)).getPath()).append(File.pathSeparatorChar);
            }
        }

        File jbossClient = new File(jbossHome, "client");
        if (jbossClient.exists() && jbossClient.isDirectory()) {
            List files = FileUtil.getFiles(jbossClient, ".jar", false);
            int n = files.size();

            for (int i = 0; i < n; i++) {
                classpath.append(((File) files.get(i)).getPath()).append(File.pathSeparatorChar);
            }
        }

        return classpath.toString();
    }
}
