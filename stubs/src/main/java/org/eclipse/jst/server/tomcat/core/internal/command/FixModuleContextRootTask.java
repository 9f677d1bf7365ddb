/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.command.FixModuleContextRootTask
 * (not served by any registry): a publish task that sets the context path of one Context of a
 * Tomcat configuration to the web module's context root. Runs as a served PublishOperation.
 */
package org.eclipse.jst.server.tomcat.core.internal.command;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jst.server.tomcat.core.internal.TomcatConfiguration;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.jst.server.tomcat.core.internal.WebModule;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.TaskModel;
import org.eclipse.wst.server.core.model.PublishOperation;

/**
 * Fixes the context path of the Context at an index of the configuration.
 */
public class FixModuleContextRootTask extends PublishOperation {
    /** The web module. */
    protected IModule webModule;
    /** Index of the module's Context in the configuration. */
    protected int index;
    /** The context root to set. */
    protected String contextRoot;
    /** The task kind: one of PublishOperation's OPTIONAL, PREFERRED, REQUIRED. */
    protected int kind;

    /**
     * @param webModule the web module
     * @param index index of its Context in the configuration
     * @param contextRoot the context root to set
     * @param kind the task kind
     */
    public FixModuleContextRootTask(IModule webModule, int index, String contextRoot, int kind) {
        super("Fix context root", "Set the context root of " + webModule.getName() + " to " + contextRoot); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        this.webModule = webModule;
        this.index = index;
        this.contextRoot = contextRoot;
        this.kind = kind;
    }

    /** @return the task kind */
    public int getKind() {
        return kind;
    }

    /** @return 0: runs first */
    public int getOrder() {
        return 0;
    }

    /**
     * Sets the path of the Context and saves the server of the task model.
     */
    public void execute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
        IServer server = (IServer) getTaskModel().getObject(TaskModel.TASK_SERVER);
        IServerWorkingCopy wc = server instanceof IServerWorkingCopy ? (IServerWorkingCopy) server
                : server.createWorkingCopy();
        TomcatServer tomcat = (TomcatServer) wc.loadAdapter(TomcatServer.class, monitor);
        TomcatConfiguration configuration = tomcat.getTomcatConfiguration();
        WebModule module = (WebModule) configuration.getWebModules().get(index);
        configuration.modifyWebModule(index, module.getDocumentBase(), contextRoot, module.isReloadable());
        wc.save(true, monitor);
    }
}
