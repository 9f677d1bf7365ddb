/*
 * Describes the WebSphere 6 server type with a fixed id and display name, and factories that
 * return a new server controller, deployment controller, configuration or JSP services object on
 * each call.
 */
package com.m7.wide.appserver.websphere;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

public class WebSphere6ApplicationServer extends AbstractApplicationServer
{
	public WebSphere6ApplicationServer()
	{
		// Source and JSR-45 line mapping are enabled by default.
		setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
		setProperty("JSR45_LINE_MAP", Boolean.TRUE);
	}

	public String getName()
	{
		return name();
	}

	public String getUniqueId()
	{
		return "websphere6";
	}

	public ServerController getServerController()
	{
		return new WebSphere6ServerController();
	}

	public DeploymentController getDeploymentController()
	{
		return new WebSphere6DeploymentController();
	}

	public ServerConfiguration createServerConfiguration()
	{
		return new WebSphere6ServerConfiguration(this);
	}

	public JspServices getJspServices(ServerConfiguration serverConfig,
									  DebugConfiguration debuggerConfig)
	{
		return new WebSphere6JspServices();
	}

	/**
	 * Static, so the display name is available without an instance; getName delegates here.
	 */
	public static String name()
	{
		return "IBM WebSphere 6";
	}
}
