/*
 * Action delegate that stops the server process tied to a given Eclipse process.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ServerProcess;
import com.m7.wide.eclipse.debugger.ui.actions.ConsoleStopServerActionDelegate;

import org.eclipse.debug.core.model.IProcess;

public class WebAppStopServerActionDelegate extends ConsoleStopServerActionDelegate {

	IProcess process= null;
	
	public WebAppStopServerActionDelegate(IProcess process) {
		this.process = process;
	}
	
	public IProcess getProcess() {
		return process;
	}

	public void doAction() {
		
		IProcess process = getProcess();
		if (process != null) {
			// Resolves the process's server-process id attribute to a ServerProcess; if the
			// attribute or the lookup is null, nothing is stopped.
			String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
			if (processId != null) {
				ServerProcess serverProcess = ServerProcess.getProcess(processId);
				if (serverProcess != null)
					stop(serverProcess);
			}
		}

	}

}
