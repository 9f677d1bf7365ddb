/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.GenericServerBehaviour (not
 * served by any registry): starts, watches, stops and publishes a server described by a
 * .serverdef definition. Server state, publish bookkeeping and module lists are the served
 * org.eclipse.wst.server.core ServerBehaviourDelegate's.
 */
package org.eclipse.jst.server.generic.core.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jst.server.generic.core.internal.publishers.AntPublisher;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Server behaviour of a generic server: a Java process started from the definition's start
 * element, found started by a {@link PingThread}, stopped through the definition's stop element.
 */
public class GenericServerBehaviour extends ServerBehaviourDelegate {

    /** Launch attribute marking the launch that stops the server. */
    public static final String ATTR_STOP = "stop-server"; //$NON-NLS-1$

    /** The server's process, while it runs. */
    protected IProcess process;
    /** The thread that watches for the server to answer, while it starts. */
    protected PingThread ping;
    /** Listens for the end of {@link #process}. */
    protected IDebugEventSetListener processListener;

    /** @return the runtime delegate of the server's runtime */
    public GenericServerRuntime getRuntimeDelegate() {
        return (GenericServerRuntime) getServer().getRuntime().loadAdapter(GenericServerRuntime.class, null);
    }

    /** @return the server delegate */
    private GenericServer getServerDelegate() {
        return (GenericServer) getServer().loadAdapter(GenericServer.class, null);
    }

    /** @return the server definition bound to the current instance properties */
    public ServerRuntime getServerDefinition() {
        return getServerDelegate().getServerDefinition();
    }

    /** @return the resolved main class of the start element */
    public String getStartClassName() {
        ServerRuntime definition = getServerDefinition();
        return definition.getResolver().resolveProperties(definition.getStart().getMainClass());
    }

