package com.bea.workshop.wls.core.server;

import org.eclipse.jdt.launching.IVMInstall;

/**
 * A WebLogic runtime: a WebLogic install and the JVM that runs its servers.
 */
public interface IWeblogicServerRuntime {

    /**
     * @return the JVM the servers of this runtime run on
     */
    public IVMInstall getVMInstall();
}
