package com.bea.wstudio.debugger;

import com.m7.wide.eclipse.debugger.launch.WebAppLaunchConfigurationDelegate;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.server.tomcat.core.internal.TomcatLaunchConfigurationDelegate;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServerBehaviour;
import org.eclipse.jst.server.tomcat.core.internal.Trace;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.Server;

/**
 * Launch configuration can either be run or debugged. If it is MODE_DEBUG, we set up the 
 * JVM and add the debugger connector, then give it to the debugger delegate 
 *
 */
public class WorkshopTomcatLaunchConfigurationDelegate extends TomcatLaunchConfigurationDelegate {
    /**
     * Reset at the start of every launch. It holds only for the launch in progress.
     */
    private boolean remoteDebug = false;

    /**
     * Always starts the webapp debugger delegate, whatever the mode. The mode is only passed
     * through.
     */
    public static void startDebugging(ILaunchConfiguration configuration, String mode, ILaunch launch,
            IProgressMonitor monitor) throws CoreException {
        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();

        try {
            Trace.trace(Trace.FINEST, "Start debugging with BEA Workshop Launch Configuration");
            debuggerDelegate.start(wc, mode, launch, monitor);
        } catch (CoreException e) {
            Trace.trace(Trace.SEVERE, "error launching debugger", e);
            throw e;
        }
    }

    private static WebAppLaunchConfigurationDelegate debuggerDelegate = new WebAppLaunchConfigurationDelegate();

    public void launch(final ILaunchConfiguration configuration, final String mode, final ILaunch launch,
            IProgressMonitor monitor) throws CoreException {
        // With no server the launch returns after a trace and does not abort, so no process is
        // created.
        IServer server = ServerUtil.getServer(configuration);
        if (server == null) {
            Trace.trace(Trace.FINEST, "Launch configuration could not find server");
            return;
        }

        ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();

        // if the debug option has been selected, then attach to the running
        // server
        remoteDebug = false;
        // attachDebug is only read in debug mode.
        if (ILaunchManager.DEBUG_MODE.equals(mode))
            remoteDebug = wc.getAttribute("attachDebug", false);

        // Attaching skips saving the configuration, publishing and starting the VM. The debugger
        // connects to a server that is already running.
        if (remoteDebug) {
            attachToTomcatServer(server, wc, launch, monitor);
            return;
        }

        TomcatServerBehaviourBase tomcatServer = (TomcatServerBehaviourBase) server.loadAdapter(
                TomcatServerBehaviour.class, null);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR, ID_WIDE_SOCKET_ATTACH_VM_CONNECTOR);

        // Mark the launch as a WTP debug session
        wc.setAttribute("WTP_DEBUG_SESSION", true);

