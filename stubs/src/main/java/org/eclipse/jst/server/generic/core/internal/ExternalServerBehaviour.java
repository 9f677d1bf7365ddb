/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.ExternalServerBehaviour
 * (not served by any registry): the behaviour of generic servers that are started and stopped
 * by external commands (the definition's start and stop "external" attributes), run by an
 * ExternalLaunchConfigurationDelegate.
 */
package org.eclipse.jst.server.generic.core.internal;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;

/**
 * Behaviour of a generic server run by external commands.
 */
public class ExternalServerBehaviour extends GenericServerBehaviour {

    /**
     * The external launch needs no Java settings: it only names the server, which the server
     * framework already did.
     */
    public void setupLaunchConfiguration(ILaunchConfigurationWorkingCopy workingCopy, IProgressMonitor monitor)
            throws CoreException {
    }

    /** @return the launch configuration type whose delegate runs the external commands */
    protected String getConfigTypeID() {
        return "org.eclipse.jst.server.generic.core.ExternalLaunchConfigurationType"; //$NON-NLS-1$
    }

    /**
     * The stop launch only carries the stop mark and the server id; the delegate reads the stop
     * command from the definition.
     */
    protected void setupStopLaunchConfiguration(GenericServerRuntime runtime, ILaunchConfigurationWorkingCopy wc) {
        wc.setAttribute(ATTR_STOP, "true"); //$NON-NLS-1$
        wc.setAttribute("server-id", getServer().getId()); //$NON-NLS-1$
    }

    /** @return the resolved external command of the definition's start or stop element */
    String getExternalCommand(boolean start) {
        ServerRuntime definition = getServerDefinition();
        ServerRuntime.Launch launch = start ? definition.getStart() : definition.getStop();
        return launch == null ? "" : definition.getResolver().resolveProperties(launch.getExternal()); //$NON-NLS-1$
    }

    /** @return the resolved working directory of the start or stop element, or null */
    String getWorkingDirectory(boolean start) {
        ServerRuntime definition = getServerDefinition();
        ServerRuntime.Launch launch = start ? definition.getStart() : definition.getStop();
        String dir = launch == null ? "" : definition.getResolver().resolveProperties(launch.getWorkingDirectory()); //$NON-NLS-1$
        return dir.length() > 0 ? dir : null;
    }
}
