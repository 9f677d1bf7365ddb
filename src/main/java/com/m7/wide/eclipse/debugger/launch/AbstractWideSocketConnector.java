/*
 * Turns a launch's connect request into a JSP debug target. The public connect takes the typed
 * debug configuration, server configuration and optional source locator out of the connect map,
 * rejects a map that lacks either configuration, and passes them to the subclass's connect. The
 * subclass reaches the VM through the JDI connector that getJdiConnector supplies, then calls
 * addDebugTarget. That method builds the target and then, in order, binds it to a JSP source
 * locator, starts the output redirector, adds it to the launch and records it in the debug
 * configuration. findConnector and abort are shared helpers that report every failure as a
 * CoreException.
 */
package com.m7.wide.eclipse.debugger.launch;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.core.JspSourceLocator;
import com.m7.wide.eclipse.debugger.redirect.Redirector;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.Connector;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IVMConnector;

/**
 * Base of the JSP debugger's socket connectors: they take from the connect map the debug
 * configuration, the server configuration and the source locator the launch delegate put there,
 * reach the server VM through a JDI socket connector, and create the JSP debug target through
 * WideDebugModel.newDebugTarget.
 */
public abstract class AbstractWideSocketConnector implements IVMConnector
{
    /** The port argument of the connect map and of the JDI connector. */
    protected static final String PORT = "port"; //$NON-NLS-1$

    /**
     * Returns the JDI socket connector this connector uses.
     *
     * @return the connector
     * @throws CoreException if it is not available
     */
    protected abstract Connector getJdiConnector() throws CoreException;

    /**
     * Reaches the server VM and adds the JSP debug target to the launch.
     *
     * @param arguments the connect map, with the string arguments of the connector
     * @param debugConfig the debug configuration of the map
     * @param serverConfig the server configuration of the map
     * @param sourceLocator the source locator of the map, or null
     * @param monitor the progress monitor, never null
     * @param launch the launch
     * @throws CoreException if the server VM cannot be reached
     */
    protected abstract void connect(Map arguments, DebugConfiguration debugConfig,
            ServerConfiguration serverConfig, IPersistableSourceLocator sourceLocator,
            IProgressMonitor monitor, ILaunch launch) throws CoreException;

    /**
     * The arguments of the JDI socket connector, the port defaulting to 8000.
     *
     * @see org.eclipse.jdt.launching.IVMConnector#getDefaultArguments()
     */
    public Map getDefaultArguments() throws CoreException
    {
        // Defaults come from the same getJdiConnector used for connecting, so the argument names
        // offered to the user match the ones the subclass fills in.
        Map args = getJdiConnector().defaultArguments();
        Connector.IntegerArgument port = (Connector.IntegerArgument) args.get(PORT);
        // Replaces the JDI connector's own default port, so a new launch configuration proposes
        // 8000.
        port.setValue(8000);
        return args;
    }

    /**
     * Takes the debug configuration, the server configuration and the source locator from the
     * map, under the keys of WebAppLaunchConfigurationDelegate, then connects.
     *
     * @see org.eclipse.jdt.launching.IVMConnector#connect(java.util.Map, org.eclipse.core.runtime.IProgressMonitor, org.eclipse.debug.core.ILaunch)
     */
    public void connect(Map arguments, IProgressMonitor monitor, ILaunch launch) throws CoreException
    {
        // Subclasses call beginTask, worked and done on the monitor without checking, as their
        // connect contract promises a non-null monitor.
        if (monitor == null) {
            monitor = new NullProgressMonitor();
        }
        // These entries are objects that the launch delegate put in the map, not the string
        // arguments the user edits, so they are cast rather than parsed.
        DebugConfiguration debugConfig = (DebugConfiguration) arguments
                .get(WebAppLaunchConfigurationDelegate.DEBUG_CONFIG);
        ServerConfiguration serverConfig = (ServerConfiguration) arguments
                .get(WebAppLaunchConfigurationDelegate.SERVER_CONFIG);
        // A missing source locator is tolerated and arrives as null; addDebugTarget then leaves
        // the launch's locator as it was.
        IPersistableSourceLocator sourceLocator = (IPersistableSourceLocator) arguments
                .get(WebAppLaunchConfigurationDelegate.SOURCE_LOCATOR);
        // abort always throws, so the subclass connect below only ever receives two non-null
        // configurations.
        if (debugConfig == null || serverConfig == null) {
            abort(JspLaunchingMessages.getString("WideSocketConnector.Configuration_missing"), null); //$NON-NLS-1$
        }
        connect(arguments, debugConfig, serverConfig, sourceLocator, monitor, launch);
    }

