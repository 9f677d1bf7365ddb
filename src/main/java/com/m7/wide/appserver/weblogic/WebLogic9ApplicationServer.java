/*
 * Describes a WebLogic 9 server to the surrounding framework: the constructor turns on two
 * line-map properties, and the factory methods return a new WebLogic 9 controller, configuration
 * or JSP-services object on each call.
 */
package com.m7.wide.appserver.weblogic;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

public class WebLogic9ApplicationServer 
		extends AbstractApplicationServer {

	/////////////////////////////////////////////////////////////////////////////
	// WebLogic9ApplicationServer constructor

	public WebLogic9ApplicationServer()
	{
		setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
		setProperty("JSR45_LINE_MAP", Boolean.TRUE);
	}

	/////////////////////////////////////////////////////////////////////////////

	public ServerController getServerController() { return new WebLogic9ServerController(); }

	public DeploymentController getDeploymentController() { return new WebLogic9DeploymentController(); }

	/**
	 * Passes this server so the new configuration is tied to the server that created it.
	 */
	public ServerConfiguration createServerConfiguration() { return new WebLogic9ServerConfiguration(this); }

	public JspServices getJspServices(ServerConfiguration serverConfig, DebugConfiguration debugConfig)
	{
		// Only the debug configuration is used here; the server configuration argument is ignored.
		return new WeblogicJspServices(debugConfig);
	}

	/**
	 * Delegates to the static name() so callers can get the display name without an instance.
	 */
	public String getName() { return name(); }

	public static String name() { return "BEA WebLogic 9"; }

	public String getUniqueId() { return "weblogic9"; }
}