    /**
     * Publishes a root module with the publisher the definition names for its type; child modules
     * are part of their root module's publish. A removed module is unpublished.
     */
    protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor)
            throws CoreException {
        if (module.length > 1)
            return;
        if (deltaKind == NO_CHANGE && kind == IServer.PUBLISH_INCREMENTAL)
            return;
        ServerRuntime definition = getServerDefinition();
        String type = module[0].getModuleType().getId();
        ServerRuntime.Module m = definition.getModule(type);
        if (m == null) {
            throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                    NLS.bind(GenericServerCoreMessages.errorNoPublisher, type), null));
        }
        AntPublisher publisher = CorePlugin.getDefault().getServerTypeDefinitionManager()
                .createPublisher(m.getPublisherReference());
        publisher.initialize(module, getServer());
        IStatus[] result = deltaKind == REMOVED ? publisher.unpublish(monitor) : publisher.publish(null, monitor);
        if (result != null) {
            for (int i = 0; i < result.length; i++) {
                if (result[i].getSeverity() == IStatus.ERROR) {
                    MultiStatus status = new MultiStatus(CorePlugin.getPluginId(), 0, result, result[i].getMessage(), null);
                    throw new CoreException(status);
                }
            }
        }
        if (deltaKind != REMOVED)
            setModulePublishState(module, IServer.PUBLISH_STATE_NONE);
    }

    /**
     * Marks the server published.
     */
    protected void publishFinish(IProgressMonitor monitor) throws CoreException {
        setServerPublishState(IServer.PUBLISH_STATE_NONE);
    }

    /**
     * Fills the server's launch configuration from the definition's start element: main class,
     * arguments, working directory, the runtime's JRE and the class path.
     */
    public void setupLaunchConfiguration(ILaunchConfigurationWorkingCopy workingCopy, IProgressMonitor monitor)
            throws CoreException {
        ServerRuntime definition = getServerDefinition();
        fillLaunchConfiguration(workingCopy, definition, definition.getStart());
    }

    private void fillLaunchConfiguration(ILaunchConfigurationWorkingCopy wc, ServerRuntime definition,
            ServerRuntime.Launch launch) {
        ServerRuntime.Resolver resolver = definition.getResolver();
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME,
                resolver.resolveProperties(launch.getMainClass()));
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
                resolver.resolveProperties(launch.getProgramArguments()));
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
                resolver.resolveProperties(launch.getVmParameters()));
        String workingDirectory = resolver.resolveProperties(launch.getWorkingDirectory());
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY,
                workingDirectory.length() > 0 ? workingDirectory : null);
        IVMInstall vm = getRuntimeDelegate().getVMInstall();
        List cp = new ArrayList();
        for (Iterator it = definition.getClasspath(launch.getClasspathReference()).iterator(); it.hasNext();) {
            String archive = resolver.resolveProperties((String) it.next());
            cp.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(archive)));
        }
        setupLaunchClasspath(wc, vm, cp);
    }

    /**
     * Puts the runtime's JRE in front of the given class path entries and writes them to the
     * launch configuration as its class path.
     *
     * @param cp list of IRuntimeClasspathEntry; the JRE entry is added to it
     */
    protected void setupLaunchClasspath(ILaunchConfigurationWorkingCopy wc, IVMInstall vmInstall, List cp) {
        try {
            IRuntimeClasspathEntry jre = JavaRuntime.newRuntimeContainerClasspathEntry(
                    JavaRuntime.newJREContainerPath(vmInstall), IRuntimeClasspathEntry.STANDARD_CLASSES);
            cp.add(0, jre);
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH,
                    JavaRuntime.newJREContainerPath(vmInstall).toPortableString());
        } catch (CoreException e) {
            Trace.trace(Trace.SEVERE, "Cannot add the JRE to the class path", e); //$NON-NLS-1$
        }
        List mementos = new ArrayList(cp.size());
        for (Iterator it = cp.iterator(); it.hasNext();) {
            try {
                mementos.add(((IRuntimeClasspathEntry) it.next()).getMemento());
            } catch (CoreException e) {
                Trace.trace(Trace.SEVERE, "Cannot store a class path entry", e); //$NON-NLS-1$
            }
        }
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, mementos);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
    }

    /**
     * Called by the launch delegate before the server process starts: marks the server starting
     * in the launch mode and starts watching for it to answer, unless a ping is already running.
     * Does nothing for the launch that stops the server.
     */
    protected void setupLaunch(ILaunch launch, String launchMode, IProgressMonitor monitor) throws CoreException {
        if ("true".equals(launch.getLaunchConfiguration().getAttribute(ATTR_STOP, "false"))) //$NON-NLS-1$ //$NON-NLS-2$
            return;
        setServerRestartState(false);
        setServerState(IServer.STATE_STARTING);
        setMode(launchMode);
        if (ping == null || !ping.isRunning())
            startPingThread();
    }

    /**
     * Starts pinging the server's first HTTP port.
     */
    protected void startPingThread() {
        int port = -1;
        org.eclipse.wst.server.core.ServerPort[] ports = getServer().getServerPorts(null);
        for (int i = 0; i < ports.length && port < 0; i++) {
            if ("http".equalsIgnoreCase(ports[i].getProtocol())) //$NON-NLS-1$
                port = ports[i].getPort();
        }
        if (port < 0) {
            Trace.trace(Trace.SEVERE, "The server definition has no HTTP port to ping"); //$NON-NLS-1$
            return;
        }
        ping = new PingThread(getServer(), "http://" + getServer().getHost() + ":" + port, this); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Called by the {@link PingThread} once the server answers.
     */
    protected void setServerStarted() {
        setServerState(IServer.STATE_STARTED);
    }

    /**
     * Remembers the server process; when it ends, the server is stopped.
     */
    protected void setProcess(final IProcess newProcess) {
        if (process != null)
            return;
        process = newProcess;
        if (processListener != null)
            DebugPlugin.getDefault().removeDebugEventListener(processListener);
        if (newProcess == null)
            return;
        processListener = new IDebugEventSetListener() {
            public void handleDebugEvents(DebugEvent[] events) {
                for (int i = 0; i < events.length; i++) {
                    if (events[i].getSource() == newProcess && events[i].getKind() == DebugEvent.TERMINATE) {
                        DebugPlugin.getDefault().removeDebugEventListener(this);
                        stopImpl();
                    }
                }
            }
        };
        DebugPlugin.getDefault().addDebugEventListener(processListener);
    }

    /**
     * Stops the server: terminates its process when forced or while it is still starting,
     * otherwise runs the definition's stop element.
     */
    public void stop(boolean force) {
        int state = getServer().getServerState();
        if (state == IServer.STATE_STOPPED)
            return;
        if (force || state == IServer.STATE_STARTING || getServerDefinition().getStop() == null) {
            terminate();
            return;
        }
        try {
            setServerState(IServer.STATE_STOPPING);
            ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfigurationType type = manager.getLaunchConfigurationType(getConfigTypeID());
            ILaunchConfigurationWorkingCopy wc = type.newInstance(null,
                    manager.generateUniqueLaunchConfigurationNameFrom(getStopLaunchName()));
            setupStopLaunchConfiguration(getRuntimeDelegate(), wc);
            wc.launch(ILaunchManager.RUN_MODE, new NullProgressMonitor());
        } catch (CoreException e) {
            Trace.trace(Trace.SEVERE, "Cannot stop the server", e); //$NON-NLS-1$
            terminate();
        }
    }

    /** @return the launch configuration type of the stop launch: a local Java application */
    protected String getConfigTypeID() {
        return IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION;
    }

    /** @return the name of the stop launch */
    protected String getStopLaunchName() {
        return "GenericServerStopper"; //$NON-NLS-1$
    }

    /**
     * Fills the stop launch from the definition's stop element, marked with {@link #ATTR_STOP}
     * and the server id.
     */
    protected void setupStopLaunchConfiguration(GenericServerRuntime runtime, ILaunchConfigurationWorkingCopy wc) {
        ServerRuntime definition = getServerDefinition();
        fillLaunchConfiguration(wc, definition, definition.getStop());
        wc.setAttribute(ATTR_STOP, "true"); //$NON-NLS-1$
        wc.setAttribute("server-id", getServer().getId()); //$NON-NLS-1$
    }

    /**
     * Kills the server process and marks the server stopped.
     */
    protected void terminate() {
        if (getServer().getServerState() == IServer.STATE_STOPPED)
            return;
        setServerState(IServer.STATE_STOPPING);
        try {
            if (process != null && !process.isTerminated())
                process.terminate();
        } catch (DebugException e) {
            Trace.trace(Trace.SEVERE, "Cannot terminate the server process", e); //$NON-NLS-1$
        }
        stopImpl();
    }

    /**
     * The server has stopped: ends the ping, forgets the process and marks the server stopped.
     */
    protected void stopImpl() {
        if (ping != null) {
            ping.stop();
            ping = null;
        }
        if (processListener != null) {
            DebugPlugin.getDefault().removeDebugEventListener(processListener);
            processListener = null;
        }
        process = null;
        setServerState(IServer.STATE_STOPPED);
    }
}
