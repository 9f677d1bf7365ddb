/*
 * Describes the WebLogic 7.0 server to the application-server framework: its display name, its id,
 * and factories for controllers, server configuration and JSP services.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

/**
 * Main WebLogic 7.0 ApplicationServer implementation.
 */
public class WebLogic7ApplicationServer extends AbstractApplicationServer {
    /**
     * Constructor WebLogic7ApplicationServer
     */
    public WebLogic7ApplicationServer() {
        // Both line-map properties are set to TRUE for every instance.
        setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
    	setProperty("JSR45_LINE_MAP", Boolean.TRUE);
    }
    
    /**
     * Method getServerController
     * 
     */
    public ServerController getServerController() {
        // Each call returns a new controller; none is cached or shared.
        return new WebLogic7ServerController();
    }

    /**
     * Method getDeploymentController
     * 
     */
    public DeploymentController getDeploymentController() {
        return new WebLogic7DeploymentController();
    }

    public ServerConfiguration createServerConfiguration() {
        return new WebLogic7ServerConfiguration(this) {
        };
    }

    public JspServices getJspServices(ServerConfiguration serverConfig,
            DebugConfiguration debugConfig) {
        // Only the debug configuration reaches the JSP services; serverConfig goes unused.
        return new WeblogicJspServices(debugConfig);
    }

    public String getName() {
        return name();
    }

    public static String name() {
        return "BEA WebLogic 7.0";
    }

    public String getUniqueId() {
    	// When this is the configured server, MissingConfigDeploymentIssue loads its template from
    	// resources/weblogic7.xml.
    	return "weblogic7";
    }
}
