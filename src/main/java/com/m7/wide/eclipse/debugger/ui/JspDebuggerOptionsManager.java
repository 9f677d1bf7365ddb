/*
 * Ties the debugger's application-server processes to the launch manager. getDefault hands out one
 * shared manager, startup registers it as a launch listener, and shutdown unregisters it and then
 * destroys every server process that is still running. A launch process counts as a server when it
 * carries the WideDebugger.SERVER_PROCESS_ID attribute and ServerProcess returns a process for
 * that id. getServerProcess makes this lookup for both the termination path and the shutdown path.
 * The mStarted flag, guarded by the instance lock, makes startup and shutdown idempotent and pairs
 * them, so shutdown does work only after a startup.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ServerProcess;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.ILaunchesListener2;
import org.eclipse.debug.core.model.IProcess;

/**
 * Keeps track of the application servers the JSP debugger's launches run, for the life of the
 * plug-in (WideDebugger.startup and shutdown):
 * <ul>
 * <li>while the plug-in runs, each terminated launch that ran a server lets the server-process
 * registry drop the servers that have exited;</li>
 * <li>when the plug-in shuts down, every server still running is destroyed (as the stop-server
 * action does while the workbench closes), so no server outlives the workbench.</li>
 * </ul>
 */
public class JspDebuggerOptionsManager implements ILaunchesListener2
{
    /**
     * Created lazily by getDefault under the class lock, so concurrent first calls still share one
     * instance.
     */
    private static JspDebuggerOptionsManager mInstance;

    /**
     * Whether startup has registered the manager and shutdown has not yet run.
     */
    private boolean mStarted = false;

    /**
     * Returns the single manager, created on first use.
     *
     * @return the manager
     */
    public static synchronized JspDebuggerOptionsManager getDefault()
    {
        if (mInstance == null) {
            mInstance = new JspDebuggerOptionsManager();
        }
        return mInstance;
    }

    /**
     * Starts listening to the launches. A second call does nothing.
     */
    public synchronized void startup()
    {
        if (mStarted) {
            return;
        }
        // The listener goes on the platform's launch manager, so from here on launchesTerminated
        // is called for every terminated launch, not only the debugger's own.
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
        mStarted = true;
    }

    /**
     * Stops listening to the launches and destroys the servers of the launches that still run.
     * Does nothing unless started.
     */
    public synchronized void shutdown()
    {
        if (!mStarted) {
            return;
        }
        // Cleared before the work below, so a repeated shutdown returns at the check above and a
        // later startup can register again.
        mStarted = false;
        ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
        // The listener is removed before the servers are destroyed, so the terminations this loop
        // causes do not come back through launchesTerminated.
        launchManager.removeLaunchListener(this);

        ILaunch[] launches = launchManager.getLaunches();
        for (int i = 0; i < launches.length; i++) {
            IProcess[] processes = launches[i].getProcesses();
            for (int j = 0; j < processes.length; j++) {
                ServerProcess serverProcess = getServerProcess(processes[j]);
                // Processes that have already terminated are skipped, and processes without a
                // registered server are left alone; only running servers get destroy.
                if (serverProcess != null && !processes[j].isTerminated()) {
                    WideDebugger.log("Destroying the server process " + serverProcess.processId()); //$NON-NLS-1$
                    serverProcess.destroy();
                }
            }
        }
    }

    /**
     * Returns the registered server process behind a launch process, or null if it runs no
     * server of the debugger.
     */
    private static ServerProcess getServerProcess(IProcess process)
    {
        String processId = process.getAttribute(WideDebugger.SERVER_PROCESS_ID);
        // A process lacking the attribute yields null without consulting the ServerProcess
        // registry at all.
        return processId != null ? ServerProcess.getProcess(processId) : null;
    }

    /**
     * Lets the server-process registry drop the exited servers when a launch that ran one
     * terminates.
     *
     * @see org.eclipse.debug.core.ILaunchesListener2#launchesTerminated(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesTerminated(ILaunch[] launches)
    {
        for (int i = 0; i < launches.length; i++) {
            IProcess[] processes = launches[i].getProcesses();
            for (int j = 0; j < processes.length; j++) {
                ServerProcess serverProcess = getServerProcess(processes[j]);
                if (serverProcess != null) {
                    serverProcess.cleanUp();
                    // The return ends both loops, so one notification calls cleanUp once, for the
                    // first server process found across all the terminated launches in the array.
                    return;
                }
            }
        }
    }

    /**
     * Nothing to do: a launch runs no server when it is added.
     *
     * @see org.eclipse.debug.core.ILaunchesListener#launchesAdded(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesAdded(ILaunch[] launches)
    {
    }

    /**
     * Nothing to do: servers are looked at when their launch terminates.
     *
     * @see org.eclipse.debug.core.ILaunchesListener#launchesChanged(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesChanged(ILaunch[] launches)
    {
    }

    /**
     * Nothing to do: removing a launch does not end its server.
     *
     * @see org.eclipse.debug.core.ILaunchesListener#launchesRemoved(org.eclipse.debug.core.ILaunch[])
     */
    public void launchesRemoved(ILaunch[] launches)
    {
    }
}
