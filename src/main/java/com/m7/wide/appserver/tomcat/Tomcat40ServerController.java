/*
 * Builds a Tomcat 4.0 launch command from the configuration's properties and runs it as a child
 * process, stops the server by running the same main class with a "stop" argument, and reports it
 * as started when a TCP connection to DEFAULT_URL succeeds. Every value is read from the passed
 * ServerConfiguration, and the only property written back is COMMAND_LINE.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.appserver.util.CommandLine;
import com.m7.wide.appserver.util.ConfigUtil;
import com.m7.wide.appserver.util.ReaderThread;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;

/**
 * ServerController implementation for Tomcat 4.0 server.
 */
public class Tomcat40ServerController implements ServerController {

   private static Log mLog;

   static {
      // One logger is shared by all instances and used only for debug output on failures and stop
      // commands.
      mLog = LogMgr.getLog("debugger.core");
   }

   /**
    * Constructor
    */
   public Tomcat40ServerController() {
   }

   /**
    * Start Tomcat server according to the given config.
    */
   public Process start(ServerConfiguration serverConfig, boolean debugMode) throws IOException {
      // Order matters here: JVM options must come before MAIN_CLASS, and everything after it is
      // passed to Tomcat's main method.
      ArrayList commandList = new ArrayList();

      // java part
      File exec = new File((String)serverConfig.getProperty("JAVA_HOME"),
                           "bin/java");
      commandList.add(exec.getPath());
      commandList.add("-classpath");
      commandList.add((String)serverConfig.getProperty("CLASSPATH"));
      commandList.add("-Dcatalina.home=" + serverConfig.getProperty("CATALINA_HOME"));
      // A missing AUTO_CONFIG counts as false, so catalina.base is passed only when the flag is
      // explicitly true.
      boolean autoConfig = ((Boolean)serverConfig.getProperty("AUTO_CONFIG",
                                                         Boolean.FALSE)).booleanValue();
      if (autoConfig) {
         commandList.add("-Dcatalina.base=" + serverConfig.getProperty("CATALINA_BASE"));
      }
      commandList.addAll(Arrays.asList(CommandLine.toArray((String)serverConfig.getProperty("VM_PARAMETERS", ""))));
      // debug part
      if (debugMode) {
         // In debug mode a simple configuration returns null before the command is finished, so
         // COMMAND_LINE is left unchanged and no process starts.
         if (ConfigUtil.isSimple(serverConfig)) {
            return null;
         }
         commandList.add("-Xdebug");
         // With server=n the JVM connects out to a debugger that must already be listening on
         // JPDA_PORT, and suspend=n lets the server run without waiting for it.
         commandList.add("-Xrunjdwp:transport=dt_socket," +
                         "address=" + serverConfig.getProperty("JPDA_PORT") + ",suspend=n,server=n");
      }
      // main part, Tomcat specific
      commandList.add((String)serverConfig.getProperty("MAIN_CLASS"));
      commandList.add("-config");
      commandList.add((String)serverConfig.getProperty("CONFIG"));
      commandList.addAll(Arrays.asList(CommandLine.toArray((String)serverConfig.getProperty("SERVER_PARAMETERS", ""))));

      // construct command
      String[] command = (String[])commandList.toArray(new String[commandList.size()]);

      // Each part is followed by a space, so ["java", "-classpath", "cp"] gives "java -classpath
      // cp " with a trailing space.
      StringBuffer commandLine = new StringBuffer();
      for (int i = 0, n = command.length; i < n; i++) {
         commandLine.append(command[i]).append(" ");
      }
      // This is stored before the availability check, so the command line is recorded even when
      // null is returned below.
      serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

      if (!ConfigUtil.isAvailable(serverConfig.getServer()) &&
          ConfigUtil.isSimple(serverConfig)) {
         return null;
      }

      Process p = null;
      try {
         // Passing an array makes each element one argument, so paths with spaces are not split.
         p = Runtime.getRuntime().exec(command);
      } catch (IOException e) {
         // The failure is logged and then rethrown to the caller.
         mLog.debug("Start Tomcat 4.0 server", e);
         throw e;
      }

      return p;
   }

   /**
    * Stop the server.
    */
   public void stop(ServerConfiguration serverConfig) {
      // Mirrors the start command but leaves out catalina.base, VM_PARAMETERS and the debug
      // options, and ends with "stop".
      String[] stopCommand = {
         new File((String)serverConfig.getProperty("JAVA_HOME"),
                  "bin/java").getPath(),
         "-classpath",
         (String)serverConfig.getProperty("CLASSPATH"),
         "-Dcatalina.home=" + serverConfig.getProperty("CATALINA_HOME"),
         (String)serverConfig.getProperty("MAIN_CLASS"),
         "-config",
         (String)serverConfig.getProperty("CONFIG"),
         "stop"
      };
      if (mLog.isDebugEnabled()) {
         StringBuffer commandLine = new StringBuffer();
         for (int i = 0, n = stopCommand.length; i < n; i++) {
            commandLine.append(stopCommand[i]).append(" ");
         }
         mLog.debug(commandLine.toString());
      }
      Process p = null;
      try {
         p = Runtime.getRuntime().exec(stopCommand);
         // Reader threads consume the child's output and error streams, because an unread pipe can
         // block the process.
         new ReaderThread(p.getInputStream(), p).start();
         new ReaderThread(p.getErrorStream()).start();
      } catch (IOException e) {
         // A failed stop is only logged, and the method still returns normally.
         mLog.debug("Stop Tomcat 4.0 server", e);
      }
   }

   // started if the default URL accepts a connection
   public boolean isStarted(ServerConfiguration serverConfig) {
      String startupUrl = (String)serverConfig.getProperty("DEFAULT_URL");
      // With no DEFAULT_URL the server is never reported as started.
      if (startupUrl != null) {
         Socket socket = null;
         try {
            URL url = new URL(startupUrl);
            final int TIMEOUT = 1000;
            String host = url.getHost();
            int port = url.getPort();
            if (port == -1) {
               port = 80;
            }
            InetSocketAddress addr = new InetSocketAddress(host, port);
            socket = new Socket();
            socket.connect(addr, TIMEOUT);
            return true;
         } catch (IOException e) {
            try {
               // A failed connection pauses 100 ms before returning false, and an interrupt during
               // that pause is ignored.
               Thread.sleep(100);
            } catch (InterruptedException x) {}
         } finally {
            // This also runs after the successful return, so the probe socket is always closed.
            if (socket != null) {
               try {
                  socket.close();
               } catch (IOException x) {}
            }
         }
      }
      return false;
   }
}
