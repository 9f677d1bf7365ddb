/*
 * Describes Resin 3 to the application server framework: a fixed name, the id "resin3", and
 * factories for its server controller, deployment controller, configuration and JSP services. Each
 * factory method returns a new instance on every call.
 */
package com.m7.wide.appserver.resin;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

public class Resin3ApplicationServer extends AbstractApplicationServer {

    public Resin3ApplicationServer() {
        // These flags mark this server as supporting JSR-45 line maps and hot deployment, and are
        // stored as server properties.
        setProperty("JSR45_LINE_MAP", Boolean.TRUE);
        setProperty("HOT_DEPLOYMENT", Boolean.TRUE);
    }

    public String getName() {
        return name();
    }

    public String getUniqueId() {
        return "resin3";
    }

    public ServerController getServerController() {
        return new Resin3ServerController();
    }

    public DeploymentController getDeploymentController() {
        return new Resin3DeploymentController();
    }

    public ServerConfiguration createServerConfiguration() {
        return new Resin3ServerConfiguration(this);
    }

    /**
     * Neither argument is used, so the result does not depend on the configurations.
     */
    public JspServices getJspServices(ServerConfiguration serverConfig, DebugConfiguration debugConfig) {
        return new Resin3JspServices();
    }

    /**
     * Static, so the name can be read without an instance; getName returns the same string.
     */
    public static String name() {
        return "Caucho Resin 3";
    }
}
