package com.bea.workshop.wls.core.server.model;

import org.eclipse.wst.server.core.IModule;

/**
 * A root module of a WebLogic server in a publish, with the kind of change it is published for.
 */
public interface IWeblogicModule {

    /**
     * @return the module
     */
    public IModule getModule();

    /**
     * @return the change kind: ServerBehaviourDelegate.NO_CHANGE (0), ADDED (1), CHANGED (2) or
     *         REMOVED (3)
     */
    public int getKind();
}
