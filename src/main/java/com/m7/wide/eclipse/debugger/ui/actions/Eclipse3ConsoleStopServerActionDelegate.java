/*
 * Finds the process behind the console view this action belongs to. The view must be an
 * IConsoleView showing a ProcessConsole, and the process is returned only if its SERVER_PROCESS_ID
 * attribute names a registered ServerProcess; in every other case getProcess returns null, which
 * makes the inherited getSelection empty.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ServerProcess;

import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.internal.ui.views.console.ProcessConsole;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;

public class Eclipse3ConsoleStopServerActionDelegate extends ConsoleStopServerActionDelegate {

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.ui.actions.ConsoleStopServerActionDelegate#getProcess()
	 */
	public IProcess getProcess() {
		IProcess process = null;
		IViewPart view = super.getView();
		if(view instanceof IConsoleView){
			IConsoleView consoleView = (IConsoleView) view;
			IConsole console = consoleView.getConsole();
			// Any other console kind leaves process null.
			if(console instanceof ProcessConsole){
				ProcessConsole processConsole = (ProcessConsole) console;
				process = processConsole.getProcess();
				if(process != null){
					String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
					ServerProcess serverProcess = null;
					if(processId != null){
						serverProcess = ServerProcess.getProcess(processId);
					}
					// only processes backed by a server process are returned
					if(serverProcess == null){
						process = null;
					}
				}
			}
		}
		return process;
	}
}
