/*
 * Holds the three names that identify a WebLogic server. The constructor sets them once and the
 * class only reads them afterwards. WeblogicServer.getServerInfo builds one from its attributes,
 * taking the domain name from the last segment of the domain directory, and the behaviour uses
 * that domain name to build deployment paths.
 */
package com.bea.workshop.wls.core.server;

/**
 * Names a WebLogic server: the server's name in its domain, the host it listens on and the name
 * of the domain.
 */
public class ServerInfo {
    private String mServerName;
    private String mHostName;
    private String mDomainName;

    /**
     * @param serverName the server's name in the domain, e.g. "AdminServer"
     * @param hostName the host it listens on
     * @param domainName the domain's name, the last segment of the domain directory
     */
    public ServerInfo(String serverName, String hostName, String domainName) {
        mServerName = serverName;
        mHostName = hostName;
        mDomainName = domainName;
    }

    /**
     * @return the server's name in the domain
     */
    public String getServerName() {
        return mServerName;
    }

    /**
     * @return the host the server listens on
     */
    public String getHostName() {
        return mHostName;
    }

    /**
     * @return the domain's name
     */
    public String getDomainName() {
        return mDomainName;
    }
}
