package com.bea.workshop.wls.core.server;

/**
 * A WebLogic server of the Servers view: one server of a WebLogic domain, as the server adapter
 * of a WTP server.
 */
public interface IWeblogicServer {
}
