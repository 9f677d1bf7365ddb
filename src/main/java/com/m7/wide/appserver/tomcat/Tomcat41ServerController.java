/*
 * Starts, stops and probes a Tomcat 4.1 server as a separate JVM process, driven by keys of a
 * ServerConfiguration that Tomcat41ServerConfiguration.init fills. `start` and `stop` both build a
 * java command line from JAVA_HOME, CLASSPATH, CATALINA_HOME, MAIN_CLASS and CONFIG. `start` adds
 * an optional catalina.base, VM parameters, a JDWP agent and server parameters, and records the
 * result as COMMAND_LINE. `isStarted` does not look at any process; it only tries a TCP connect to
 * DEFAULT_URL.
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
 * Tomcat 4.1 server launcher.
 */
public class Tomcat41ServerController implements ServerController
{
    private static Log mLog = LogMgr.getLog( "debugger.core" );


	/**
	 * Start the Catalina server.
     *
	 * @param serverConfig the server configuration
	 * @param debugMode start the server with debugging on
	 * @return the server process, or null if no process is started
     * @throws IOException
	 */
	public Process start( ServerConfiguration serverConfig, boolean debugMode ) 
        throws IOException
	{
        // build the commands
        ArrayList commandList = new ArrayList();
        commandList.add( (new File( (String) serverConfig.getProperty( "JAVA_HOME" ), "bin/java")).getPath() );
        commandList.add( "-classpath" );
        commandList.add( (String) serverConfig.getProperty( "CLASSPATH" ) );
        commandList.add( "-Dcatalina.home=" + serverConfig.getProperty( "CATALINA_HOME" ) );

        // A missing AUTO_CONFIG counts as false here, unlike the true default that `init` applies.
        boolean autoConfig = ((Boolean)serverConfig.getProperty( "AUTO_CONFIG", Boolean.FALSE )).booleanValue();
        if (autoConfig) {
            commandList.add("-Dcatalina.base=" + serverConfig.getProperty("CATALINA_BASE") );
        }

        // VM parameters must precede the main class so the JVM consumes them instead of passing
        // them to Bootstrap.
        commandList.addAll(Arrays.asList(CommandLine.toArray((String) serverConfig.getProperty("VM_PARAMETERS", ""))));

        if (debugMode) {
            if (ConfigUtil.isSimple( serverConfig )) {
                // In debug mode a simple configuration returns null before COMMAND_LINE is
                // recorded or any process is launched.
                return null;
            }
            else {
                // start the server with the debug option
                commandList.add("-Xdebug");
                // `server=n` makes the JVM connect out to a debugger already listening on
                // JPDA_PORT, and `suspend=n` lets startup continue without waiting.
                commandList.add("-Xrunjdwp:transport=dt_socket,address=" +
                        serverConfig.getProperty("JPDA_PORT") + ",suspend=n,server=n");
            }
        }

		commandList.add( (String) serverConfig.getProperty( "MAIN_CLASS" ) );

        // Everything after the main class goes to Bootstrap: the server.xml path, then
        // SERVER_PARAMETERS, which defaults to "start".
        commandList.add("-config");
        commandList.add((String)serverConfig.getProperty("CONFIG" ));

        commandList.addAll(Arrays.asList(CommandLine.toArray((String)serverConfig.getProperty("SERVER_PARAMETERS", ""))));

        String[] command = (String[])(String[])commandList.toArray(new String[commandList.size()]);

        StringBuffer commandLine = new StringBuffer();
        int n = command.length;
        for (int i = 0; i < n; i++) {
            commandLine.append(command[i]).append(" ");
        }

        // COMMAND_LINE is joined with single spaces plus a trailing space, and is recorded even
        // when the launch below is skipped.
        serverConfig.setProperty("COMMAND_LINE", commandLine.toString());

        // Returns null without launching when the server is unavailable and the configuration is
        // simple.
        if (!ConfigUtil.isAvailable( serverConfig.getServer()) &&
            ConfigUtil.isSimple( serverConfig )) {
            return null;
        }

		Process p = null;
		try {
			// The array form of `exec` passes each element as one argument without shell
			// splitting, so paths with spaces stay intact. The returned process's streams are left
			// to the caller.
			p = Runtime.getRuntime().exec( command );
		} catch (IOException e) {
			mLog.debug( "Start Tomcat 4.1 server", e );
            throw e;
		}
		
		return p;
	}

	/**
	 * Stop the server.
	 *
	 * @param serverConfig the server configuration
	 */
	public void stop( ServerConfiguration serverConfig )
	{
        // Mirrors the start command but omits catalina.base, VM and server parameters, and ends
        // with "stop".
        String[] stopCommand = new String[]{
			(new File( (String) serverConfig.getProperty( "JAVA_HOME" ), "bin/java")).getPath(),
			"-classpath",
			(String) serverConfig.getProperty( "CLASSPATH" ),
			"-Dcatalina.home=" + serverConfig.getProperty( "CATALINA_HOME" ),
			(String) serverConfig.getProperty( "MAIN_CLASS" ),
			"-config",
			(String) serverConfig.getProperty( "CONFIG" ),
			"stop"
		};

		// The logged string is built only when debug logging is enabled.
		if( mLog.isDebugEnabled() )
		{
			StringBuffer commandLine = new StringBuffer();
			int n = stopCommand.length;
			for( int i = 0; i < n; i++ )
			{
				commandLine.append( stopCommand[i] ).append( " " );
			}

			mLog.debug( commandLine.toString() );
		}

		try {
			Process p = Runtime.getRuntime().exec( stopCommand );
			// Reader threads are started on the stop process's output and error streams. `stop`
			// returns without waiting for the process, and a launch failure is only logged.
			new ReaderThread( p.getInputStream(), p ).start();
			new ReaderThread( p.getErrorStream() ).start();
		} catch (IOException e) {
			mLog.debug( "Stop Tomcat 4.1 server", e );
		}
	}

	/**
	 * Returns true if the server is started
	 *
	 * @param serverConfig the server configuration
	 * @return true if the server is started
	 */
	public boolean isStarted( ServerConfiguration serverConfig )
	{
		String startupUrl = (String)serverConfig.getProperty( "DEFAULT_URL" );
		if( startupUrl != null )
		{
			Socket socket = null;
			try {
				URL url = new URL( startupUrl );

				int TIMEOUT = 1000;
				String host = url.getHost();
				int port = url.getPort();

				if( port == -1 )
				{
					port = 80;
				}

				InetSocketAddress addr = new InetSocketAddress( host, port );
				socket = new Socket();
				socket.connect( addr, TIMEOUT );
				return true;
			} catch (IOException e) {
				try {
					// After a failed connect the method pauses 100 ms before returning false.
					Thread.sleep(100);
				} catch (InterruptedException e1) {
				}
			} finally {
				if( socket != null ) {
					try {
						socket.close();
					}
					catch( IOException ignore )
					{
						// do nothing
					}
				}
			}
		}

		return false;
	}
}
