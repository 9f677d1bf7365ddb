/*
 * Sets up BEA WebLogic 8.1 support: the constructor turns on two line-map properties, and each
 * getter builds a new controller, configuration or JSP-services object. The name and unique id are
 * fixed strings.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

/**
 * Application Server Class for BEA Weblogic 8.1 server 
 */
public class WebLogic81ApplicationServer extends AbstractApplicationServer  
{

	public WebLogic81ApplicationServer()
	{
		super();
		
		// Both line-map flags are set after super() so they are in place before any caller reads
		// the server's properties.
		setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
		setProperty("JSR45_LINE_MAP", Boolean.TRUE);
	}

	public ServerController getServerController()
	{
		return new WebLogic81ServerController();
	}

	public DeploymentController getDeploymentController()
	{
		return new WebLogic81DeploymentController();
	}

	public ServerConfiguration createServerConfiguration()
	{
		// An anonymous subclass instance is created, tied back to this server object.
		return new WebLogic81ServerConfiguration(this) {};
	}

	public JspServices getJspServices(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
	{
		// Only the debug configuration is passed on; the server configuration argument plays no
		// part in building the JSP services.
		return new WeblogicJspServices(debugConfig);
	}
	
	public String getName()
	{
		return name();
	}

	/**
	 * Static, so callers can get the display name without an instance; getName delegates here.
	 */
	public static String name()
	{
		return "BEA WebLogic 8.1";
	}

	public String getUniqueId()
	{
		return "weblogic81";
	}
}
