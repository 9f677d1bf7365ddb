/*
 * Starts, stops and polls a local WebLogic 9 server by running separate JVM processes whose
 * command lines come from a ServerConfiguration's properties. start launches weblogic.Server
 * directly and records the full command in the COMMAND_LINE property. stop and isStarted both go
 * through adminCommand, which runs weblogic.Admin against LISTEN_ADDRESS:LISTEN_PORT. isStarted
 * then looks for the server state in that tool's output. Every process runs with DOMAIN_DIRECTORY
 * as its working directory.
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

/**
 * The class to control WebLogic 9 servers.
 */
public class WebLogic9ServerController implements ServerController {
  private static Log mLog = LogMgr.getLog("debugger.core");

  /**
   * Constructs a command line for starting a WebLogic 9 server and starts it,
   * according to configuration parameters from a specified ServerConfiguration.
   * 
   * @param serverConfig the server configuration
   * @return process of started WebLogic server
   * @throws IOException if an error while starting WebLogic server occurs
   */
  public Process start(ServerConfiguration serverConfig, boolean debugMode)
      throws IOException {
    // Defaults to "" so the length check below needs no null test.
    String user = (String)serverConfig.getProperty(WebLogic9ServerConfiguration.USER_NAME, "");
    ArrayList commandList = new ArrayList();
    // The launcher is <JDK_HOME>/bin/java; the system properties that follow set WebLogic's home,
    // config file, server name and listen address and port.
    commandList.add(new File(new File((String)serverConfig
        .getProperty(WebLogic9ServerConfiguration.JDK_HOME), "bin"), "java")
        .getPath());
    commandList.add("-classpath");
    commandList.add((String)serverConfig
        .getProperty("CLASSPATH"));
    commandList.add("-Dbea.home="
        + serverConfig.getProperty(WebLogic9ServerConfiguration.BEA_HOME));
    commandList.add("-Dweblogic.ConfigFile="
        + serverConfig.getProperty("CONFIG", "config/config.xml"));
    commandList.add("-Dweblogic.Name="
        + serverConfig.getProperty(WebLogic9ServerConfiguration.SERVER_NAME));
    commandList.add("-Dweblogic.ListenAddress="
        + serverConfig.getProperty("LISTEN_ADDRESS"));
    commandList.add("-Dweblogic.ListenPort="
        + serverConfig.getProperty("LISTEN_PORT"));
    commandList.addAll(Arrays.asList(CommandLine
        .toArray((String)serverConfig
            .getProperty("VM_PARAMETERS", ""))));

    // Credentials are passed only when a user name is set; an empty user name omits both the user
    // name and the password.
    if (user.length() > 0) {
      commandList.add("-Dweblogic.management.password="
          + serverConfig.getProperty(WebLogic9ServerConfiguration.PASSWORD));
      commandList.add("-Dweblogic.management.username=" + user);
    }

    // JDWP with server=n makes the started JVM connect out to a debugger on JPDA_PORT, and
    // suspend=n lets the server start without waiting for it.
    if (debugMode) {
      commandList.add("-Xdebug");
      commandList.add("-Xnoagent");
      commandList.add("-Djava.compiler=NONE");
      commandList
          .add("-Xrunjdwp:transport=dt_socket,address="
              + serverConfig.getProperty("JPDA_PORT")
              + ",suspend=n,server=n");
    }

    commandList.add("-XX:MaxPermSize=128M");
    commandList.add("weblogic.Server");
    commandList.addAll(Arrays.asList(CommandLine
        .toArray((String)serverConfig.getProperty(
            "SERVER_PARAMETERS", ""))));

    String[] command = (String[])commandList.toArray(new String[commandList
        .size()]);

    StringBuffer commandLine = new StringBuffer();

    for (int i = 0, n = command.length; i < n; i++) {
      commandLine.append(command[i]).append(" ");
    }
    // COMMAND_LINE is recorded before the availability check, so it is set even when no process is
    // started.
    serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

    // When both ConfigUtil checks hold, start returns null without launching anything, so callers
    // must handle a null Process.
    if (!ConfigUtil.isAvailable(serverConfig.getServer())
        && ConfigUtil.isSimple(serverConfig)) {
      return null;
    }

    Process p;
    try {
      // A null environment makes the child inherit this JVM's environment; the working directory
      // is DOMAIN_DIRECTORY.
      p = Runtime.getRuntime().exec(
          command,
          null,
          new File((String)serverConfig
              .getProperty(WebLogic9ServerConfiguration.DOMAIN_DIRECTORY)));
    }
    catch (IOException e) {
      mLog.debug("Start WebLogic 9 server", e);

      // Rethrown after logging, so the caller still sees the launch failure.
      throw e;
    }

    return p;
  }

