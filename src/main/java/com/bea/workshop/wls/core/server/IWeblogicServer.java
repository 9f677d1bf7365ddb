package com.bea.workshop.wls.core.server;

import org.eclipse.core.runtime.IPath;

/**
 * A WebLogic server of the Servers view: one server of a WebLogic domain, as the server adapter
 * of a WTP server.
 */
public interface IWeblogicServer {

    /**
     * @return the server name, host and domain name
     */
    public ServerInfo getServerInfo();

    /**
     * @return the domain directory
     */
    public IPath getDomainPath();

    /**
     * @return the WebLogic home (the install folder holding server/lib/weblogic.jar)
     */
    public IPath getWeblogicHome();

    /**
     * @return the administrator's user name and password
     */
    public CredentialInfo getCredentialInfo();
}
