/*
 * Describes the Jetty 6 server variant by reusing Jetty5ApplicationServer and overriding its name,
 * its unique id, and the factories for its configuration and deployment controller.
 */
package com.m7.wide.appserver.jetty;

import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.ServerConfiguration;

public class Jetty6ApplicationServer extends Jetty5ApplicationServer {

    /** @see com.m7.wide.appserver.ApplicationServer#getName() */
    public String getName() {
        return name();
    }

    public static String name() {
        return "Mort Bay Jetty 6";
    }

    /**
     * @see com.m7.wide.appserver.ApplicationServer#getUniqueId()
     */
    public String getUniqueId() {
        // Jetty5ServerController compares against this exact id to add the stop key and to stop
        // through start.jar --stop instead of stop.jar.
        return "jetty6";
    }

    /**
     * @see com.m7.wide.appserver.ApplicationServer#createServerConfiguration()
     */
    public ServerConfiguration createServerConfiguration() {
        return new Jetty6ServerConfiguration(this);
    }

    /**
     * @see com.m7.wide.appserver.jetty.Jetty5ApplicationServer#getDeploymentController()
     */
    public DeploymentController getDeploymentController() {
        return new Jetty6DeploymentController();
    }

}
