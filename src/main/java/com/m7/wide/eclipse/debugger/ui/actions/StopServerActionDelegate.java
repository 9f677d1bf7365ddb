/*
 * Stops the server process behind a selected debug element. getProcess resolves a target, debug
 * element, process or launch to an IProcess carrying a server process id that ServerProcess still
 * knows; doAction and isEnabledFor both go through it. stop shows a progress dialog whose cancel
 * button is relabelled Terminate and runs stopServer in a forked context. stopServer clears
 * breakpoints and exception requests, resumes the VM, asks the server controller to stop, then
 * polls until the process ends or the user cancels. A cancel, or a stop while WideDebugger reports
 * it is closing, destroys the process directly.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.BaseDebugElement;
import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.core.ServerProcess;
import com.m7.wide.eclipse.debugger.core.WideJavaStackFrame;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.ExceptionRequest;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Composite;

/**
 * Stops this server
 * 
 */
public class StopServerActionDelegate extends AbstractListenerActionDelegate
{
	protected void doAction(Object element) throws DebugException
	{
		IProcess process = getProcess(element);
		
		if (process != null) {
			// getProcess already checked the id and its ServerProcess; the lookup is repeated here
			// to get the ServerProcess object itself.
			String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
			if (processId != null) {
				ServerProcess serverProcess = ServerProcess.getProcess(processId);
				if (serverProcess != null) {
					stop(serverProcess);
				}
			}
		}
	}

	private IProcess getProcess(Object element)
	{
		IProcess process = null;
		if (element instanceof DebugTarget) {
			DebugTarget target = (DebugTarget) element;
			// The target's DEBUG_CONFIG attribute holds a DebugConfiguration whose SERVER_PROCESS
			// property is the IProcess.
			process = (IProcess) ((DebugConfiguration) target.getAttribute("DEBUG_CONFIG")) //$NON-NLS-1$
							.getProperty(WideDebugger.SERVER_PROCESS);
		} else if (element instanceof BaseDebugElement) {
			BaseDebugElement debugElement = (BaseDebugElement) element;
			// a frame's JSP thread's target: an exception frame's stub belongs to the original Java thread
			DebugTarget target = (DebugTarget) (element instanceof WideJavaStackFrame
					? ((WideJavaStackFrame) element).getWideThread() : debugElement).getDebugTarget();
			process = (IProcess) ((DebugConfiguration) target.getAttribute("DEBUG_CONFIG")) //$NON-NLS-1$
							.getProperty(WideDebugger.SERVER_PROCESS);
		} else if (element instanceof IProcess) {
			process = (IProcess)element;
		} else if (element instanceof Launch) {
			Launch launch = (Launch) element;
			IProcess[] processes = launch.getProcesses();
			// With several live processes, the last non-terminated one in array order wins; if all
			// have terminated, process stays null.
			for (int i = 0, n = processes.length; i < n; i++) {
				if (!processes[i].isTerminated()) {
					process = processes[i];
				}
			}
		}
		
		// Only a process tagged with an id that ServerProcess still resolves counts; any other
		// element yields null, which disables the action.
		if (process != null) {
			String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
			if (processId != null) {
				ServerProcess serverProcess = ServerProcess.getProcess(processId);
				if (serverProcess != null) {
					return process;
				}
			}
		}
		return null;
	}

	/**
	 * Enabled when the element belongs to a server process that has not terminated
	 */
	protected boolean isEnabledFor(Object element)
	{
		IProcess process = getProcess(element);
		return (process != null && !process.isTerminated());
	}

	protected String getStatusMessage()
	{
		return  ActionMessages.getString("StopServerActionDelegate.Exceptions_occurred_attempting_to_terminate._2"); //$NON-NLS-1$
	}

	protected String getErrorDialogMessage()
	{
		return ActionMessages.getString("StopServerActionDelegate.Terminate_failed._1"); //$NON-NLS-1$
	}

	protected String getErrorDialogTitle()
	{
		return ActionMessages.getString("StopServerActionDelegate.Terminate_3"); //$NON-NLS-1$
	}

