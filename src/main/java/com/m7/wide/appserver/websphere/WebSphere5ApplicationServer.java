/*
 * Describes the WebSphere 5 server type to the framework: a fixed display name and id, plus
 * factory methods that each return a new controller, deployment controller, configuration or JSP
 * services object on every call. The constructor turns on the SOURCE_LINE_MAP property.
 */
package com.m7.wide.appserver.websphere;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

public class WebSphere5ApplicationServer extends AbstractApplicationServer
{
    public WebSphere5ApplicationServer()
    {
        setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
    }
    public String getName()
    {
        return name();
    }
    public String getUniqueId()
    {
        // Fixed identifier, separate from the display name, that names this server type.
        return "websphere5";
    }

    
    public ServerController getServerController()
    {
        return new WebSphere5ServerController();
    }

    
    public DeploymentController getDeploymentController()
    {
        return new WebSphere5DeploymentController();
    }
    
    public ServerConfiguration createServerConfiguration()
    {
        return new WebSphere5ServerConfiguration(this);        
    }
    
    /**
     * Both arguments are ignored, so every configuration gets an identical new services object.
     */
    public JspServices getJspServices(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
    {
        return new WebSphere5JspServices();
    }
    
    /**
     * Static so the display name is available without an instance; getName delegates to it.
     */
    public static String name()
    {
        return "IBM WebSphere 5";
    }
}
