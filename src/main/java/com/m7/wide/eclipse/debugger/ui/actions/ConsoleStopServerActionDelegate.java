/*
 * Drives a stop-server action from the process shown in a console instead of from the workbench
 * selection. Subclasses supply that process through getProcess. getSelection wraps it in a
 * one-element selection only when its SERVER_PROCESS_ID attribute resolves to a registered
 * ServerProcess. update feeds that selection to the inherited update, and doAction resolves the
 * same attribute again before calling stop.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ServerProcess;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.texteditor.IUpdate;

public abstract class ConsoleStopServerActionDelegate extends StopServerActionDelegate implements IUpdate {

	private static String GET_PROCESS_METHOD = "getProcess";

	/**
	 * Subclasses should implement
	 */
	public abstract IProcess getProcess();
	
	
	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.ui.actions.StopServerActionDelegate#getSelection()
	 */
	protected IStructuredSelection getSelection() {
		// Stays empty when there is no process, no id attribute or no registered server, so the
		// inherited update gets an empty selection.
		IStructuredSelection selection = StructuredSelection.EMPTY;
		IProcess process = getProcess();
		if(process != null){
			String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
			if(processId != null){
				com.m7.wide.eclipse.debugger.core.ServerProcess serverProcess = com.m7.wide.eclipse.debugger.core.ServerProcess.getProcess(processId);
				if(serverProcess != null){
					selection = new StructuredSelection(process);					
				}
			}
		}
		return selection;
	}

	/**
	 * @see org.eclipse.ui.texteditor.IUpdate#update()
	 */
	public void update() {
		if(getAction() != null){
			// Passing null is fine here because the two-argument update below replaces the
			// selection with getSelection.
			update(getAction(), null);
		}
	}
	
	/*
	 * The given selection is ignored; the selection is based on the process shown in the console.
	 */
	protected void update(IAction action, ISelection s) {
		s = getSelection();
		super.update(action, s);
	}

	/*
	 * Stops the server process attached to the given console process.
	 */
	protected void doAction(Object element) throws DebugException {
		if (element instanceof IProcess) {
			IProcess process = (IProcess) element;
			String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
			if(processId != null){
				// Resolved again here rather than taken from the selection, so an id with no
				// registered server stops nothing.
				ServerProcess serverProcess = ServerProcess.getProcess(processId);
				if(serverProcess != null){
					stop(serverProcess);
				}
			}
		}
	}
}
