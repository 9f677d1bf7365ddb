/*
 * Wraps a launched server process so the debugger can use it as a Process while tracking its
 * server and debug configurations. Construction registers the instance under a generated id in a
 * static map and adds a shutdown hook that destroys the child. It also activates the
 * configurations with ApplicationServerManager and puts a header in front of the process output.
 * exitValue, waitFor and destroy forward to the wrapped process and deactivate the server
 * configuration once it has ended. cleanUp drops finished processes from the map, and getProcess
 * looks one up by id.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.sun.jdi.VirtualMachine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This object represents a Server Process
 */
public class ServerProcess extends Process 
{	
	private static final String SEPARATOR = System.getProperty( "line.separator", "" );
	/**
	 * Evaluated before the constructor body runs, so the instance is in the map before mProcess
	 * and the configurations are assigned.
	 */
	private final String mProcessId = createNewId();

	private static Map mProcessMap = new HashMap(3);
	
	private VirtualMachine mVirtualMachine;		
	private Process mProcess;
	private ServerConfiguration 	mServerConfig;	
	private DebugConfiguration	mDebugConfig;
	private final ProcessCleaner mCleaner;
	
	/**
	 * Shared counter, incremented only inside the mProcessMap lock. It yields the ids
	 * ServerProcess_1, ServerProcess_2 and so on.
	 */
	private static int mCount = 0;
	
	private SequenceInputStream mSequenceInput;
	
	public ServerProcess(Process p, ServerConfiguration serverConfig, DebugConfiguration debugConfig)
	{
		mProcess = p;
		mServerConfig = serverConfig;
		mDebugConfig = debugConfig;

		// Header example: COMMAND_LINE "run", WARNINGS "w" and an empty INFO give run, separator,
		// separator, w, separator.
		String message = (String)serverConfig.getProperty("COMMAND_LINE","") + SEPARATOR;
		String warnings = (String)serverConfig.getProperty("WARNINGS","");
		if ( warnings!=null && warnings.length()>0 )
			message += SEPARATOR + warnings + SEPARATOR;
		
		String info = (String)serverConfig.getProperty("INFO","");
		if ( info!=null && info.length()>0 )
			message += SEPARATOR + info + SEPARATOR;
		
		ByteArrayInputStream headerInputStream = new ByteArrayInputStream(message.getBytes());

		mCleaner = new ProcessCleaner(p);
		// destroys the process when the JVM shuts down
		Runtime.getRuntime().addShutdownHook(mCleaner);
		ApplicationServerManager.getInstance().activate(serverConfig, debugConfig);
		// Readers get the header bytes first, then the live process output once the header is used
		// up.
		mSequenceInput = new SequenceInputStream(headerInputStream,mProcess.getInputStream());
	}
	
	public int exitValue()
	{
		int exitValue = 0;
		try
		{
			// Throws IllegalThreadStateException while the process still runs, in which case the
			// configuration stays active.
			exitValue = mProcess.exitValue();
			ApplicationServerManager.getInstance().deactivate(mServerConfig);
		}
		catch (IllegalThreadStateException e)
		{
			throw e;
		}
		return exitValue;
	}
	
	public int waitFor() throws InterruptedException
	{
		int exit = mProcess.waitFor();
		
		cleanUp();
		
		ApplicationServerManager.getInstance().deactivate(mServerConfig);
		return exit;
	}
	
	public void destroy()
	{
		mProcess.destroy();
		
		cleanUp();
		
		ApplicationServerManager.getInstance().deactivate(mServerConfig);
		
		// Removing the hook stops a shutdown from destroying the already destroyed process again.
		Runtime.getRuntime().removeShutdownHook(mCleaner);
	}
	
	public InputStream getErrorStream()
	{
		return mProcess.getErrorStream();
	}
	
	public InputStream getInputStream()
	{
		return mSequenceInput;
	}
	
	public OutputStream getOutputStream()
	{
		return mProcess.getOutputStream();
	}
	
	public void setVm(VirtualMachine vm)
	{
		mVirtualMachine = vm;
	}
	public VirtualMachine getVm()
			{
		return mVirtualMachine;
	}
	
	public ServerConfiguration getServerConfig()
	{
		return mServerConfig;
	}
	public DebugConfiguration getDebugConfig()
	{
		return mDebugConfig;
	}
	public String processId()
	{
		return mProcessId;
	}
	
	private String createNewId() 
	{
		String id;
		synchronized (mProcessMap)
		{
			id = "ServerProcess_" + Integer.toString(++mCount);
			// There is a memory leak risk here in case the processes do not terminate
			// normally.
			cleanUp();
			
			mProcessMap.put(id,this);
		}
		
		return id;
	}
	
	public void cleanUp()
	{
		synchronized (mProcessMap)
		{
			Iterator iter = mProcessMap.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry element = (Map.Entry) iter.next();
				ServerProcess p = (ServerProcess) element.getValue();
				try
				{
					// Probe for liveness. A finished process returns normally, is removed, and its
					// configuration is deactivated by exitValue. A running one throws and stays in
					// the map.
					p.exitValue();
					iter.remove();
				}
				catch (IllegalThreadStateException e)
				{
				}
			}
		}
	}

	public static ServerProcess getProcess(String id)
	{
		ServerProcess p;
		synchronized (mProcessMap)
		{
			p = (ServerProcess) mProcessMap.get(id);
		}
		return p;
	}
}
