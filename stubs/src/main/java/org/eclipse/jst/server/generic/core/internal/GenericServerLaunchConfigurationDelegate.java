/*
 * Stand-in for WTP 2.0's
 * org.eclipse.jst.server.generic.core.internal.GenericServerLaunchConfigurationDelegate (not
 * served by any registry): starts a generic server's Java process from the launch configuration
 * its behaviour filled. The Java launching is the served JDT AbstractJavaLaunchConfigurationDelegate's.
 */
package org.eclipse.jst.server.generic.core.internal;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.ExecutionArguments;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Launch delegate of generic servers.
 */
public class GenericServerLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {

    /**
     * Starts the server VM with the configuration's class path and arguments and hands its
     * process to the server behaviour; a failed start terminates the server.
     */
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        IServer server = ServerUtil.getServer(configuration);
        if (server == null) {
            abort(GenericServerCoreMessages.missingServer, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        GenericServerBehaviour behaviour = (GenericServerBehaviour) server.loadAdapter(ServerBehaviourDelegate.class,
                null);
        behaviour.setupLaunch(launch, mode, monitor);
        try {
            IVMInstall vm = verifyVMInstall(configuration);
            IVMRunner runner = vm.getVMRunner(mode);
            if (runner == null) {
                throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                        GenericServerCoreMessages.runModeNotSupported, null));
            }
            File workingDir = verifyWorkingDirectory(configuration);
            ExecutionArguments execArgs = new ExecutionArguments(getVMArguments(configuration),
                    getProgramArguments(configuration));
            VMRunnerConfiguration runConfig = new VMRunnerConfiguration(verifyMainTypeName(configuration),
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
            IProcess[] processes = launch.getProcesses();
            if (processes.length > 0)
                behaviour.setProcess(processes[0]);
        } catch (CoreException e) {
            Trace.trace(Trace.SEVERE, "error launching generic server", e); //$NON-NLS-1$
            behaviour.terminate();
            throw e;
        }
    }
}
