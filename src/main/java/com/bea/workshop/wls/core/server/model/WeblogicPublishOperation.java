/*
 * Walks the server's root modules in the server's own order. For each one it turns the server's
 * publish state for that module into a change kind, and hands the module with that kind to
 * processRootModule, which a subclass supplies. The operation always reports REQUIRED, so it is
 * part of every publish. The only shared state is the server given at construction, and
 * getDeploymentPath lets subclasses ask the server's WebLogic behaviour where a module goes.
 */
package com.bea.workshop.wls.core.server.model;

import com.bea.workshop.wls.core.server.internal.WeblogicServerBehaviour;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.model.PublishOperation;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * A publish operation of a WebLogic server that runs once for each root module of the server.
 */
public abstract class WeblogicPublishOperation extends PublishOperation {
    /** The server being published. */
    protected IServer _server;

    /**
     * @param label the operation's label
     * @param description the operation's description
     * @param server the server being published
     */
    public WeblogicPublishOperation(String label, String description, IServer server) {
        super(label, description);
        _server = server;
    }

    /**
     * @return REQUIRED: the operation runs in every publish
     */
    public int getKind() {
        return REQUIRED;
    }

    /**
     * Calls {@link #processRootModule} for each root module of the server, in the server's order.
     * A module not yet published is ADDED, one whose publish state is not "none" is CHANGED, any
     * other NO_CHANGE.
     */
    public void execute(IProgressMonitor monitor, IAdaptable info) throws CoreException {
        // A null monitor becomes a NullProgressMonitor, so processRootModule always receives a
        // usable one.
        if (monitor == null)
            monitor = new NullProgressMonitor();
        IModule[] modules = _server.getModules();
        for (int i = 0; i < modules.length; i++) {
            final IModule module = modules[i];
            // The state is asked for a one-element module path, so only the root module itself is
            // looked at, not its children.
            int publishState = _server.getModulePublishState(new IModule[] { module });
            final int kind;
            // For example, a module the server has never published reports UNKNOWN and is passed
            // on as ADDED, one reporting an incremental or full state is CHANGED, and NONE gives
            // NO_CHANGE.
            if (publishState == IServer.PUBLISH_STATE_UNKNOWN)
                kind = ServerBehaviourDelegate.ADDED;
            else if (publishState != IServer.PUBLISH_STATE_NONE)
                kind = ServerBehaviourDelegate.CHANGED;
            else
                kind = ServerBehaviourDelegate.NO_CHANGE;
            // A fresh wrapper is made on each pass, capturing the final copies of this pass's
            // module and kind, so it keeps them after the loop moves on.
            processRootModule(new IWeblogicModule() {
                public IModule getModule() {
                    return module;
                }

                public int getKind() {
                    return kind;
                }
            }, monitor);
        }
    }

    /**
     * Does this operation's work for one root module.
     *
     * @param module the module and its change kind
     * @param monitor the progress monitor
     */
    protected abstract void processRootModule(IWeblogicModule module, IProgressMonitor monitor)
            throws CoreException;

    /**
     * @param module a root module of the server
     * @return the folder the module is published to
     */
    protected IPath getDeploymentPath(IModule module) {
        // The behaviour is loaded as an adapter with no monitor, and the cast assumes the server's
        // behaviour is a WeblogicServerBehaviour.
        WeblogicServerBehaviour behaviour = (WeblogicServerBehaviour) _server.loadAdapter(
                WeblogicServerBehaviour.class, null);
        return behaviour.getDeploymentPath(module);
    }
}
