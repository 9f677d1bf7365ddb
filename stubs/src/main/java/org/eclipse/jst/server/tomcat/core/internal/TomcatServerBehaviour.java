/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.TomcatServerBehaviour (not
 * served by any registry): runs a Tomcat server from its installation (CATALINA_HOME) with its
 * own CATALINA_BASE, the server's temp folder, where publishing writes the configuration (conf/)
 * and the web modules (wtpwebapps/). Server state and publish bookkeeping are the served
 * org.eclipse.wst.server.core ServerBehaviourDelegate's; files are copied by the served
 * org.eclipse.jst.server.core PublishUtil.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jst.server.core.PublishUtil;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleResource;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Server behaviour of a Tomcat server.
 */
public class TomcatServerBehaviour extends ServerBehaviourDelegate {
    /** Launch attribute marking the launch that stops the server. */
    private static final String ATTR_STOP = "stop-server"; //$NON-NLS-1$
    /** Where the web modules are published, under the runtime base directory. */
    private static final String MODULES_DIR = "wtpwebapps"; //$NON-NLS-1$

    private IProcess mProcess;
    private IDebugEventSetListener mProcessListener;
    private volatile boolean mPinging;

    /** @return the server delegate */
    public TomcatServer getTomcatServer() {
        return (TomcatServer) getServer().loadAdapter(TomcatServer.class, null);
    }

    /** @return the runtime delegate */
    public TomcatRuntime getTomcatRuntime() {
        return getTomcatServer().getTomcatRuntime();
    }

    /** @return CATALINA_BASE of the running server: the server's temp folder */
    public IPath getRuntimeBaseDirectory() {
        return getTempDirectory();
    }

    /** @return the main class of Tomcat */
    public String getRuntimeClass() {
        return "org.apache.catalina.startup.Bootstrap"; //$NON-NLS-1$
    }

    /**
     * Writes CATALINA_BASE: the configuration, read again from the configuration folder, with the
     * workspace modules' document bases under wtpwebapps, and empty logs, temp, webapps and work
     * folders.
     */
    protected void publishServer(int kind, IProgressMonitor monitor) throws CoreException {
        File base = getRuntimeBaseDirectory().toFile();
        TomcatConfiguration configuration = new TomcatConfiguration();
        configuration.load(getServer().getServerConfiguration(), monitor);
        configuration.writeTo(new File(base, "conf"), new File(base, MODULES_DIR)); //$NON-NLS-1$
        String[] dirs = { "logs", "temp", "webapps", "work", MODULES_DIR }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        for (int i = 0; i < dirs.length; i++)
            new File(base, dirs[i]).mkdirs();
        setServerPublishState(IServer.PUBLISH_STATE_NONE);
    }

