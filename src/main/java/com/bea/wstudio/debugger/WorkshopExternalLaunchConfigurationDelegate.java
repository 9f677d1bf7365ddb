/*
 * Starts a server for a Workshop launch and sets up the web app debugger around it, depending on
 * how the application is deployed. launch marks the working copy as a WTP debug session and then
 * takes one of three paths. A stop-server request goes straight to the inherited external launch.
 * An exploded deployment is launched through the shared web app delegate. A WAR deployment is
 * published and handed to the inherited launch with the attach connector set. startDebugging
 * attaches a debugger to a working copy, choosing the JDT remote Java delegate or the web app
 * delegate by whether the launch has a web module.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.eclipse.debugger.launch.WebAppLaunchConfigurationDelegate;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.internal.launching.JavaRemoteApplicationLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jst.server.generic.core.internal.ExternalLaunchConfigurationDelegate;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.Trace;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

public class WorkshopExternalLaunchConfigurationDelegate extends ExternalLaunchConfigurationDelegate {
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.debug.core.model.ILaunchConfigurationDelegate#launch(org.eclipse.debug.core.ILaunchConfiguration,
     *      java.lang.String, org.eclipse.debug.core.ILaunch,
     *      org.eclipse.core.runtime.IProgressMonitor)
     */
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        // All attributes below are written to this working copy, not to the stored configuration,
        // and it is what every later delegate receives.
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
        // Mark the launch as a WTP debug session
        wc.setAttribute("WTP_DEBUG_SESSION", true);

        // A stop request skips all server and debugger preparation below and only runs the
        // inherited launch.
        if (wc.getAttribute("stop-server", "false").equals("true")) {
            super.launch(wc, mode, launch, monitor);
            return;
        }
        IServer server = ServerUtil.getServer(configuration);
        // abort throws a CoreException, so the code below never sees a null server.
        if (server == null) {
            abort(GenericServerCoreMessages.missingServer, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        // The server's behaviour adapter must be a WeblogicServerBehaviourBase; any other
        // behaviour type fails this cast with a ClassCastException.
        WeblogicServerBehaviourBase serverBehavior = (WeblogicServerBehaviourBase) server
                .loadAdapter(ServerBehaviourDelegate.class, null);
        boolean remoteDebug = false;

        // Attaching is only considered in debug mode; in run mode remoteDebug stays false whatever
        // attachDebug holds.
        if (ILaunchManager.DEBUG_MODE.equals(mode)) {
            remoteDebug = wc.getAttribute("attachDebug", false);
        }
        serverBehavior.setRemoteDebug(remoteDebug);

        // go through stages to start the server so we can manipulate and launch
        // the VM

        // Set weblogic config for debugging
        serverBehavior.setDebuggingConfig(wc, mode, launch, monitor);

        // A false result means the start was cancelled, so the server state is set to stopped
        // before abort throws.
        if (!serverBehavior.adaptToWebAppConfiguration(wc, mode, launch, monitor)) {
            // User wants to cancel the start, stop
            ((Server) server).setServerState(IServer.STATE_STOPPED);
            abort("Server start cancelled", null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        if (serverBehavior.isExplodedDeployment()) {
            // start ping thread to check when the server is started
            serverBehavior.startPingThread();
            // set debug config
            if (!serverBehavior.remoteDebug) {
                // Setup debugging using wide launch connector
                serverBehavior.setupLaunch(launch, mode, monitor);

                String strConnectorId = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "");
                // An empty connector, or one that is already the launch connector, is set to the
                // launch connector; any other connector the user chose is kept.
                if (strConnectorId.length() == 0 || strConnectorId.equals("wideSocketLaunchConnector")) {
                    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                            "wideSocketLaunchConnector");
                }
            }
            // The delegate is static and shared, so its process and debug target are read right
            // after this launch call to pick up what it produced.
            debuggerDelegate.launch(wc, mode, launch, monitor);
            serverBehavior.setProcess(debuggerDelegate.getIProcess());
            serverBehavior.setDebugTarget(debuggerDelegate.getDebugTarget());
            return;
        }

        // WAR path: the inherited launch starts the server VM, and the debugger uses the attach
        // connector instead of the launch connector.
        wc.setAttribute("WAR_DEPLOYMENT", true);
        // Set the connector to be the attach connector
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                "wideSocketAttachConnector");

        // The attribute defaults to true, so a configuration without it is treated as having a web
        // module.
        boolean hasWebModule = wc.getAttribute("hasWebModule", true);
        if (hasWebModule) {
            // For JSP/servlet debugging
            debuggerDelegate.init(wc, launch, monitor);
        }

        // Publishing comes before the inherited launch so the deployed modules are up to date when
        // the server VM starts.
        server.publish(IServer.PUBLISH_AUTO, monitor);
        super.launch(wc, mode, launch, monitor);
        return;
    }

    /**
     * Returns without action for a null working copy, a stop request, or any mode other than
     * debug. Here init from launch and start go to the same static delegate instance.
     */
    protected static void startDebugging(ILaunchConfigurationWorkingCopy wc, String mode, ILaunch launch,
            WeblogicServerBehaviourBase serverBehavior, IProgressMonitor monitor) throws CoreException {
        try {
            if (wc == null) {
                return;
            }
            if (wc.getAttribute("stop-server", "false").equals("true")) {
                return;
            }
            boolean hasWebModule = wc.getAttribute("hasWebModule", true);
            if (ILaunchManager.DEBUG_MODE.equals(mode)) {
                if (!hasWebModule) {
                    Trace.trace(Trace.FINEST, "Start debugging with Remote Java Application Launch Configuration");
                    // Setting the connector to null removes the Workshop connector id, so the JDT
                    // remote delegate does not receive it.
                    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, (String) null);
                    wtpDebuggingDelegate.launch(wc, mode, launch, monitor);
                    serverBehavior.launchBrowser();
                } else {
                    Trace.trace(Trace.FINEST, "Start debugging with BEA Workshop Launch Configuration");
                    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                            "wideSocketAttachConnector");
                    debuggerDelegate.start(wc, mode, launch, monitor);
                }
            }

        } catch (CoreException e) {
            // The failure is traced and rethrown, so the caller still sees the CoreException.
            Trace.trace(Trace.SEVERE, "error launching debugger", e);
            throw e;
        }
    }

    // the debugging delegate of the webapp debugger
    private static WebAppLaunchConfigurationDelegate debuggerDelegate = new WebAppLaunchConfigurationDelegate();

    // JDT's remote Java application debugging delegate
    private static JavaRemoteApplicationLaunchConfigurationDelegate wtpDebuggingDelegate = new JavaRemoteApplicationLaunchConfigurationDelegate();
}
