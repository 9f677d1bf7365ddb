package com.m7.wide.appserver.resin;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.appserver.util.CommandLine;
import com.m7.wide.appserver.util.ConfigUtil;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * Resin 3 Controller.
 * 
 */
public class Resin3ServerController implements ServerController
{
   private static Log mLog = LogMgr.getLog("debugger.core");

    /**
     * Start the Resin server.
     * 
     * @param serverConfig     Server configuration
     * @param debugMode        Debug mode
     * @return Process         Resin process
     */
    public Process start(ServerConfiguration serverConfig, boolean debugMode) throws IOException {
        // Get Resin port.
        int port = findFreePort();

        // Create command list.
        ArrayList commandList = new ArrayList();
        // Resin is launched with the JVM under JAVA_HOME/bin directly, not through any wrapper
        // script, so JAVA_HOME and CLASSPATH must both be set.
        commandList.add(new File((String)serverConfig.getProperty("JAVA_HOME"), "bin/java").getPath());
        commandList.add("-classpath");
        commandList.add((String)serverConfig.getProperty("CLASSPATH"));
        commandList.addAll(Arrays.asList(CommandLine.toArray(
            (String)serverConfig.getProperty("VM_PARAMETERS", ""))));
        if (debugMode) {
            commandList.add("-Xdebug");
            // With server=n the JVM connects out to a debugger already listening on JPDA_PORT, and
            // suspend=n lets Resin run without waiting for it.
            commandList.add("-Xrunjdwp:transport=dt_socket,address=" +
                serverConfig.getProperty("JPDA_PORT") +
                ",suspend=n,server=n");
        }
        commandList.add((String)serverConfig.getProperty("MAIN_CLASS"));
        commandList.add("-conf");
        commandList.add((String)serverConfig.getProperty("CONFIG"));
        // This is the port StopResinThread listens on. The thread keeps the accepted connection
        // open until stopResin() is called. If findFreePort failed, "-1" is passed and the thread
        // never listens.
        commandList.add("-socketwait");
        commandList.add(Integer.toString(port));
        commandList.addAll(Arrays.asList(CommandLine.toArray(
            (String)serverConfig.getProperty("SERVER_PARAMETERS", ""))));
        final String[] command = (String[])commandList.toArray(new String[commandList.size()]);

        // Store command line.
        StringBuffer commandLine = new StringBuffer();
        // COMMAND_LINE is joined with single spaces and ends with a trailing space. Arguments
        // containing spaces are not quoted.
        for (int i = 0, n = command.length; i < n; ++i) {
            commandLine.append(command[i]).append(" ");
        }
        serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

        // Do not start server if server is not available and configuration is simple.
        if (ConfigUtil.isAvailable(serverConfig.getServer()) || !ConfigUtil.isSimple(serverConfig)) {
            // Reached when the server is available or the configuration is not simple. Otherwise
            // nothing is launched and start returns null.
            Process p = null;

            // Create stop Resin thread and start.
            final StopResinThread stopResinThread = new StopResinThread(port);
            try {
                // The listener is started before the process is launched so it gets a head start
                // on Resin. It is stored under STOP_RESIN so that stop() can find it.
                stopResinThread.start();
                serverConfig.setProperty("STOP_RESIN", stopResinThread);

                // Start Resin server.
                p = Runtime.getRuntime().exec(command);
            }
            catch (IOException e) {
                mLog.debug("Start Resin 3 server", e);
                // If the launch fails, the listener is flagged and STOP_RESIN is cleared, so a
                // later stop() does nothing.
                stopResinThread.stopResin();
                serverConfig.setProperty("STOP_RESIN", null);
                throw e;
            }
            return p;
        }
        else {
            return null;
        }
    }

    /**
     * Stop the Resin server.
     * 
     * @param serverConfig     Server configuration
     */
    public void stop(ServerConfiguration serverConfig) {
        // Stop Resin server.
        StopResinThread stopResinThread = (StopResinThread)serverConfig.getProperty("STOP_RESIN");
        // Does nothing when start never stored a listener or when stop already ran.
        if (stopResinThread != null) {
            stopResinThread.stopResin();
            serverConfig.setProperty("STOP_RESIN", null);
        }
    }

