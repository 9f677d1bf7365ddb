/*
 * Registers Tomcat 4.0 with the application-server framework. It marks the server as available
 * with source line mapping, returns a new Tomcat 4.0 controller, configuration or JSP service
 * object on each factory call, and reports its display name and the id "tomcat40".
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

/**
 * Jakarta Tomcat 4.0 application server.
 */
public class Tomcat40ApplicationServer extends AbstractApplicationServer {

    public Tomcat40ApplicationServer() {
        // Set in the constructor so the flags are present before any configuration or controller
        // is requested.
        setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
        setProperty("AVAILABLE", Boolean.TRUE);
    }

    /**
     * @see com.m7.wide.appserver.ApplicationServer#getServerController()
     */
    public ServerController getServerController() {
        return new Tomcat40ServerController();
    }

    public DeploymentController getDeploymentController() {
        return new  Tomcat40DeploymentController();
    }

    /**
     * @see com.m7.wide.appserver.ApplicationServer#createServerConfiguration()
     */
    public ServerConfiguration createServerConfiguration() {
        // An anonymous subclass with an empty body; it behaves like a plain
        // Tomcat40ServerConfiguration bound to this server.
        return new Tomcat40ServerConfiguration(this) {
        };
    }

    public JspServices getJspServices(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
        return new Tomcat40JspServices();
    }

    public String getName() {
        return name();
    }

    /**
     * Static, so the display name can be read without an instance; getName simply returns it.
     */
    public static String name() {
        return "Jakarta Tomcat 4.0";
    }
    
    public String getUniqueId() {
        return "tomcat40";
    }
}