    /**
     * Copies a web module's files to wtpwebapps/NAME, or a utility module's, as a jar, to its
     * WEB-INF/lib; deletes them when the module is removed.
     */
    protected void publishModule(int kind, int deltaKind, IModule[] moduleTree, IProgressMonitor monitor)
            throws CoreException {
        IPath webDir = getRuntimeBaseDirectory().append(MODULES_DIR).append(moduleTree[0].getName());
        IStatus[] result;
        if (moduleTree.length == 1) {
            if (deltaKind == REMOVED) {
                result = PublishUtil.deleteDirectory(webDir.toFile(), monitor);
            } else if (kind == IServer.PUBLISH_INCREMENTAL && deltaKind == CHANGED) {
                IModuleResourceDelta[] delta = getPublishedResourceDelta(moduleTree);
                result = PublishUtil.publishDelta(delta, webDir, monitor);
            } else if (kind == IServer.PUBLISH_INCREMENTAL && deltaKind == NO_CHANGE) {
                result = new IStatus[0];
            } else {
                result = PublishUtil.publishSmart(getResources(moduleTree), webDir, monitor);
            }
        } else {
            IPath jar = webDir.append("WEB-INF/lib").append(moduleTree[moduleTree.length - 1].getName() + ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
            if (deltaKind == REMOVED) {
                jar.toFile().delete();
                result = new IStatus[0];
            } else {
                IModuleResource[] resources = getResources(moduleTree);
                result = PublishUtil.publishZip(resources, jar, monitor);
            }
        }
        for (int i = 0; result != null && i < result.length; i++) {
            if (result[i].getSeverity() == IStatus.ERROR)
                throw new CoreException(result[i]);
        }
        if (deltaKind != REMOVED)
            setModulePublishState(moduleTree, IServer.PUBLISH_STATE_NONE);
    }

    /**
     * Fills the server's launch configuration: Bootstrap "start", CATALINA_HOME and CATALINA_BASE
     * (these two while the launch keeps its default arguments),
     * bin/bootstrap.jar (and the JDK's tools.jar for the JSP compiler) on the runtime's JRE.
     */
    public void setupLaunchConfiguration(ILaunchConfigurationWorkingCopy wc, IProgressMonitor monitor)
            throws CoreException {
        IPath home = getServer().getRuntime().getLocation();
        IPath base = getRuntimeBaseDirectory();
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, getRuntimeClass());
        boolean defaultArguments = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true); //$NON-NLS-1$
        if (defaultArguments)
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "start"); //$NON-NLS-1$
        IVMInstall vm = getTomcatRuntime().getVMInstall();
        // a Java 9 or later VM (a run-time image, lib/modules) refuses to start with java.endorsed.dirs
        boolean endorsed = !new File(vm.getInstallLocation(), "lib/modules").isFile(); //$NON-NLS-1$
        if (defaultArguments)
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
                    "-Dcatalina.base=\"" + base.toOSString() + "\" -Dcatalina.home=\"" + home.toOSString() + "\"" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            + (endorsed ? " -Djava.endorsed.dirs=\"" + home.append("common/endorsed").toOSString() + "\"" : "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_WORKING_DIRECTORY, home.append("bin").toOSString()); //$NON-NLS-1$
        IPath jre = JavaRuntime.newJREContainerPath(vm);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH, jre.toPortableString());
        List cp = new ArrayList();
        cp.add(JavaRuntime.newRuntimeContainerClasspathEntry(jre, IRuntimeClasspathEntry.STANDARD_CLASSES)
                .getMemento());
        cp.add(JavaRuntime.newArchiveRuntimeClasspathEntry(home.append("bin/bootstrap.jar")).getMemento()); //$NON-NLS-1$
        File tools = new File(vm.getInstallLocation(), "lib/tools.jar"); //$NON-NLS-1$
        if (tools.isFile())
            cp.add(JavaRuntime.newArchiveRuntimeClasspathEntry(new Path(tools.getAbsolutePath())).getMemento());
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, cp);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
    }

    /**
     * Called by the launch delegate before the VM starts: marks the server starting and polls its
     * main port until it answers. Does nothing for the launch that stops the server.
     */
    public void setupLaunch(ILaunch launch, String launchMode, IProgressMonitor monitor) throws CoreException {
        if ("true".equals(launch.getLaunchConfiguration().getAttribute(ATTR_STOP, "false"))) //$NON-NLS-1$ //$NON-NLS-2$
            return;
        setServerRestartState(false);
        setServerState(IServer.STATE_STARTING);
        setMode(launchMode);
        ServerPort port = getTomcatServer().getTomcatConfiguration().getMainPort();
        if (port != null)
            startPing("http://" + getServer().getHost() + ":" + port.getPort() + "/"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** Polls the URL every second, for up to five minutes, while the server is starting. */
    private void startPing(final String url) {
        mPinging = true;
        Thread thread = new Thread("Tomcat Ping: " + getServer().getName()) { //$NON-NLS-1$
            public void run() {
                for (int i = 0; i < 300 && mPinging; i++) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (getServer().getServerState() != IServer.STATE_STARTING)
                        return;
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setConnectTimeout(1000);
                        conn.getResponseCode();
                        conn.disconnect();
                        if (mPinging && getServer().getServerState() == IServer.STATE_STARTING)
                            setServerStarted();
                        return;
                    } catch (IOException e) {
                        // not up yet
                    }
                }
            }
        };
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called once the server answers.
     */
    protected void setServerStarted() {
        setServerState(IServer.STATE_STARTED);
    }

    /**
     * Remembers the server process (the first one given after a stop); when it ends, the server
     * is stopped.
     */
    public void setProcess(final IProcess newProcess) {
        if (mProcess != null || newProcess == null)
            return;
        mProcess = newProcess;
        mProcessListener = new IDebugEventSetListener() {
            public void handleDebugEvents(DebugEvent[] events) {
                for (int i = 0; i < events.length; i++) {
                    if (events[i].getSource() == newProcess && events[i].getKind() == DebugEvent.TERMINATE) {
                        stopImpl();
                        return;
                    }
                }
            }
        };
        DebugPlugin.getDefault().addDebugEventListener(mProcessListener);
    }

    /**
     * Stops the server: terminates its process when forced or while it is starting, otherwise
     * runs the server's launch configuration with the argument "stop".
     */
    public void stop(boolean force) {
        int state = getServer().getServerState();
        if (state == IServer.STATE_STOPPED)
            return;
        if (force || state == IServer.STATE_STARTING) {
            terminate();
            return;
        }
        try {
            setServerState(IServer.STATE_STOPPING);
            ILaunchConfiguration config = ((Server) getServer()).getLaunchConfiguration(true, null);
            ILaunchConfigurationWorkingCopy wc = config.getWorkingCopy();
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "stop"); //$NON-NLS-1$
            wc.setAttribute(ATTR_STOP, "true"); //$NON-NLS-1$
            wc.launch(ILaunchManager.RUN_MODE, null);
        } catch (CoreException e) {
            Trace.trace(Trace.SEVERE, "Cannot stop the server", e); //$NON-NLS-1$
            terminate();
        }
    }

    /**
     * Kills the server process and marks the server stopped.
     */
    protected void terminate() {
        if (getServer().getServerState() == IServer.STATE_STOPPED)
            return;
        setServerState(IServer.STATE_STOPPING);
        try {
            if (mProcess != null && !mProcess.isTerminated())
                mProcess.terminate();
        } catch (DebugException e) {
            Trace.trace(Trace.SEVERE, "Cannot terminate the server process", e); //$NON-NLS-1$
        }
        stopImpl();
    }

    /**
     * The server has stopped: ends the ping, forgets the process and marks the server stopped.
     */
    protected void stopImpl() {
        mPinging = false;
        if (mProcessListener != null) {
            DebugPlugin.getDefault().removeDebugEventListener(mProcessListener);
            mProcessListener = null;
        }
        mProcess = null;
        setServerState(IServer.STATE_STOPPED);
    }
}
