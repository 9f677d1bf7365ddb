/*
 * Stand-in for WTP 2.0's
 * org.eclipse.jst.server.generic.core.internal.ExternalLaunchConfigurationDelegate (not served by
 * any registry): runs the external start or stop command of an external generic server.
 */
package org.eclipse.jst.server.generic.core.internal;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Launch delegate of external generic servers: a launch marked "stop-server" runs the stop
 * command, any other launch the start command, whose process then belongs to the server.
 */
public class ExternalLaunchConfigurationDelegate extends AbstractJavaLaunchConfigurationDelegate {

    /**
     * Runs the start or stop command.
     */
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        IServer server = ServerUtil.getServer(configuration);
        if (server == null) {
            abort(GenericServerCoreMessages.missingServer, null, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        ExternalServerBehaviour behaviour = (ExternalServerBehaviour) server.loadAdapter(
                ServerBehaviourDelegate.class, null);
        boolean stop = "true".equals(configuration.getAttribute(GenericServerBehaviour.ATTR_STOP, "false")); //$NON-NLS-1$ //$NON-NLS-2$
        String command = behaviour.getExternalCommand(!stop);
        if (command.trim().length() == 0) {
            abort(NLS.bind(GenericServerCoreMessages.errorMissingExternalCommand, stop ? "stop" : "start"), null, //$NON-NLS-1$ //$NON-NLS-2$
                    IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        if (!stop)
            behaviour.setupLaunch(launch, mode, monitor);
        String dir = behaviour.getWorkingDirectory(!stop);
        String[] cmdLine = DebugPlugin.parseArguments(command);
        // The launch mode only sets the server's mode in setupLaunch. In debug mode no debugger is
        // attached to the started command, unlike WTP's delegate, which connects a remote Java
        // debugger to the server.
        Process p = DebugPlugin.exec(cmdLine, dir == null ? null : new File(dir));
        if (p == null) {
            if (!stop)
                behaviour.terminate();
            abort(NLS.bind(GenericServerCoreMessages.errorLaunchingExecutable, command), null,
                    IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        IProcess process = DebugPlugin.newProcess(launch, p, cmdLine[0]);
        if (!stop)
            behaviour.setProcess(process);
    }
}
