/*
 * Launches, stops and polls a WebSphere 5 server by building java command lines from a
 * ServerConfiguration's properties and running them with WAS_HOME/bin as the working directory.
 * Each of start, stop and isStarted builds an argument list and a space-joined copy of it, which
 * start stores as COMMAND_LINE and the others log. Before exec, each argument then goes through
 * stripQuotes. escapeSpaces and stripQuotes work as a pair: escapeSpaces adds quotes only on
 * Windows, and stripQuotes removes them only on other systems. start wraps the launched process in
 * a WebSphereProcess, and isStarted searches the status tool's output for a STARTED message naming
 * the server.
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

public class WebSphere5ServerController implements ServerController
{
	/**
	 * One logger shared by all instances; exec failures are logged here at debug level.
	 */
	private static Log mLog = LogMgr.getLog("debugger.core");

	public WebSphere5ServerController()
	{
	}

	/**
	 * COMMAND_LINE is set before the availability check, so it is filled in even when nothing is
	 * launched; an IOException from exec is logged and then rethrown to the caller.
	 */
	public Process start(ServerConfiguration serverConfig, boolean debugMode) throws IOException
	{
		ArrayList commandList = new ArrayList();

		commandList.add(getJavaExe(serverConfig));
		commandList.add("-classpath");
		// On Windows the classpath is quoted and keeps its quotes in the exec argument; on other
		// systems the loop below strips quotes only if the property value itself was quoted.
		commandList.add(escapeSpaces((String) serverConfig.
				getProperty("CLASSPATH")));
		// VM_PARAMETERS defaults to an empty string and is split by CommandLine.toArray into
		// separate arguments.
		commandList.addAll(Arrays.asList(CommandLine.toArray((String)
				serverConfig.getProperty("VM_PARAMETERS", ""))));

		// With server=n the JVM connects out to a debugger listening on JPDA_PORT, and suspend=n
		// lets startup go on without waiting for it.
		if (debugMode)
		{
			commandList.add("-Xdebug");
			commandList.add("-Xnoagent");
			commandList.add("-Djava.compiler=NONE");
			commandList.add("-Xrunjdwp:transport=dt_socket,address=" +
							serverConfig.getProperty("JPDA_PORT") +
							",suspend=n,server=n");
		}

		// WSLauncher is the main class; WsServer is its first argument, followed by the
		// SERVER_PARAMETERS tokens.
		commandList.add("com.ibm.ws.bootstrap.WSLauncher");
		commandList.add("com.ibm.ws.runtime.WsServer");
		commandList.addAll(Arrays.asList(CommandLine.toArray((String)
				serverConfig.getProperty("SERVER_PARAMETERS", ""))));

		String command[] = new String[commandList.size()];
		command = (String[]) commandList.toArray(command);

		StringBuffer commandLine = new StringBuffer();
		// The display copy keeps each argument as built, while the exec array gets the stripped
		// form; e.g. off Windows an argument "\"/opt/a b\"" is shown quoted but passed as /opt/a
		// b.
		for (int i = 0, n = command.length; i < n; i++)
		{
			commandLine.append(command[i]).append(" ");
			command[i] = stripQuotes(command[i]);
		}
		serverConfig.setProperty("COMMAND_LINE",
				commandLine.toString());

		if (!ConfigUtil.isAvailable(serverConfig.getServer()) && ConfigUtil.isSimple(serverConfig))
		{
			// Server not available in a simple configuration: nothing is launched.
			return null;
		}

		Process p = null;
		try
		{
			// A null environment makes the child inherit this process's environment.
			p = Runtime.getRuntime().exec(command, null,
					new File((String) serverConfig.getProperty(
					"WAS_HOME"), "bin"));
		}
		catch (IOException e)
		{
			mLog.debug("Start WebSphere 5 server", e);
			throw e;
		}

		if (p != null)
		{
			p = new WebSphereProcess(p, serverConfig);
		}
		return p;
	}

	/**
	 * Builds JAVA_HOME/bin/java without any file suffix; e.g. JAVA_HOME /opt/jdk gives
	 * /opt/jdk/bin/java.
	 */
	private String getJavaExe(ServerConfiguration serverConfig)
	{
		String javaExe = new File(new File((String) serverConfig.getProperty(
								"JAVA_HOME"), "bin"), "java").getPath();
		return javaExe;
	}

	/**
	 * Wrap the specified String in double quotes on Windows; elsewhere it is
	 * returned unchanged.
	 *
	 * @param string the String to escape.
	 * @return the escaped String.
	 */
	private String escapeSpaces(String string)
	{
		if (OSUtil.isWindows())
		{
			return "\"" + string + "\"";
		}
		return string;
	}

	/**
	 * Remove quotes if there are quotes around the command argument and it isn't
	 * Windows.
	 * @param string the string to modify.
	 * @return the stripped string.
	 */
	private String stripQuotes(String string)
	{
		// The length check keeps a lone quote character from counting as both opening and closing
		// quote; "\"a b\"" becomes a b, while "\"" is returned unchanged.
		if (!OSUtil.isWindows() && string.length() > 1 &&
			string.startsWith("\"") && string.endsWith("\""))
		{
			string = string.substring(1, string.length() - 1);
		}
		return string;
	}

	/**
	 * Runs WsServerStop with the same classpath, VM and server parameters as start, without debug
	 * options; it returns once exec has been issued, without waiting for the stop tool, and an
	 * exec failure is only logged.
	 */
	public void stop(ServerConfiguration serverConfig)
	{
		ArrayList commandList = new ArrayList();

		commandList.add(getJavaExe(serverConfig));
		commandList.add("-classpath");
		commandList.add((String) serverConfig.getProperty("CLASSPATH"));
		commandList.addAll(Arrays.asList(CommandLine.toArray((String)
				serverConfig.getProperty("VM_PARAMETERS", ""))));

		commandList.add("com.ibm.ws.bootstrap.WSLauncher");
		commandList.add("com.ibm.ws.management.tools.WsServerStop");
		commandList.addAll(Arrays.asList(CommandLine.toArray((String)
				serverConfig.getProperty("SERVER_PARAMETERS", ""))));

		String command[] = new String[commandList.size()];
		command = (String[]) commandList.toArray(command);

		StringBuffer commandLine = new StringBuffer();
		for (int i = 0, n = command.length; i < n; i++)
		{
			commandLine.append(command[i]).append(" ");
			command[i] = stripQuotes(command[i]);
		}
		mLog.debug(commandLine.toString());

		Process p = null;
		try
		{
			p = Runtime.getRuntime().exec(command, null,
					new File((String) serverConfig.getProperty(
					"WAS_HOME"), "bin"));
		}
		catch (IOException e)
		{
			mLog.debug("Stop WebSphere 5 server", e);
		}
	}

	/**
	 * Runs the ServerStatus tool for CONFIG_ROOT, cell, node and server name and returns true only
	 * when its output contains the STARTED line for SERVER_NAME; if exec fails, result stays empty
	 * and the answer is false.
	 */
	public boolean isStarted(ServerConfiguration serverConfig)
	{
		ArrayList commandList = new ArrayList();

		commandList.add(getJavaExe(serverConfig));
		commandList.add("-classpath");
		commandList.add(escapeSpaces((String) serverConfig.
				getProperty("CLASSPATH")));

		String clientSoap =
				(String) serverConfig.getProperty("CLIENTSOAP");
		String clientSas =
				(String) serverConfig.getProperty("CLIENTSAS");
		String extDir =
				(String) serverConfig.getProperty("WAS_EXT_DIRS");
		String wasHome =
				(String) serverConfig.getProperty("WAS_HOME");
		String configRoot =
				(String) serverConfig.getProperty("CONFIG_ROOT");
		String wasCell =
				(String) serverConfig.getProperty("WAS_CELL");
		String wasNode =
				(String) serverConfig.getProperty("WAS_NODE");
		String serverName =
				(String) serverConfig.getProperty("SERVER_NAME");
		String userInstallProp =
				(String) serverConfig.getProperty("USER_INSTALL_PROP");

		// The SOAP and SAS client properties are optional and are added only when non-empty.
		if (clientSoap != null && clientSoap.length() > 0)
		{
			commandList.add(escapeSpaces(clientSoap));
		}

		if (clientSas != null && clientSas.length() > 0)
		{
			commandList.add(escapeSpaces(clientSas));
		}

		// The extension-directory and install-root system properties are always added, each quoted
		// as a whole on Windows.
		commandList.add(escapeSpaces("-Dws.ext.dirs=" + extDir));
		if (userInstallProp != null && userInstallProp.length() > 0)
		{
			commandList.add(escapeSpaces(userInstallProp));
		}

		commandList.add(escapeSpaces("-Dwas.install.root=" + wasHome));

		commandList.add("com.ibm.ws.bootstrap.WSLauncher");
		commandList.add("com.ibm.ws.management.tools.ServerStatus");

		commandList.add(escapeSpaces(configRoot));
		commandList.add(wasCell);
		commandList.add(wasNode);
		commandList.add(serverName);

		String command[] = new String[commandList.size()];
		command = (String[]) commandList.toArray(command);

		StringBuffer commandLine = new StringBuffer();
		for (int i = 0, n = command.length; i < n; i++)
		{
			commandLine.append(command[i]).append(" ");
			command[i] = stripQuotes(command[i]);
		}
		mLog.debug(commandLine.toString());

		String result = "";
		try
		{
			Process p = Runtime.getRuntime().exec(command, null,
					new File(wasHome, "bin"));

			// Standard output is read through a ReaderThread whose getResult supplies the text
			// searched below; standard error gets its own ReaderThread.
			ReaderThread out = new ReaderThread(p.getInputStream(), p, true);
			out.start();

			ReaderThread err = new ReaderThread(p.getErrorStream());
			err.start();

			result = out.getResult();
		}
		catch (IOException e)
		{
			mLog.debug(e);
		}

		// For SERVER_NAME server1 this looks for: The Application Server "server1" is STARTED.
		boolean started = result.indexOf("The Application Server \"" +
				serverName + "\" is STARTED") != -1;
		// The status messages are written only when debug logging is enabled.
		if (mLog.isDebugEnabled())
		{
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
