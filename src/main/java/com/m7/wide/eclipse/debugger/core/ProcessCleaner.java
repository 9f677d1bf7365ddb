/*
 * Shutdown-hook thread that logs, then destroys the wrapped process when run.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.WideDebugger;

class ProcessCleaner extends Thread
{
	private final Process mProcess;
	
	ProcessCleaner(Process p)
	{
		mProcess = p;
	}
	
	public void run() 
	{
		WideDebugger.log("Process killed");
		mProcess.destroy();
	}
}