        // update the server configuration with any new values from the launch
        // config
        if (wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, true)) {
            // This is the only place the working copy is saved. When it is dirty, the connector
            // and WTP_DEBUG_SESSION set above are saved with it.
            tomcatServer.setupLaunchConfiguration(wc, monitor);
            // save the updated config
            if (wc.isDirty())
                wc.doSave();
        }

        // go through stages to start the server so we can manipulate and launch
        // the VM
        if (!tomcatServer.adaptToWebAppConfiguration(wc, mode, launch, monitor)) { // User
            // wants
            // to
            // cancel
            // the
            // start,
            // stop
            ((Server) server).setServerState(IServer.STATE_STOPPED);
            // The state is set to stopped before abort ends the launch.
            abort("Server start cancelled by user", null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        // For debugging
        if (ILaunchManager.DEBUG_MODE.equals(mode)) {
            // A false return means no web module was found. syncExec blocks until the dialog is
            // closed, then the server is marked stopped and no VM is started.
            if (!debuggerDelegate.init(wc, launch, monitor)) {
                // Give an warning info to indicate no JSP could be debugged
                Display.getDefault().syncExec(new Runnable() {
                    public void run() {
                        MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                                "Workshop",
                                "No web module found on the server."
                                        + "To debug JSP from a web module, the project has to be added to server first before server is started in Debug mode.");
                    }
                });
                ((Server) server).setServerState(IServer.STATE_STOPPED);
                return;
            }
        }

        // we've done our changes to the config, publish the server
        if ("false".equals(configuration.getWorkingCopy().getAttribute("stop-server", "false"))) {
            // Skipped for a stop request. This delegate publishes with PUBLISH_FULL, where the
            // other delegates use PUBLISH_AUTO.
            tomcatServer.publish(IServer.PUBLISH_FULL, monitor);
        }

        // set debug config
        tomcatServer.setupLaunch(launch, mode, monitor);

        // use the wide socket launcher
        String mainTypeName = tomcatServer.getRuntimeClass();
        IVMInstall vm = verifyVMInstall(configuration);
        IVMRunner runner = null;
        // Run mode uses the VM's runner. Debug mode uses WorkshopVMRunner, which picks the debug
        // port.
        if (ILaunchManager.RUN_MODE.equals(mode)) {
            runner = vm.getVMRunner(mode);
        } else if (ILaunchManager.DEBUG_MODE.equals(mode)) {
            runner = new WorkshopVMRunner(vm);
        }

        // Setup the command line arguments
        File workingDir = verifyWorkingDirectory(configuration);
        String workingDirName = null;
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
        if (bootpath != null && bootpath.length > 0) {
            runConfig.setBootClassPath(bootpath);
        }

        // Launch the configuration
        setDefaultSourceLocator(launch, configuration);
        // The debug port and the processes are read only after run.
        runner.run(runConfig, launch, monitor);

        // The cast holds because debug mode always chose WorkshopVMRunner above. The connect map
        // is set on the working copy and is not saved here.
        if (ILaunchManager.DEBUG_MODE.equals(mode)) {
            // Get the port and set it in the attribute - needed for Wide
            WorkshopVMRunner worshopRunner = (WorkshopVMRunner) runner;
            int debugPort = worshopRunner.getDebugPort();
            Map argMap = new HashMap();
            argMap.put("hostname", "localhost");
            argMap.put("port", "" + debugPort);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, argMap);
        }

        // set the process into the behavior object
        IProcess[] procs = launch.getProcesses();
        // A launch with no process is only traced, and the behaviour gets no process.
        if (procs != null && procs.length > 0)
            tomcatServer.setProcess(procs[0]);
        else {
            Trace.trace(Trace.FINEST, "Error creating Tomcat server process.");
        }
    }

    /**
     * The same connector id appears as a literal in the other delegates.
     */
    public static final String ID_WIDE_SOCKET_ATTACH_VM_CONNECTOR = "wideSocketAttachConnector";
    public static final String noWebModuleFoundOnServer = "No web module found on the server."
            + "To debug JSP from a web module, the project has to be added to server first before server is started in Debug mode.";

    /**
     * Always runs in debug mode, whatever mode the launch was given. Nothing is published and no
     * VM is started. Only the debugger is attached.
     */
    private void attachToTomcatServer(final IServer server, final ILaunchConfigurationWorkingCopy wc, ILaunch launch,
            IProgressMonitor monitor) throws CoreException {
        TomcatServerBehaviourBase tomcatServer = (TomcatServerBehaviourBase) server.loadAdapter(
                TomcatServerBehaviour.class, null);
        tomcatServer.setRemoteDebug(true);
        wc.setAttribute("WTP_DEBUG_SESSION", true);

        // go through stages to start the server so we can manipulate and launch
        // the VM
        if (!tomcatServer.adaptToWebAppConfiguration(wc, ILaunchManager.DEBUG_MODE, launch, monitor)) { // User
            // wants
            // to
            // cancel
            // the
            // start,
            // stop
            ((Server) server).setServerState(IServer.STATE_STOPPED);
            // The state is set to stopped before abort ends the attach.
            abort("Server start cancelled by user", null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }

        // attach to the server
        debuggerDelegate.launch(wc, ILaunchManager.DEBUG_MODE, launch, monitor);

        tomcatServer.setDebugTarget(debuggerDelegate.getDebugTarget());
        // No process is started here, so the server is marked started once the debug target has
        // been set.
        tomcatServer.setServerStarted();
    }
}