    /**
     * Check server is started.
     * 
     * @param serverConfig     Server configuration
     */
    public boolean isStarted(ServerConfiguration serverConfig) {
        // Without DEFAULT_URL no probe is made and the server counts as not started.
        String startupUrl = (String)serverConfig.getProperty("DEFAULT_URL");
        if (startupUrl != null) {
            // Socket port.
            Socket socket      = null;
            DataOutputStream 
                 os       = null;
            InputStream 
                 is       = null;
            try {
                // Create URL.
                URL    url  = new URL(startupUrl);
                final int TIMEOUT = 1000;

                String host = url.getHost();
                int    port = url.getPort();
                // A URL with no explicit port yields -1, which is mapped to 80 whatever the
                // scheme.
                if (port == -1) {
                    port = 80;
                }
                InetSocketAddress addr = new InetSocketAddress(host, port);

                // Try to connect to Resin.
                socket = new Socket();
                // The 1000 ms limit applies separately to connect and to read, so one probe takes
                // about two seconds at most.
                socket.connect(addr, TIMEOUT);
                socket.setSoTimeout(TIMEOUT);
                os = new DataOutputStream(socket.getOutputStream());
                is = socket.getInputStream();

                // Write HTTP request "HEAD /_wstudio_check_server_status HTTP/1.1\r\nHost: host:port\r\n\r\n".
                Charset charset = Charset.forName("ISO-8859-1");
                os.write(charset.encode("HEAD /_wstudio_check_server_status HTTP/1.1\r\nHost: "+host+":"+port+"\r\n\r\n").array());
                os.flush();

                // Any reply counts as started, even end of stream. The HTTP status is never
                // inspected.
                is.read();
                return true;
            }
            catch (IOException e) {
                mLog.debug("Server Status : " + e.getMessage());
                try {
                    // The 100 ms pause after a failure slows callers that poll in a loop. An
                    // interrupt is swallowed.
                    Thread.sleep(100);
                }
                catch (InterruptedException e1) {
                }
            }
            finally {
                // Close socket and streams.
                if (socket != null) {
                    try { socket.close(); } catch (IOException e) { }
                }
                if (os != null) {
                    try { os.close(); } catch (IOException e) { }
                }
                if (is != null) {
                    try { is.close(); } catch (IOException e) { }
                }
            }
        }
        return false;
    }

   /**
     * Find a free port number, or -1 if none could be obtained.
     */
    public static int findFreePort() {
        ServerSocket socket = null;
        try {
            // Port 0 lets the OS pick a free port. The socket is closed before returning, so the
            // port is only free at that moment and another process may bind it first.
            socket = new ServerSocket(0);
            return socket.getLocalPort();
        }
        catch (IOException e) {
            return -1;
        } 
        finally {
            if (socket != null) {
                try { socket.close(); } catch (IOException e) { }
            }
        }
    }

    /**
     * Thread to stop Resin server.
     */
    public static class StopResinThread extends Thread {
        /** Stop flag. **/
        private volatile boolean mStop = false;

        /** Server port. **/
        private int mPort;

        /**
         * Create a new instance of <code>StopResinThread</code>.
         * 
         * @param port    Port
         */
        public StopResinThread(int port) {
            setName("Stop Resin Thread");
            mPort = port;
        }

        /**
         * This method does the work of the thread, listen for shutdown
         * requests and stop Resin.
         */
        public void run() {
            // With port -1 the thread only logs and ends.
            if (mPort != -1) {
                // Socket and input stream.
                ServerSocket serverSocket = null;
                Socket       socket       = null;
                InputStream  input        = null;
                
                try {
                    // Create server socket.
                    serverSocket = new ServerSocket(mPort);

                    // Wait for remote quit commands until we are shutdown
                    while (!mStop) {
                        // accept has no timeout, so mStop is only seen once a connection has
                        // arrived.
                        socket = serverSocket.accept();
                        // The 1.5 s read timeout makes the inner loop recheck mStop at least that
                        // often while the connection is idle.
                        socket.setSoTimeout(1500);
                        input = socket.getInputStream();
                        while (!mStop) {
                            try {
                                if (input.read() == -1) {
                                    break;
                                }
                            }
                            catch (SocketTimeoutException ste) {
                                // Ignore.
                            }
                        }

                        // Close accepted socket input stream and socket.
                        input.close();
                        // If mStop is true here, the outer loop ends after this close.
                        socket.close();
                    }
                } 
                catch (IOException e) {
                    mLog.debug(e);
                } 
                finally {
                    // Close server socket and streams.
                    if (input != null) {
                        try { input.close(); } catch (IOException e) { }
                    }
                    if (serverSocket != null) {
                        try { serverSocket.close(); } catch (IOException e) { }
                    }
                    if (socket != null) {
                        try { socket.close(); } catch (IOException e) { }
                    }
                }            
            } else {
                mLog.debug("Resin: cannot find free sever port");
            }
        }
        
        /**
         * Stop thread.
         */
        public void stopResin() { mStop = true; }
    }
}