    /**
     * Creates the JSP debug target of the connected VM, hands it to the JSP source locator,
     * starts the output redirector of the server configuration, adds the target to the launch
     * and keeps it in the debug configuration. The target resumes the VM itself once its
     * breakpoint manager is in place.
     *
     * @param launch the launch
     * @param sourceLocator the source locator to give the launch, or null
     * @param debugConfig the debug configuration
     * @param serverConfig the server configuration
     * @param vm the connected VM
     * @param connectionType the WideDebugger.CONNECTION_TYPE attribute of the target
     * @param host the host shown in the target's label
     * @param port the port shown in the target's label
     * @param process the server process, or null
     * @param allowTerminate whether the target may terminate the VM
     * @param allowDisconnect whether the target may disconnect from the VM
     * @throws CoreException if the target cannot be created
     */
    protected static void addDebugTarget(ILaunch launch, IPersistableSourceLocator sourceLocator,
            DebugConfiguration debugConfig, ServerConfiguration serverConfig, VirtualMachine vm,
            String connectionType, String host, String port, IProcess process,
            boolean allowTerminate, boolean allowDisconnect) throws CoreException
    {
        if (sourceLocator != null) {
            launch.setSourceLocator(sourceLocator);
        }
        Map attributes = new HashMap();
        attributes.put(WideDebugger.CONNECTION_TYPE, connectionType);
        // VM_VERSION holds the version string that JDI reports for the connected VM.
        attributes.put(WideDebugger.VM_VERSION, vm.version());
        // The label pattern receives vm.name(), host and port as {0}, {1} and {2}; for an attach
        // to localhost on 8000, {1} is "localhost" and {2} is "8000".
        String label = MessageFormat.format(JspLaunchingMessages
                .getString("WideSocketConnector.VM_label_{0}_{1}_{2}"), //$NON-NLS-1$
                new String[] {vm.name(), host, port});
        IDebugTarget target = WideDebugModel.newDebugTarget(debugConfig, serverConfig, launch, vm,
                label, process, allowTerminate, allowDisconnect, false, attributes);
        // the JSP source lookup and the output redirector work through the JSP debug target
        if (sourceLocator instanceof JspSourceLocator) {
            ((JspSourceLocator) sourceLocator).setDebugTarget((DebugTarget) target,
                    launch.getLaunchConfiguration());
        }
        // The redirector starts for every target, whatever locator the launch has, and gets the
        // same host string used in the label; the cast, as in the locator branch, needs
        // newDebugTarget to return a DebugTarget.
        Redirector.start((DebugTarget) target, host);
        launch.addDebugTarget(target);
        // Under DEBUG_TARGET, code that holds only the debug configuration can reach this launch's
        // target.
        debugConfig.setProperty(WideDebugger.DEBUG_TARGET, target);
    }

    /**
     * Returns the JDI connector of the name among the connectors.
     *
     * @param connectors the connectors of the Eclipse JDI implementation
     * @param name the name of the connector
     * @return the connector
     * @throws CoreException if it is not available
     */
    protected static Connector findConnector(List connectors, String name) throws CoreException
    {
        // Linear search by exact name; the first connector whose name() equals the given name is
        // returned.
        Iterator iter = connectors.iterator();
        while (iter.hasNext()) {
            Connector connector = (Connector) iter.next();
            if (name.equals(connector.name())) {
                return connector;
            }
        }
        // Reached only when nothing matched, which includes an empty list.
        abort(MessageFormat.format(JspLaunchingMessages
                .getString("WideSocketConnector.Connector_{0}_not_available"), //$NON-NLS-1$
                new String[] {name}), null);
        // abort always throws, so this return never runs; Java still requires one at the end of a
        // method that returns a value.
        return null;
    }

    /**
     * Throws a CoreException with an error status of the debugger plug-in.
     */
    protected static void abort(String message, Throwable exception) throws CoreException
    {
        // IStatus.ERROR serves as both the severity and the status code, and the cause is kept
        // inside the status.
        throw new CoreException(new Status(IStatus.ERROR, WideDebugger.getUniqueIdentifier(),
                IStatus.ERROR, message, exception));
    }
}
