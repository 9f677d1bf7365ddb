/*
 * Runs a launch through the standard VM runner after adding debug agent arguments on a freshly
 * found free port, and keeps that port for getDebugPort. run builds a new configuration that
 * copies every setting of the given one except the VM arguments, so the configuration passed in is
 * left as it was.
 */
package com.bea.wstudio.debugger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.internal.launching.StandardVMRunner;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

/**
 * Runs a server VM for JSP debugging: the VM listens for a debugger on a free port of its own
 * (JDWP, not suspended) and no Java debug target is made for it here; the JSP debugger attaches
 * later to {@link #getDebugPort()}.
 */
public class WorkshopVMRunner extends StandardVMRunner {
    /**
     * Each run replaces it, so after several runs it holds the port of the last VM started.
     */
    private int fDebugPort = -1;

    /**
     * @param vmInstance the VM to run
     */
    public WorkshopVMRunner(IVMInstall vmInstance) {
        super(vmInstance);
    }

    /**
     * Picks a free port and runs the VM with the JDWP agent listening on it, before the
     * configuration's own VM arguments.
     */
    public void run(VMRunnerConfiguration config, ILaunch launch, IProgressMonitor monitor) throws CoreException {
        fDebugPort = SocketUtil.findFreePort();
        // abort throws a CoreException, so the VM is never started without a port.
        if (fDebugPort == -1)
            abort("Could not find a free socket for the debugger", null, 0);

        String[] vmArgs = config.getVMArguments();
        // Two slots are added ahead of the original arguments; e.g. ["-Xmx512m"] becomes
        // ["-Xdebug", "-Xrunjdwp:...address=<port>", "-Xmx512m"].
        String[] args = new String[vmArgs.length + 2];
        args[0] = "-Xdebug";
        args[1] = "-Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=" + fDebugPort;
        System.arraycopy(vmArgs, 0, args, 2, vmArgs.length);

        // The copy carries the new arguments, and every other setting is copied across so the
        // launch differs from the given one only in its VM arguments.
        VMRunnerConfiguration debugConfig = new VMRunnerConfiguration(config.getClassToLaunch(), config.getClassPath());
        debugConfig.setVMArguments(args);
        debugConfig.setProgramArguments(config.getProgramArguments());
        debugConfig.setWorkingDirectory(config.getWorkingDirectory());
        debugConfig.setEnvironment(config.getEnvironment());
        debugConfig.setVMSpecificAttributesMap(config.getVMSpecificAttributesMap());
        debugConfig.setBootClassPath(config.getBootClassPath());
        debugConfig.setResumeOnStartup(config.isResumeOnStartup());
        super.run(debugConfig, launch, monitor);
    }

    /**
     * @return the port the VM listens on for a debugger, or -1 before {@link #run}
     */
    public int getDebugPort() {
        return fDebugPort;
    }
}
