/*
 * Drives a WebLogic server's life cycle for the server framework. publishModule copies each module
 * tree below a deployment folder in the server's temp directory, and performTasks with
 * publishFinish holds the publish tasks back until all copies are done. setServerStarting,
 * setProcess, setServerStarted and stop track the process and the server state, and the launch
 * delegate calls them in that order. A debug event listener moves the server to stopped when its
 * process terminates. Each new process replaces the previous listener.
 */
package com.bea.workshop.wls.core.server.internal;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.bea.workshop.wls.core.server.ServerInfo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jst.server.core.IEnterpriseApplication;
import org.eclipse.jst.server.core.PublishUtil;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.IModuleResourceDelta;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * The behaviour of a WebLogic server: publishes modules below the server's temp directory, keeps
 * the server process and tells the server's state. The publish tasks (the debugger's changes to
 * the deployed descriptors) run after the modules are copied, which would otherwise overwrite them.
 */
public class WeblogicServerBehaviour extends ServerBehaviourDelegate {
    /** Server attribute: web modules are deployed inside a split-source EAR. */
    public static final String PROP_SPLIT_SRC_EAR = "deployWebModuleInSplitSrcEAR";
    /** Folder below &lt;temp&gt;/&lt;domain&gt; that the modules are published into. */
    public static final String DEPLOYMENT_FOLDER = "_workshop_auto_generated_ear_";

    private boolean mRemoteServer;
    private IProcess mProcess;
    private IDebugEventSetListener mProcessListener;
    /**
     * These are the tasks saved by performTasks for publishFinish; the field is null when none are
     * pending, and it is cleared before the tasks run so the next publish does not repeat them.
     */
    private PublishOperation[] mTasks;

    /**
     * @param remote true when the server runs elsewhere and is only attached to
     */
    public void setRemoteServer(boolean remote) {
        mRemoteServer = remote;
    }

    /**
     * @return the server name, host and domain name of the server
     */
    public ServerInfo getServerInfo() {
        return getWeblogicServer().getServerInfo();
    }

    /**
     * @return the server delegate
     */
    public WeblogicServer getWeblogicServer() {
        return (WeblogicServer) getServer().loadAdapter(WeblogicServer.class, null);
    }

    /**
     * @return true when web modules are deployed inside a split-source EAR (server attribute
     *         {@link #PROP_SPLIT_SRC_EAR}, false by default)
     */
    public boolean isDeployWebModuleInSplitSrcEAR() {
        return ((Server) getServer()).getAttribute(PROP_SPLIT_SRC_EAR, false);
    }

    /**
     * @param module a root module
     * @return &lt;server temp&gt;/&lt;domain&gt;/_workshop_auto_generated_ear_/&lt;module name&gt;
     */
    public IPath getDeploymentPath(IModule module) {
        // For example, a domain directory ending in base_domain and a module named shop give
        // <temp>/base_domain/_workshop_auto_generated_ear_/shop.
        return getTempDirectory().append(getServerInfo().getDomainName()).append(DEPLOYMENT_FOLDER)
                .append(module.getName());
    }

    /**
     * Copies the module's resources below its deployment path: all of them on a full publish or
     * for an added module, only the changes otherwise; a removed module's folder is deleted. A
     * child module of an enterprise application goes to its URI in the application's folder.
     */
    protected void publishModule(int kind, int deltaKind, IModule[] module, IProgressMonitor monitor)
            throws CoreException {
        // The root module's folder is the base. For a child of an enterprise application, the
        // child's URI in the EAR (e.g. web.war) is appended, or the child's name when there is no
        // adapter or URI.
        IPath path = getDeploymentPath(module[0]);
        if (module.length > 1) {
            IEnterpriseApplication ear = (IEnterpriseApplication) module[0].loadAdapter(
                    IEnterpriseApplication.class, monitor);
            String uri = ear == null ? null : ear.getURI(module[module.length - 1]);
            path = path.append(uri != null ? uri : module[module.length - 1].getName());
        }
        IStatus[] status;
        // A removed module's folder is deleted whatever the publish kind. Full and clean
        // publishes, added modules and modules whose folder does not exist yet are copied whole,
        // since a delta would have nothing to apply to. Otherwise only the changed resources are
        // copied.
        if (deltaKind == REMOVED) {
            status = PublishUtil.deleteDirectory(path.toFile(), monitor);
        } else if (kind == IServer.PUBLISH_FULL || kind == IServer.PUBLISH_CLEAN || deltaKind == ADDED
                || !path.toFile().exists()) {
            status = PublishUtil.publishFull(getResources(module), path, monitor);
        } else {
            IModuleResourceDelta[] delta = getPublishedResourceDelta(module);
            status = PublishUtil.publishDelta(delta, path, monitor);
        }
        // Only ERROR statuses abort the publish and warnings are dropped; the publish state is set
        // to none only after every copy succeeded.
        for (int i = 0; status != null && i < status.length; i++) {
            if (status[i].getSeverity() == IStatus.ERROR)
                throw new CoreException(status[i]);
        }
        setModulePublishState(module, IServer.PUBLISH_STATE_NONE);
    }