  /**
   * Constructs a command line for stopping a WebLogic 9 server and stops it,
   * according to configuration parameters from a specified ServerConfiguration.
   * 
   * @param serverConfig the server configuration
   */
  public void stop(ServerConfiguration serverConfig) {
    // Failures are only logged at debug level; stop never throws and does not report whether the
    // shutdown worked.
    adminCommand(serverConfig, "FORCESHUTDOWN", "Stop WebLogic 9 server");
  }

  private void adminCommand(ServerConfiguration serverConfig,
      String adminCommand, String errorMessage) {
    adminCommand(serverConfig, adminCommand, errorMessage, null);
  }

  /**
   * Runs "java -classpath <CLASSPATH> weblogic.Admin -url localhost:7001 GETSTATE", for example,
   * adding -username and -password when a user name is set. Output is captured into result only
   * when result is non-null.
   */
  private void adminCommand(ServerConfiguration serverConfig,
      String adminCommand, String errorMessage, StringBuffer result) {
    String user = (String)serverConfig.getProperty(WebLogic9ServerConfiguration.USER_NAME, "");

    ArrayList commandList = new ArrayList();
    commandList.add(new File(new File((String)serverConfig
        .getProperty(WebLogic9ServerConfiguration.JDK_HOME), "bin"), "java")
        .getPath());
    commandList.add("-classpath");
    commandList.add((String)serverConfig
        .getProperty("CLASSPATH"));
    commandList.add("weblogic.Admin");
    commandList.add("-url");
    commandList.add((String)serverConfig
        .getProperty("LISTEN_ADDRESS")
        + ":"
        + (String)serverConfig.getProperty("LISTEN_PORT"));
    commandList.add(adminCommand);

    if (user.length() > 0) {
      commandList.add("-username");
      commandList.add((String)serverConfig.getProperty(WebLogic9ServerConfiguration.USER_NAME));
      commandList.add("-password");
      commandList.add((String)serverConfig.getProperty(WebLogic9ServerConfiguration.PASSWORD));
    }

    String[] stopCommand = (String[])commandList
        .toArray(new String[commandList.size()]);

    if (mLog.isDebugEnabled()) {
      StringBuffer commandLine = new StringBuffer();

      for (int i = 0, n = stopCommand.length; i < n; i++) {
        commandLine.append(stopCommand[i]).append(" ");
      }
    }

    try {
      Process p = Runtime.getRuntime().exec(
          stopCommand,
          null,
          new File((String)serverConfig
              .getProperty(WebLogic9ServerConfiguration.DOMAIN_DIRECTORY)));
      // The third argument asks the reader to keep the output only when a caller wants the result.
      ReaderThread out = new ReaderThread(p.getInputStream(), p,
          (result != null));
      out.start();

      // Need to read the error stream whilst reading the inputstream, but dont
      // have to do anything with the result
      new ReaderThread(p.getErrorStream()).start();

      if (result != null) {
        result.append(out.getResult());
      }
    }
    catch (IOException e) {
      mLog.debug(errorMessage, e);
    }
  }

  /**
   * Determines, is a specified server started of not.
   * 
   * @param serverConfig the server configuration
   * @return <code>true</code> if the specified WebLogic server is started
   */
  public boolean isStarted(ServerConfiguration serverConfig) {
    StringBuffer result = new StringBuffer();
    adminCommand(serverConfig, "GETSTATE", "WebLogic 9 get state", result);

    // A failed launch leaves result empty, so the server is then reported as not started.
    return result.indexOf(": RUNNING") != -1;
  }
}
