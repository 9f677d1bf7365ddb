/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.TomcatLaunchConfigurationDelegate
 * (not served by any registry): starts (or, for a launch marked "stop-server", stops) a Tomcat
 * server's VM. The Java launching is the served JDT AbstractJavaLaunchConfigurationDelegate's.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;

/**
 * Launch delegate of Tomcat servers.
 */
public class TomcatLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {

    /**
     * Runs Tomcat's Bootstrap with the configuration's settings; the process of a start launch
     * belongs to the server, a failed start terminates it.
     */
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        IServer server = ServerUtil.getServer(configuration);
        if (server == null) {
            Trace.trace(Trace.FINEST, "Launch configuration could not find server"); //$NON-NLS-1$
            return;
        }
        TomcatServerBehaviour behaviour = (TomcatServerBehaviour) server.loadAdapter(TomcatServerBehaviour.class, null);
        behaviour.setupLaunch(launch, mode, monitor);
        try {
            IVMInstall vm = verifyVMInstall(configuration);
            IVMRunner runner = vm.getVMRunner(mode);
            // When the VM has no runner for the requested mode, this stub fails the launch with an
            // error, which also terminates the server behaviour in the catch below; WTP's Tomcat
            // delegate instead falls back to the VM's runner for run mode.
            if (runner == null)
                throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                        "The Java VM cannot run Tomcat in mode " + mode, null)); //$NON-NLS-1$
            File workingDir = verifyWorkingDirectory(configuration);
            ExecutionArguments execArgs = new ExecutionArguments(getVMArguments(configuration),
                    getProgramArguments(configuration));
            VMRunnerConfiguration runConfig = new VMRunnerConfiguration(behaviour.getRuntimeClass(),
                    getClasspath(configuration));
            runConfig.setProgramArguments(execArgs.getProgramArgumentsArray());
            runConfig.setVMArguments(execArgs.getVMArgumentsArray());
            runConfig.setWorkingDirectory(workingDir == null ? null : workingDir.getAbsolutePath());
            runConfig.setVMSpecificAttributesMap(getVMSpecificAttributesMap(configuration));
            String[] bootpath = getBootpath(configuration);
            if (bootpath != null && bootpath.length > 0)
                runConfig.setBootClassPath(bootpath);
            setDefaultSourceLocator(launch, configuration);
            runner.run(runConfig, launch, monitor);
            if (launch.getProcesses().length > 0)
                behaviour.setProcess(launch.getProcesses()[0]);
        } catch (CoreException e) {
            Trace.trace(Trace.SEVERE, "error launching Tomcat", e); //$NON-NLS-1$
            behaviour.terminate();
            throw e;
        }
    }
}
