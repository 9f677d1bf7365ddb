/*
 * Launches a generic server for Workshop, starting its VM with a debugging-aware runner and
 * preparing the web app debugger, and later attaches that debugger. launch moves the server
 * behaviour through web app configuration and a ping thread, then splits by deployment. An
 * exploded deployment is launched entirely by the shared web app delegate. For a WAR or EAR
 * deployment, launch publishes the server and starts its VM itself; in debug mode it uses
 * WorkshopVMRunner and writes that runner's debug port into the working copy's connect map.
 * startDebugging then picks the JDT remote Java delegate or the web app delegate by whether a web
 * module exists, and both delegates are static fields shared by all calls.
 */
package com.bea.wstudio.debugger;

import com.m7.util.BrowserLauncher;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.launch.WebAppLaunchConfigurationDelegate;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.internal.launching.JavaRemoteApplicationLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.GenericServerLaunchConfigurationDelegate;
import org.eclipse.jst.server.generic.core.internal.Trace;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;
import org.eclipse.wst.server.core.util.SocketUtil;

public class WorkshopGenericServerLaunchConfigurationDelegate extends GenericServerLaunchConfigurationDelegate {
    /**
     * Does nothing unless mode is debug; hasWebModule defaults to true, so only an explicit false
     * takes the JDT remote path.
     */
    public static void startDebugging(ILaunchConfiguration configuration, String mode, ILaunch launch,
            GenericServerBehaviourBase serverBehavior, IProgressMonitor monitor) throws CoreException {
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();

        boolean hasWebModule = wc.getAttribute("hasWebModule", true);
        try {
            if (ILaunchManager.DEBUG_MODE.equals(mode)) {
                if (!hasWebModule) {
                    Trace.trace(Trace.FINEST, "Start debugging with Remote Java Application Launch Configuration");
                    // Removing the Workshop connector id keeps it away from the JDT remote
                    // delegate; afterwards the browser opens the ATTR_URL value if one is set.
                    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, (String) null);
                    wtpDebuggingDelegate.launch(wc, mode, launch, monitor);
                    launchBrowser(wc.getAttribute("ATTR_URL", ""));
                } else {
                    Trace.trace(Trace.FINEST, "Start debugging with BEA Workshop Launch Configuration");
                    wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                            "wideSocketAttachConnector");
                    // The perspective switch is only queued on the UI thread, so the debugger
                    // start below does not wait for it.
                    revealDebugPerspective();
                    debuggerDelegate.start(wc, mode, launch, monitor);
                }
            }

        } catch (CoreException e) {
            // The failure is traced and rethrown, so the caller still sees the CoreException.
            Trace.trace(Trace.SEVERE, "error launching debugger", e);
            throw e;
        }
    }

    /**
     * Posts the switch to the display with asyncExec, so it can be called from a non-UI thread; a
     * WorkbenchException is printed, not thrown.
     */
    private static void revealDebugPerspective() {
        Display display = Helper.getDisplay();

        display.asyncExec(new Runnable() {
            public void run() {
                IWorkbench workbench = PlatformUI.getWorkbench();
                try {
                    workbench.showPerspective(ID_DEBUG_PERSPECTIVE, workbench.getActiveWorkbenchWindow());
                } catch (WorkbenchException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shared by every launch and startDebugging call; launch reads getIProcess and getDebugTarget
     * from it right after its own launch call, so they reflect that call.
     */
    private static WebAppLaunchConfigurationDelegate debuggerDelegate = new WebAppLaunchConfigurationDelegate();
    /**
     * JDT's delegate for attaching to a remote Java VM, used by startDebugging when there is no
     * web module.
     */
    private static JavaRemoteApplicationLaunchConfigurationDelegate wtpDebuggingDelegate = new JavaRemoteApplicationLaunchConfigurationDelegate();

    private static String ID_DEBUG_PERSPECTIVE = "org.eclipse.debug.ui.DebugPerspective";

    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        // All attributes below are written to this working copy, and it is what the delegates
        // receive.
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
        wc.setAttribute("WTP_DEBUG_SESSION", true);
        IServer server = ServerUtil.getServer(configuration);
        if (server == null) {
            abort(GenericServerCoreMessages.missingServer, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        // The server's behaviour adapter must be a GenericServerBehaviourBase; any other type
        // fails this cast with a ClassCastException.
        GenericServerBehaviourBase genericServer = (GenericServerBehaviourBase) server.loadAdapter(
                ServerBehaviourDelegate.class, null);

        boolean remoteDebug = false;
        // Attaching is only considered in debug mode; in run mode remoteDebug stays false.
        if (ILaunchManager.DEBUG_MODE.equals(mode)) {
            remoteDebug = wc.getAttribute("attachDebug", false);
        }
        genericServer.setRemoteDebug(remoteDebug);

        // go through stages to start the server so we can manipulate and launch
        // the VM
        if (!genericServer.adaptToWebAppConfiguration(wc, mode, launch, monitor)) { // User
            // wants
            // to
            // cancel
            // the
            // start,
            // stop
            ((Server) server).setServerState(IServer.STATE_STOPPED);
            // A false result means the start was cancelled, so the server state is set to stopped
            // before abort throws.
            abort("Server start cancelled!", null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        // start ping thread to check when the server is started
        genericServer.startPingThread();
        // set debug config
        if (genericServer.explodedDeployment) {
            // Exploded deployment: setupLaunch runs only when the connector is empty or already
            // the launch connector; a user-chosen connector is kept and that setup is skipped.
            String strConnectorId = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, "");
            if (strConnectorId.length() == 0 || strConnectorId.equals("wideSocketLaunchConnector")) {
                wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                        "wideSocketLaunchConnector");
                genericServer.setupLaunch(launch, mode, monitor);
            }
            // The web app delegate starts the server itself here, and its process and debug target
            // are copied into the behaviour.
            debuggerDelegate.launch(wc, mode, launch, monitor);
            genericServer.setProcess(debuggerDelegate.getIProcess());
            genericServer.setDebugTarget(debuggerDelegate.getDebugTarget());
            // A launch that made no process (refused or failed) leaves the server stopped.
            if (debuggerDelegate.getIProcess() == null)
                genericServer.stopImpl();
            return;
        } else { // war/ear
            // WAR or EAR: the code below starts the VM, so setupLaunch runs unconditionally.
            wc.setAttribute("WAR_DEPLOYMENT", true);
            // Setup debugging using wide launch connector
            genericServer.setupLaunch(launch, mode, monitor);
        }

        // Set the connector to be the attach connector
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                "wideSocketAttachConnector");
        // The attribute defaults to true, so a missing value counts as having a web module.
        boolean hasWebModule = wc.getAttribute("hasWebModule", true);

        if (hasWebModule) {
            // For JSP/servlet debugging
            debuggerDelegate.init(wc, launch, monitor);
        }

        // Publishing happens before the VM is started below, and also for remote servers that
        // return right after it.
        server.publish(IServer.PUBLISH_AUTO, monitor);

        try {

            // When the server type allows remote hosts and the host is not localhost, launch ends
            // here and no local VM is started.
            if (genericServer.getServer().getServerType().supportsRemoteHosts()
                    && !SocketUtil.isLocalhost(genericServer.getServer().getHost()))
                return; // We can't
            // control
            // remote
            // servers

            // use the wide socket launcher
            String mainTypeName = genericServer.getStartClassName();
            IVMInstall vm = verifyVMInstall(configuration);
            IVMRunner runner = null;
            // Run mode, or debug without a web module, uses the VM's own runner; debug with a web
            // module uses WorkshopVMRunner. Any other mode, for example profile with a web module,
            // leaves runner null and fails below.
            if (ILaunchManager.RUN_MODE.equals(mode) || !hasWebModule) {
                runner = vm.getVMRunner(mode);
            } else if (ILaunchManager.DEBUG_MODE.equals(mode)) {
                runner = new WorkshopVMRunner(vm);
            }
            if (runner == null) {
                // Thrown inside the try, so the catch below also terminates the server.
                throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.jst.server.generic.core", 0,
                        GenericServerCoreMessages.runModeNotSupported, null));
            }

            // Setup the command line arguments
            File workingDir = verifyWorkingDirectory(configuration);
            String workingDirName = null;
            // A missing working directory is passed to the run configuration as null.
            if (workingDir != null)
                workingDirName = workingDir.getAbsolutePath();

            // Program & VM args
            String pgmArgs = getProgramArguments(configuration);
            String vmArgs = getVMArguments(configuration);
            ExecutionArguments execArgs = new ExecutionArguments(vmArgs, pgmArgs);

            // VM-specific attributes
            Map vmAttributesMap = getVMSpecificAttributesMap(configuration);

            // Create VM config
            String[] classpath = getClasspath(configuration);
            VMRunnerConfiguration runConfig = new VMRunnerConfiguration(mainTypeName, classpath);
            runConfig.setProgramArguments(execArgs.getProgramArgumentsArray());
            runConfig.setVMArguments(execArgs.getVMArgumentsArray());
            runConfig.setWorkingDirectory(workingDirName);
            runConfig.setVMSpecificAttributesMap(vmAttributesMap);

            // Bootpath
            String[] bootpath = getBootpath(configuration);
            // A null or empty bootpath leaves the boot class path unset in the run configuration.
            if (bootpath != null && bootpath.length > 0) {
                runConfig.setBootClassPath(bootpath);
            }

            // Launch the configuration
            setDefaultSourceLocator(launch, configuration);
            // The code below reads launch.getProcesses()[0], which assumes this run added at least
            // one process to the launch.
            runner.run(runConfig, launch, monitor);

            // Set the connect port (and hostname)
            if (runner instanceof WorkshopVMRunner) {
                WorkshopVMRunner worshopRunner = (WorkshopVMRunner) runner;
                // The port is read from the runner after run and stored as text; for example port
                // 8453 becomes "8453" under "port", with hostname always localhost.
                int debugPort = worshopRunner.getDebugPort();
                Map argMap = new HashMap();
                argMap.put("hostname", "localhost");
                argMap.put("port", "" + debugPort);
                wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, argMap);
            }

            // set the process into the behavior object
            genericServer.setProcess(launch.getProcesses()[0]);

        } catch (CoreException e) {
            // Any CoreException from VM setup or start terminates the server behaviour and is then
            // rethrown to the caller.
            Trace.trace(Trace.SEVERE, "error launching generic server", e);
            genericServer.terminate();
            throw e;
        }
        return;
    }

    /**
     * Launch the browser with the linked URL
     * 
     * @param openURL
     */
    public static void launchBrowser(String openURL) {
        try {
            // A null or empty URL is ignored; an IOException from the browser launcher is printed,
            // not thrown.
            if (openURL != null && openURL.length() > 0)
                BrowserLauncher.displayURL(openURL);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
