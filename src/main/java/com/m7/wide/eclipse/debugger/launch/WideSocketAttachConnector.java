/*
 * Attaches the JSP debugger to a server VM that is already listening for a debugger. The inherited
 * public connect checks the configurations and calls this class's connect. That method copies
 * host, port and the optional timeout from the connect map into the arguments of the JDI
 * SocketAttach connector, attaches, and gives the VM to addDebugTarget with no process and with
 * disconnect always allowed. Whether the target may terminate the VM comes from the launch
 * configuration. Progress is reported in two units, and a finally block closes the monitor on
 * every path.
 */
package com.m7.wide.eclipse.debugger.launch;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

/**
 * Connects the JSP debugger to a server VM that already runs with a JDWP socket open
 * (transport=dt_socket,server=y): attaches to "hostname":"port" of the connect map, then creates
 * the JSP debug target through WideDebugModel.newDebugTarget with the debug configuration, the
 * server configuration and the source locator the launch delegate put in the map.
 */
public class WideSocketAttachConnector extends AbstractWideSocketConnector
{
    /** Identifier of this connector in launch configurations (ATTR_VM_CONNECTOR). */
    private static final String ID = "wideSocketAttachConnector"; //$NON-NLS-1$

    /** Name of the JDI connector used. */
    private static final String JDI_CONNECTOR = "com.sun.jdi.SocketAttach"; //$NON-NLS-1$

    /**
     * Argument names shared by the connect map and the JDI connector's map, so values move between
     * the two under the same key.
     */
    private static final String HOSTNAME = "hostname"; //$NON-NLS-1$
    private static final String TIMEOUT = "timeout"; //$NON-NLS-1$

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
        return JspLaunchingMessages.getString("WideSocketAttachConnector.name"); //$NON-NLS-1$
    }

    /**
     * The JDI socket attaching connector, whose arguments are "hostname", "port", ...
     */
    protected Connector getJdiConnector() throws CoreException
    {
        return getAttachingConnector();
    }

    /**
     * Host, then port.
     *
     * @see org.eclipse.jdt.launching.IVMConnector#getArgumentOrder()
     */
    public List getArgumentOrder()
    {
        // The launch UI shows the arguments in this order; timeout is not listed.
        List list = new ArrayList(2);
        list.add(HOSTNAME);
        list.add(PORT);
        return list;
    }

    /**
     * Attaches to the server VM and adds the JSP debug target to the launch. The map holds the
     * string arguments "hostname", "port" (and optionally "timeout").
     */
    protected void connect(Map arguments, DebugConfiguration debugConfig,
            ServerConfiguration serverConfig, IPersistableSourceLocator sourceLocator,
            IProgressMonitor monitor, ILaunch launch) throws CoreException
    {
        // The connect map holds these as strings; abort throws, so execution goes on only once
        // both host and port are set.
        String host = (String) arguments.get(HOSTNAME);
        if (host == null) {
            abort(JspLaunchingMessages.getString("WideSocketConnector.Hostname_unspecified"), null); //$NON-NLS-1$
        }
        String port = (String) arguments.get(PORT);
        if (port == null) {
            abort(JspLaunchingMessages.getString("WideSocketConnector.Port_unspecified"), null); //$NON-NLS-1$
        }

        // The JDI connector's default map is filled in and passed to attach; the port stays a
        // string here and the connector parses it.
        AttachingConnector connector = getAttachingConnector();
        Map connectorArgs = connector.defaultArguments();
        ((Connector.Argument) connectorArgs.get(HOSTNAME)).setValue(host);
        ((Connector.Argument) connectorArgs.get(PORT)).setValue(port);
        // The timeout is copied only when the user gave one and the connector declares that
        // argument, so no unknown key is added to its map.
        String timeout = (String) arguments.get(TIMEOUT);
        if (timeout != null && connectorArgs.containsKey(TIMEOUT)) {
            ((Connector.Argument) connectorArgs.get(TIMEOUT)).setValue(timeout);
        }

        // Two work units: one after the attach, one after the target has been added.
        monitor.beginTask(MessageFormat.format(JspLaunchingMessages
                .getString("WideSocketAttachConnector.Attaching_to_{0}_{1}"), //$NON-NLS-1$
                new String[] {host, port}), 2);
        try {
            VirtualMachine vm;
            try {
                // attach blocks until the socket connection and the JDWP handshake complete or
                // fail.
                vm = connector.attach(connectorArgs);
            } catch (IOException e) {
                abort(failedToConnect(host, port, e), e);
                // abort always throws; the return only lets the language treat vm as assigned
                // after the try.
                return;
            } catch (IllegalConnectorArgumentsException e) {
                abort(failedToConnect(host, port, e), e);
                return;
            }
            monitor.worked(1);
            // A cancel during the blocking attach is acted on only here: the new connection is
            // disposed so that no VM is left attached without a debug target.
            if (monitor.isCanceled()) {
                vm.dispose();
                return;
            }

            // Termination stays off unless the launch configuration turns it on, and it is always
            // off for a launch without a configuration.
            boolean allowTerminate = false;
            ILaunchConfiguration configuration = launch.getLaunchConfiguration();
            if (configuration != null) {
                allowTerminate = configuration.getAttribute(
                        IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE, false);
            }

            // An attach owns no process, so null is passed; disconnect is always allowed because
            // detaching leaves the remote server running.
            addDebugTarget(launch, sourceLocator, debugConfig, serverConfig, vm,
                    WideDebugger.SOCKET_ATTACH, host, port, null, allowTerminate, true);
            monitor.worked(1);
        } finally {
            // Runs on every exit, including the aborts and the cancel return.
            monitor.done();
        }
    }

    /**
     * Returns the message for a failed attach.
     */
    private static String failedToConnect(String host, String port, Exception e)
    {
        // Uses toString when the exception has no message, so the reason slot never gets null.
        String reason = e.getMessage() != null ? e.getMessage() : e.toString();
        return MessageFormat.format(JspLaunchingMessages
                .getString("WideSocketAttachConnector.Failed_to_connect_{0}_{1}_{2}"), //$NON-NLS-1$
                new String[] {host, port, reason});
    }

    /**
     * Returns the socket attaching connector of the Eclipse JDI implementation.
     *
     * @throws CoreException if it is not available
     */
    private static AttachingConnector getAttachingConnector() throws CoreException
    {
        // Only attaching connectors are searched, so any match has the type the cast expects.
        return (AttachingConnector) findConnector(
                Bootstrap.virtualMachineManager().attachingConnectors(), JDI_CONNECTOR);
    }
}
