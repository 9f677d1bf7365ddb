package com.m7.wide.appserver.tomcat;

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
 * Builds Tomcat 5 command lines from configuration properties to launch, stop and poll a server
 * process.
 */
public class Tomcat5ServerController implements ServerController {
	/** 
	 * Logger provides the debug ability.
	 */
	private static Log mLog = LogMgr.getLog("debugger.core");

	/**
	 * This method is used to startup server, when you implement this method, note
	 * that the method argument may be either run or debug.
	 * 
	 * @param serverConfig server configuration
	 * @param debugMode If it value is true then server is to be launched in 
	 * 			debug mode else it will run in default mode.
	 * @return The child server process
	 * @throws IOException If an I/O error occurs
	 */
	public Process start(ServerConfiguration serverConfig, boolean debugMode) throws IOException {
		// If this property is set to true, then we append additional arguments to
		// the command.
		boolean autoConfig = ((Boolean)serverConfig.getProperty("AUTO_CONFIG",
				Boolean.FALSE)).booleanValue();

		ArrayList commandList = new ArrayList();

		// Add java command line to startup options
		commandList.add(new File((String)serverConfig.getProperty("JAVA_HOME"), "bin/java").getPath());

		// Add catalina's classpath to startup options
		commandList.add("-classpath");
		commandList.add((String)serverConfig.getProperty("CLASSPATH"));

		// Add catalina home to startup options
		commandList.add("-Dcatalina.home=" + serverConfig.getProperty("CATALINA_HOME"));
		// Add catalina base to startup option if tomcat is configured
		if( autoConfig) {
			commandList.add("-Dcatalina.base=" + serverConfig.getProperty("CATALINA_BASE"));
		}

		// Add additional parameters to startup options
		String vmParameters = (String)serverConfig.getProperty("VM_PARAMETERS",""); 
		// VM parameters must stay before MAIN_CLASS so the JVM reads them. Parameters after the
		// main class go to Tomcat instead.
		commandList.addAll(Arrays.asList(CommandLine.toArray(vmParameters)));

		// In debug mode a simple configuration returns null before any command is recorded, so
		// COMMAND_LINE stays unset.
		if(debugMode) {
			// if this is a simple server properties then we do not execute the start server command.
			if(ConfigUtil.isSimple(serverConfig))
				return null;

			commandList.add("-Xdebug");
			// suspend=n lets the server run without waiting for a debugger, and server=n makes the
			// JVM connect out to a debugger already listening on JPDA_PORT.
			commandList.add("-Xrunjdwp:transport=dt_socket,address=" 
					+ serverConfig.getProperty("JPDA_PORT") + ",suspend=n,server=n");
		}

		// Add server main class
		commandList.add((String)serverConfig.getProperty("MAIN_CLASS"));

		// Add configuration file to startup options
		commandList.add("-config");
		commandList.add((String)serverConfig.getProperty("CONFIG"));

		// Add additional parameters to startup options
		String serverParameters = (String)serverConfig.getProperty("SERVER_PARAMETERS","");
		commandList.addAll(Arrays.asList(CommandLine.toArray(serverParameters)));

		String[] command = (String[])commandList.toArray(new String[commandList.size()]);
		StringBuffer commandLine = new StringBuffer();
		for(int i = 0, n = command.length ; i < n ; ++i)
			commandLine.append(command[i]).append(" ");
		// Recorded before the availability check, so it is set even when no process is launched.
		// Each part is followed by a space, e.g. "java -classpath cp ... ".
		serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

		Process p = null;
		// Outside debug mode, the launch is skipped only when the server is unavailable and the
		// configuration is simple.
		if((!ConfigUtil.isAvailable(serverConfig.getServer())) && ConfigUtil.isSimple(serverConfig))
		{
			// if this is a simple server properties then we do not execute the start server command.
			return null;
		}
		else
		{
			try
			{
				// The array form passes each element as one argument, so paths containing spaces
				// are not split.
				p = Runtime.getRuntime().exec(command);
			}
			catch(IOException e)
			{
				mLog.debug("Start Tomcat 5 server", e);
				// The failure is logged and still reaches the caller.
				throw e;
			}
		}
		return p;
	}

	/**
	 * This method is used to stop server.
	 * 
	 * @param serverConfig server configuration
	 */
	public void stop(ServerConfiguration serverConfig)
	{
		// 	Add java command line to startup options
		String[] stopCommand = new String[] {
				new File((String)serverConfig.getProperty("JAVA_HOME"), "bin/java").getPath(),
				"-classpath",
				(String)serverConfig.getProperty("CLASSPATH"),
				"-Dcatalina.home=" + serverConfig.getProperty("CATALINA_HOME"),
				(String)serverConfig.getProperty("MAIN_CLASS"),
				"-config", (String)serverConfig.getProperty("CONFIG"),
				"stop"
		};

		if( mLog.isDebugEnabled() ){
			StringBuffer commandLine = new StringBuffer();
			for(int i = 0, n = stopCommand.length ; i < n ; ++i)
				commandLine.append(stopCommand[i]).append(" ");
			mLog.debug(commandLine.toString());
		}

		try
		{
			// Both output streams are drained so the child cannot block on a full pipe. Launch
			// failures are only logged, and stop never throws.
			Process p = Runtime.getRuntime().exec(stopCommand);
			// Consumes the process output
			new ReaderThread(p.getInputStream(), p).start();
			// Consumes the process error output
			new ReaderThread(p.getErrorStream()).start();
		}
		catch(IOException e)
		{
			mLog.debug("Stop Tomcat 5 server", e);
		}
	}

	/**
	 * This method is used to check the server status
	 * 
	 * @param serverConfig server configuration
	 * @return Whether the server is started or not
	 */
	public boolean isStarted(ServerConfiguration serverConfig) {
		String startupUrl = (String)serverConfig.getProperty("DEFAULT_URL");
		// A nonzero LISTEN_PORT overrides the URL's port. The default "0" means the URL's port is
		// used.
		final int listenPort = Integer.parseInt((String)serverConfig.getProperty("LISTEN_PORT", "0"));

		// Without DEFAULT_URL the server is always reported as not started.
		if (startupUrl != null) {
			Socket socket = null;
			DataOutputStream os = null;
			InputStream is = null;

			try {
				URL url = new URL(startupUrl);
				final int TIMEOUT = 1000;
				String host = url.getHost();
				int port = listenPort != 0 ? listenPort : url.getPort();

				// Assume HTTP if port is not specified
				if (port == -1) {
					// URL.getPort() returns -1 when the URL names no port.
					port = 80;
				}

				InetSocketAddress addr = new InetSocketAddress(host, port);
				socket = new Socket();
				// Both connecting and reading are bounded at 1000 ms.
				socket.connect(addr, TIMEOUT);
				socket.setSoTimeout(TIMEOUT);

				os = new DataOutputStream(socket.getOutputStream());
				is = socket.getInputStream();
				Charset charset = Charset.forName("ISO-8859-1");
				// Any first byte, or end of stream, counts as started, whatever the response
				// status. A malformed URL is also an IOException and yields false.
				os.write(charset.encode("HEAD /_wstudio_check_server_status HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n\r\n")
						.array());
				os.flush();

				// Just try to read one byte; we're not going to actually use it
				is.read();
				return true;
			} catch (IOException e) {
				// Wait a little before trying again
				mLog.debug("Server Status : " + e.getMessage());
				try {
					// A failed probe pauses 100 ms so that repeated calls are spaced.
					Thread.sleep(100);
				} catch (InterruptedException ignore) { }
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException ignore) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException ignore) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException ignore) {
					}
				}
			}
		}

		return false;
	}
}
