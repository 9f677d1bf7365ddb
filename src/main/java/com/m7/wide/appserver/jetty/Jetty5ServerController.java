/*
 * Launches, stops and probes a local Jetty process by building java command lines from a
 * ServerConfiguration's properties. start assembles the launch command, records it as COMMAND_LINE
 * and runs it with JETTY_HOME as the working directory, so the relative start.jar resolves there.
 * stop runs a second JVM that reaches the server on stop port 8079, the port start also passes.
 * Both branch on the server's unique id: for "jetty6" they add a matching stop key, and stop uses
 * start.jar --stop instead of stop.jar. isStarted uses neither and only sends an HTTP request to
 * DEFAULT_URL.
 */
package com.m7.wide.appserver.jetty;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.appserver.util.CommandLine;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.appserver.util.ReaderThread;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * The Jetty5ServerController class.
 */
public class Jetty5ServerController implements ServerController {

    //~ Methods --------------------------------------------------------------------------------------------

    /** @see com.m7.wide.appserver.ServerController#start(com.m7.wide.appserver.ServerConfiguration, boolean) */
    public Process start(final ServerConfiguration serverConfig, final boolean debugMode) throws IOException {
        // A missing AUTO_CONFIG counts as false here, while Jetty5ServerConfiguration.init
        // defaults it to TRUE.
        final boolean autoConfig =
            ((Boolean) serverConfig.getProperty("AUTO_CONFIG", Boolean.FALSE)).booleanValue();

        final ArrayList commandList = new ArrayList();

        final String jettyHome = (String) serverConfig.getProperty("JETTY_HOME");

        // "java" executable
        commandList.add(new File((String) serverConfig.getProperty("JAVA_HOME"), "bin/java").getPath());

        // classpath
        final String classpath = (String) serverConfig.getProperty("CLASSPATH", "");
        // An empty classpath leaves out the option entirely rather than passing an empty
        // -classpath value.
        if (classpath.length() > 0) {
            commandList.add("-classpath");
            commandList.add(classpath);
        }

        // JETTY_HOME
        commandList.add("-Djetty.home=" + jettyHome);

        // jetty.base is passed only for auto-configured servers; its value comes from JETTY_BASE,
        // which init sets to JETTY_HOME unless it is given.
        if (autoConfig) {
            // JETTY_BASE
            commandList.add("-Djetty.base=" + serverConfig.getProperty("JETTY_BASE"));
        }

        // VM parameters
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("VM_PARAMETERS",
                        ""))));

        // With server=n the JVM connects out to a debugger that must already be listening on
        // JPDA_PORT, and suspend=n lets the server run without waiting for it.
        if (debugMode) {
            commandList.add("-Xdebug");
            commandList.add("-Xrunjdwp:transport=dt_socket,address=" +
                serverConfig.getProperty("JPDA_PORT") + ",suspend=n,server=n");
        }

        // stop parameters
        commandList.add("-DSTOP.PORT=8079");
        // The stop key is added only for the "jetty6" id returned by Jetty6ApplicationServer; stop
        // sends the same key and port, so a change to either here needs the same change there.
        if (serverConfig.getServer().getUniqueId().equals("jetty6")) {
            // Jetty 6 stop key, must match the one passed by stop()
            commandList.add("-DSTOP.KEY=secret");
        }

        // path to start.jar
        commandList.add("-jar");
        // start.jar is a relative path, resolved against the working directory given to exec
        // below; CONFIG follows as its first argument, ahead of any SERVER_PARAMETERS.
        commandList.add("start.jar");
        commandList.add((String) serverConfig.getProperty("CONFIG"));

        // server parameters
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("SERVER_PARAMETERS",
                        ""))));

        // For a Jetty 5 start with an empty CLASSPATH, no auto config, no debug and no extra
        // parameters, this is: JAVA_HOME/bin/java, -Djetty.home=JETTY_HOME, -DSTOP.PORT=8079,
        // -jar, start.jar, CONFIG.
        final String[] command =
            (String[]) (String[]) commandList.toArray(new String[commandList.size()]);

        final StringBuffer commandLine = new StringBuffer();
        for (int i = 0, n = command.length; i < n; i++) {
            commandLine.append(command[i]).append(" ");
        }
        // The arguments are joined by single spaces with a trailing space and no quoting, and the
        // result is stored even when nothing is launched below.
        serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

        // When ConfigUtil reports the server unavailable and the configuration simple, no process
        // is started and null is returned, so callers must handle a null Process.
        if (!ConfigUtil.isAvailable(serverConfig.getServer()) && ConfigUtil.isSimple(serverConfig)) {
            return null;
        } else {
            Process p = null;
            try {
                p = Runtime.getRuntime().exec(command, null, new File(jettyHome));
                return p;
            } catch (IOException e) {
                // The failure is logged at debug level and then rethrown unchanged to the caller.
                mLog.debug("Start Jetty 5 server", e);
                throw e;
            }
        }

    }

    /** @see com.m7.wide.appserver.ServerController#stop(ServerConfiguration) */
    public void stop(final ServerConfiguration serverConfig) {
        final String jettyHome = (String) serverConfig.getProperty("JETTY_HOME");
        // Jetty 5 stops through stop.jar, using the same stop port that start passed, and a path
        // separator is appended to CLASSPATH.
        String[] stopCommand = {
            new File((String) serverConfig.getProperty("JAVA_HOME"), "bin/java").getPath(), "-classpath",
            ((String) serverConfig.getProperty("CLASSPATH")) + File.pathSeparator,
            "-Djetty.home=" + jettyHome, "-DSTOP.PORT=8079", "-jar", "stop.jar"
        };    
        // For "jetty6" the command is replaced outright, so the stop.jar command above is never
        // run for that id.
        if (serverConfig.getServer().getUniqueId().equals("jetty6")) {
            stopCommand = new String[]{
                new File((String) serverConfig.getProperty("JAVA_HOME"), "bin/java").getPath(), "-classpath",
                ((String) serverConfig.getProperty("CLASSPATH")) + File.pathSeparator,
                "-Djetty.home=" + jettyHome, "-DSTOP.PORT=8079", 
                "-DSTOP.KEY=secret", "-jar", "start.jar", "--stop"
            };
            
        }        
        
        // The joined command line is built only when debug logging is on.
        if (mLog.isDebugEnabled()) {
            final StringBuffer commandLine = new StringBuffer();
            for (int i = 0, n = stopCommand.length; i < n; i++) {
                commandLine.append(stopCommand[i]).append(" ");
            }
            mLog.debug(commandLine.toString());
        }
        try {
            // stop does not wait for the stop process; it returns once the process is spawned, and
            // a failure to spawn is only logged.
            final Process p = Runtime.getRuntime().exec(stopCommand, null, new File(jettyHome));
            new ReaderThread(p.getInputStream(), p).start();
            new ReaderThread(p.getErrorStream()).start();
        } catch (IOException e) {
            mLog.debug("Stop Jetty 5 server", e);
        }

    }

    /** @see com.m7.wide.appserver.ServerController#isStarted(ServerConfiguration) */
    public boolean isStarted(final ServerConfiguration serverConfig) {
        // Returns false at once when DEFAULT_URL is unset.
        final String startupUrl = (String) serverConfig.getProperty("DEFAULT_URL");
        if (startupUrl != null) {
            Socket socket = null;
            DataOutputStream os = null;
            InputStream is = null;

            try {
                // A malformed URL throws MalformedURLException, which is an IOException, so it
                // also ends in false.
                final URL url = new URL(startupUrl);

                // TIMEOUT millis
                final int TIMEOUT = 1000;
                final String host = url.getHost();
                int port = url.getPort();
                if (port == -1) {
                    port = 80;
                }
                final InetSocketAddress addr = new InetSocketAddress(host, port);

                socket = new Socket();

                // Both the connect and the later read give up after TIMEOUT, one second.
                socket.connect(addr, TIMEOUT);
                socket.setSoTimeout(TIMEOUT);

                os = new DataOutputStream(socket.getOutputStream());
                is = socket.getInputStream();

                final Charset charset = Charset.forName("ISO-8859-1");
                // A HEAD request for a path that need not exist is enough, because any response,
                // even an error status, shows that something answers on the port.
                final String request = "HEAD /_wstudio_check_server_status HTTP/1.1\r\nHost: " + host + ":" + port
                    + "\r\n\r\n";
                os.write(charset.encode(request).array());
                os.flush();
                // The value read is not checked: one byte, or end of stream without an exception,
                // both count as started, while a timeout throws and leads to false.
                is.read();

                return true;
            } catch (IOException e) {
                mLog.debug("Server Status : " + e.getMessage());
                // short pause after a failed check
                try {
                    // Each failed check therefore takes at least 100 ms longer before returning
                    // false; an interrupt during the pause is swallowed.
                    Thread.sleep(100);    
                } catch (InterruptedException ie) {   
                }
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        return false;

    }

    /**
     * One logger named "debugger.core" is shared by all instances.
     */
    private static Log mLog = LogMgr.getLog("debugger.core");

}