    /**
     * Keeps the publish's tasks for {@link #publishFinish}, which runs them after the modules are
     * copied.
     */
    protected MultiStatus performTasks(PublishOperation[] tasks, IProgressMonitor monitor) {
        // Returns an empty OK status so the framework sees no failure at this point; the tasks
        // only run in publishFinish.
        mTasks = tasks;
        return new MultiStatus(CorePlugin.PLUGIN_ID, 0, "", null);
    }

    /**
     * Runs the publish's tasks on the copied modules.
     */
    protected void publishFinish(IProgressMonitor monitor) throws CoreException {
        PublishOperation[] tasks = mTasks;
        mTasks = null;
        if (tasks == null)
            return;
        // Runs the saved tasks through the superclass implementation, because this class's
        // override of performTasks only stores them.
        MultiStatus status = super.performTasks(tasks, monitor);
        if (!status.isOK())
            throw new CoreException(status);
    }

    /**
     * Keeps the server process; the server is stopped when the process ends.
     *
     * @param process the server's process
     */
    public void setProcess(final IProcess process) {
        // The old listener is removed first so that an earlier process's termination cannot later
        // mark the server stopped.
        removeProcessListener();
        mProcess = process;
        if (process == null)
            return;
        mProcessListener = new IDebugEventSetListener() {
            public void handleDebugEvents(DebugEvent[] events) {
                for (int i = 0; i < events.length; i++) {
                    // Only a TERMINATE event from the process captured at registration counts;
                    // events from other processes are ignored.
                    if (events[i].getSource() == process && events[i].getKind() == DebugEvent.TERMINATE) {
                        removeProcessListener();
                        mProcess = null;
                        setServerState(IServer.STATE_STOPPED);
                    }
                }
            }
        };
        DebugPlugin.getDefault().addDebugEventListener(mProcessListener);
    }

    private void removeProcessListener() {
        if (mProcessListener != null) {
            DebugPlugin.getDefault().removeDebugEventListener(mProcessListener);
            mProcessListener = null;
        }
    }

    /**
     * Marks the server started.
     *
     * @param mode the launch mode it started in
     */
    public void setServerStarted(String mode) {
        setMode(mode);
        setServerState(IServer.STATE_STARTED);
    }

    /**
     * Marks the server starting.
     */
    public void setServerStarting() {
        setServerState(IServer.STATE_STARTING);
    }

    /**
     * Ends the server process; a remote server is only let go.
     */
    public void stop(boolean force) {
        // The state goes to STOPPING and then to STOPPED whether or not terminate succeeded. With
        // no process, as for a remote server, only the state changes. A failed terminate is
        // logged, not thrown.
        setServerState(IServer.STATE_STOPPING);
        if (mProcess != null && !mProcess.isTerminated()) {
            try {
                mProcess.terminate();
            } catch (DebugException e) {
                CorePlugin.getLevelLog().log(CorePlugin.createErrorStatus("Could not stop the WebLogic server", e));
            }
        }
        removeProcessListener();
        mProcess = null;
        setServerState(IServer.STATE_STOPPED);
    }
}
