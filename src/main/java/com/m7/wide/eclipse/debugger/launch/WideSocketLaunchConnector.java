/*
 * Debugs a server that the launch starts itself. connect opens a JDI listening socket first, so
 * the server VM has something to connect to. startServer then starts the server in debug mode and
 * registers its process with the launch, and accept waits for the VM on a helper thread while
 * polling for cancellation and for the server ending. The VM goes to the ServerProcess found
 * through the id that startServer stored, and addDebugTarget creates the target with termination
 * allowed and disconnect refused. Once the listen has started it is always stopped, and the
 * monitor's three units track server start, VM accept and target creation.
 */
package com.m7.wide.eclipse.debugger.launch;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ServerProcess;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;
import com.sun.jdi.connect.ListeningConnector;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdi.Bootstrap;

/**
 * Connects the JSP debugger to the server VM the launch starts: listens on the "port" of the
 * connect map, starts the server in debug mode (its VM connects out to that port:
 * transport=dt_socket,server=n), adds the server process to the launch, waits for the VM, then
 * creates the JSP debug target through WideDebugModel.newDebugTarget with the debug
 * configuration, the server configuration and the source locator the launch delegate put in the
 * map.
 */
public class WideSocketLaunchConnector extends AbstractWideSocketConnector
{
    /** Identifier of this connector in launch configurations (ATTR_VM_CONNECTOR). */
    private static final String ID = "wideSocketLaunchConnector"; //$NON-NLS-1$

    /** Name of the JDI connector used. */
    private static final String JDI_CONNECTOR = "com.sun.jdi.SocketListen"; //$NON-NLS-1$

    /** Milliseconds between two checks of the monitor and the server process while waiting. */
    private static final long POLL_INTERVAL = 200;

    /**
     * @see org.eclipse.jdt.launching.IVMConnector#getIdentifier()
     */
    public String getIdentifier()
    {
        return ID;
    }

    /**
     * @see org.eclipse.jdt.launching.IVMConnector#getName()
     */
    public String getName()
    {
        return JspLaunchingMessages.getString("WideSocketLaunchConnector.name"); //$NON-NLS-1$
    }

    /**
     * The JDI socket listening connector.
     */
    protected Connector getJdiConnector() throws CoreException
    {
        return getListeningConnector();
    }

    /**
     * Only the port: the server VM connects to this host.
     *
     * @see org.eclipse.jdt.launching.IVMConnector#getArgumentOrder()
     */
    public List getArgumentOrder()
    {
        List list = new ArrayList(1);
        list.add(PORT);
        return list;
    }