	protected void stop(final ServerProcess process)
	{
		if (!WideDebugger.isClosing()) {
			final ProgressMonitorDialog pmdialog = new ProgressMonitorDialog(Helper.getShell()) {
				protected void createButtonsForButtonBar(Composite parent)
				{
					super.createButtonsForButtonBar(parent);
					cancel.setText(ActionMessages.getString("StopServerActionDelegate.&Terminate")); //$NON-NLS-1$
					// resize the 'cancel' button
					cancel.getParent().layout();
				}
			};
			
			try {
				// Forked and at first not cancelable; stopServer turns cancel on once the attempts
				// run out, letting the relabelled button force termination.
				pmdialog.run(true, false, new IRunnableWithProgress() { 
					public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
						stopServer(process, monitor, pmdialog);
					}
				});
			} catch (InvocationTargetException e1) {
				WideDebugger.log(e1);
			} catch (InterruptedException e1) {
				WideDebugger.log(e1);
			}
			// A cancel means the graceful stop was abandoned, so the process is destroyed
			// outright.
			if (pmdialog.getProgressMonitor().isCanceled()) {
				process.destroy();
			}
		} else {
			// While closing, no dialog is shown and the process is destroyed at once.
			process.destroy();
		}
	}
	private void stopServer(ServerProcess process, IProgressMonitor monitor, ProgressMonitorDialog pmdialog) {
		
		// Defaults are 10 attempts and 500 ms between them; the casts expect the configured
		// properties to be Integer and Long.
		ServerConfiguration serverConfig = process.getServerConfig();
		
		//max # of times to attempt to terminate the server
		int maxAttempts = ((Integer) serverConfig.getProperty("MAX_WAIT_FOR_DEATH_ATTEMPTS", new Integer(10))) //$NON-NLS-1$
						.intValue();
		//length of quiet time between attempts
		long waitTime = ((Long) serverConfig.getProperty("TIME_TO_WAIT_FOR_THREAD_DEATH", new Long(500L))) //$NON-NLS-1$
						.longValue();
		
		
		VirtualMachine vm = process.getVm();
		if (vm != null) {
			//remove all breakpoints and suspends on any exceptions
			vm.eventRequestManager().deleteAllBreakpoints();
			List exceptionRequests = vm.eventRequestManager().exceptionRequests();
			Iterator iter = exceptionRequests.iterator();
			while (iter.hasNext()) {
				ExceptionRequest request = (ExceptionRequest) iter.next();
				request.disable();
			}
			// Resumed only after the requests are gone, so server threads can run their shutdown
			// without suspending again.
			vm.resume();
		}

		ServerController controller = serverConfig.getServer().getServerController();		
		// Asks the server to stop gracefully; the loop below only watches for the process to end.
		controller.stop(serverConfig);
		int attempts = 0;
		String message = MessageFormat.format(ActionMessages.getString("StopServerActionDelegate.Stopping_{0}"), //$NON-NLS-1$
				new String[] {serverConfig.getServer().getName()});
		monitor.beginTask(message, maxAttempts);
		// The sub monitor takes all maxAttempts units of the parent task.
		SubProgressMonitor subMonitor = new SubProgressMonitor(monitor, maxAttempts);
		subMonitor.beginTask(message, maxAttempts);
		monitor.subTask(ActionMessages.getString("StopServerActionDelegate.Stopping")); //$NON-NLS-1$
		
		
		while (true) {
			try {
				// Example with 10 attempts: progress ticks while attempts runs from 0 to 10;
				// attempts then stays at 11, and each later pass waits and keeps cancel enabled,
				// polling until exit or cancel.
				if (attempts <= maxAttempts) {
					subMonitor.worked(1);
				}
				if (subMonitor.isCanceled()) {
					return;
				}
				// The catch below treats IllegalThreadStateException as "still running"; a normal
				// return means the process has ended.
				process.exitValue();
				subMonitor.done();
				monitor.done();
				// After exit, the process is cleaned up and the server configuration deactivated
				// before returning.
				process.cleanUp();
				ApplicationServerManager.getInstance().deactivate(serverConfig);

				return;
			} catch (IllegalThreadStateException ie) {

				// wait some
				try {
					// An interrupt during the wait is swallowed and polling goes on.
					Thread.sleep(waitTime);
				} catch (InterruptedException ex) {
				}
				if (attempts > maxAttempts) {
					// Past the attempt limit, the user may cancel, which makes stop destroy the
					// process.
					pmdialog.setCancelable(true);
				} else {
					attempts++;
				}
			}			
		}
	}
	
}