    /**
     * Listens on the port, starts the server, waits until its VM connects and adds the server
     * process and the JSP debug target to the launch. The wait ends early, with the server
     * stopped, when the user cancels; it fails when the server process ends first.
     */
    protected void connect(Map arguments, DebugConfiguration debugConfig,
            ServerConfiguration serverConfig, IPersistableSourceLocator sourceLocator,
            IProgressMonitor monitor, ILaunch launch) throws CoreException
    {
        String port = (String) arguments.get(PORT);
        if (port == null) {
            abort(JspLaunchingMessages.getString("WideSocketConnector.Port_unspecified"), null); //$NON-NLS-1$
        }

        // The same argument map goes to startListening, accept and stopListening, so all three
        // refer to one listening port.
        final ListeningConnector connector = getListeningConnector();
        final Map connectorArgs = connector.defaultArguments();
        ((Connector.Argument) connectorArgs.get(PORT)).setValue(port);

        monitor.beginTask(MessageFormat.format(JspLaunchingMessages
                .getString("WideSocketLaunchConnector.Waiting_on_port_{0}"), //$NON-NLS-1$
                new String[] {port}), 3);
        try {
            try {
                // Listening starts before the server does, so the port is already open when the
                // server VM connects out to it.
                connector.startListening(connectorArgs);
            } catch (IOException e) {
                // abort throws here, before the inner try, so stopListening is never called for a
                // listen that did not start.
                abort(failedToListen(e), e);
            } catch (IllegalConnectorArgumentsException e) {
                abort(failedToListen(e), e);
            }

            VirtualMachine vm = null;
            try {
                // the server
                monitor.subTask(JspLaunchingMessages.getString("WideSocketLaunchConnector.Starting_server")); //$NON-NLS-1$
                // startServer either returns a process that is already in the launch or throws; a
                // throw still passes through the finally below that stops listening.
                IProcess process = startServer(serverConfig, debugConfig, launch);
                monitor.worked(1);

                // its VM
                monitor.subTask(MessageFormat.format(JspLaunchingMessages
                        .getString("WideSocketLaunchConnector.Waiting_on_port_{0}"), //$NON-NLS-1$
                        new String[] {port}));
                // null means the user cancelled or the wait was interrupted; a server that ended
                // first, or a failed accept, arrives as a CoreException instead.
                vm = accept(connector, connectorArgs, process, monitor);
                if (vm == null) {
                    // cancelled: do not leave the server running without its debugger
                    process.terminate();
                    return;
                }
                // getAttribute returns the id that startServer stored under SERVER_PROCESS_ID;
                // ServerProcess.getProcess receives that id and the object it returns gets the VM.
                ServerProcess serverProcess = ServerProcess.getProcess(process
                        .getAttribute(WideDebugger.SERVER_PROCESS_ID));
                serverProcess.setVm(vm);
                monitor.worked(1);

                // the JSP debug target
                addDebugTarget(launch, sourceLocator, debugConfig, serverConfig, vm,
                        WideDebugger.SOCKET_LAUNCH, "localhost", port, process, true, false); //$NON-NLS-1$
                // The addDebugTarget call above passes "localhost" only for the label, the server
                // process, allowTerminate true and allowDisconnect false, so the session ends by
                // stopping the server rather than by detaching.
                monitor.worked(1);
            } finally {
                try {
                    // Runs on success, failure and cancel alike once listening has begun.
                    connector.stopListening(connectorArgs);
                } catch (IOException e) {
                    // A failure to stop is logged, not thrown, so it cannot replace the result or
                    // the exception of the try block.
                    WideDebugger.log(e);
                } catch (IllegalConnectorArgumentsException e) {
                    WideDebugger.log(e);
                }
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Starts the server in debug mode and adds its process to the launch, tagged with its server
     * process id like the processes of run-mode launches, and cached in the debug configuration.
     *
     * @return the process added to the launch
     * @throws CoreException if the server cannot be started
     */
    private IProcess startServer(ServerConfiguration serverConfig, DebugConfiguration debugConfig,
            ILaunch launch) throws CoreException
    {
        Process p = null;
        try {
            // true asks the controller for a debug-mode start; an IOException becomes a
            // CoreException that carries its message.
            p = serverConfig.getServer().getServerController().start(serverConfig, true);
        } catch (IOException e) {
            abort(MessageFormat.format(JspLaunchingMessages
                    .getString("WideSocketLaunchConnector.Failed_to_start_server_{0}"), //$NON-NLS-1$
                    new String[] {e.getMessage()}), e);
        }
        // abort throws in the catch above, so p is null here only when start itself returned null.
        if (p == null) {
            abort(JspLaunchingMessages.getString("WideSocketLaunchConnector.Server_did_not_start"), null); //$NON-NLS-1$
        }

        // The OS process is wrapped together with both configurations, and DebugPlugin.newProcess
        // builds the IProcess around that wrapper and adds it to the launch.
        ServerProcess serverProcess = new ServerProcess(p, serverConfig, debugConfig);
        String label = LaunchUtils.processLabel(serverConfig, launch.getLaunchConfiguration());
        Map attributes = new HashMap();
        attributes.put(IProcess.ATTR_PROCESS_TYPE, "java"); //$NON-NLS-1$
        attributes.put(WideDebugger.SERVER_PROCESS_ID, serverProcess.processId());
        IProcess process = DebugPlugin.newProcess(launch, serverProcess, label, attributes);
        // The command-line attribute shows the same label, not an actual command line.
        process.setAttribute(IProcess.ATTR_CMDLINE, label);
        // Under SERVER_PROCESS, code that holds the debug configuration can find the server
        // process.
        debugConfig.setProperty(WideDebugger.SERVER_PROCESS, process);
        return process;
    }

    /**
     * Waits for the server VM to connect. The blocking accept runs in its own thread so that
     * this thread can watch the monitor and the server process.
     *
     * @return the connected VM, or null if the user cancelled
     * @throws CoreException if the server ends first or the accept fails
     */
    private VirtualMachine accept(final ListeningConnector connector, final Map connectorArgs,
            IProcess process, IProgressMonitor monitor) throws CoreException
    {
        // result is both the one-slot mailbox and the lock: the helper thread stores either the VM
        // or the exception it caught and then notifies, and null means nothing has arrived yet.
        final Object[] result = new Object[1];
        Thread acceptThread = new Thread("JSP debugger: wait for the server VM") { //$NON-NLS-1$
            public void run()
            {
                Object value;
                try {
                    value = connector.accept(connectorArgs);
                } catch (Exception e) {
                    value = e;
                }
                synchronized (result) {
                    result[0] = value;
                    result.notifyAll();
                }
            }
        };
        // A daemon thread does not keep the JVM alive if it is still blocked in accept after the
        // wait has been abandoned.
        acceptThread.setDaemon(true);
        acceptThread.start();

        synchronized (result) {
            // Cancellation and the server process are rechecked at least every POLL_INTERVAL:
            // wait(200) returns early on notifyAll and otherwise after about 200 ms, so a cancel
            // is seen within roughly a fifth of a second.
            while (result[0] == null) {
                if (monitor.isCanceled()) {
                    return null;
                }
                // Without this check, a server that exits before its VM connects would leave the
                // wait running forever; the error carries its exit code, or -1 when getExitValue
                // fails.
                if (process.isTerminated()) {
                    int exitValue = -1;
                    try {
                        exitValue = process.getExitValue();
                    } catch (CoreException e) {
                        WideDebugger.log(e);
                    }
                    abort(MessageFormat.format(JspLaunchingMessages
                            .getString("WideSocketLaunchConnector.Server_ended_{0}"), //$NON-NLS-1$
                            new String[] {Integer.toString(exitValue)}), null);
                }
                try {
                    // wait releases the lock on result, which the helper thread needs in order to
                    // deliver its value.
                    result.wait(POLL_INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt counts as a cancel: the caller gets null and terminates the
                    // server.
                    return null;
                }
            }
        }
        // Exceptions from accept get the listen-failure message, so a failed accept reads the same
        // as a failed listen.
        if (result[0] instanceof Exception) {
            Exception e = (Exception) result[0];
            abort(failedToListen(e), e);
        }
        return (VirtualMachine) result[0];
    }

    /**
     * Returns the message for a failed listen or accept.
     */
    private static String failedToListen(Exception e)
    {
        // An exception without a message falls back to toString, which gives at least its class
        // name.
        String reason = e.getMessage() != null ? e.getMessage() : e.toString();
        return MessageFormat.format(JspLaunchingMessages
                .getString("WideSocketLaunchConnector.Failed_to_listen_{0}"), //$NON-NLS-1$
                new String[] {reason});
    }

    /**
     * Returns the socket listening connector of the Eclipse JDI implementation.
     *
     * @throws CoreException if it is not available
     */
    private static ListeningConnector getListeningConnector() throws CoreException
    {
        return (ListeningConnector) findConnector(
                Bootstrap.virtualMachineManager().listeningConnectors(), JDI_CONNECTOR);
    }
}
