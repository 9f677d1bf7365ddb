/*
 * Describes one server variant to the rest of the tool. The constructor sets three capability
 * flags. Each factory method builds a new controller, deployment controller, configuration or JSP
 * services object on every call, so no instance is shared through this class.
 */
package com.m7.wide.appserver.jboss;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

/**
 * Implementation of AppServer interface for Jboss 3.2
 */
public class Jboss32ApplicationServer extends AbstractApplicationServer {

	public Jboss32ApplicationServer() {
		setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
		setProperty("JSR45_LINE_MAP", Boolean.TRUE);
		setProperty("AVAILABLE", Boolean.TRUE);
	}
	
	public String getName() {
		return name();
	}

	public String getUniqueId() {
		return "jboss32";
	}

	public ServerController getServerController() {
		return new Jboss32ServerController();
	}

	public DeploymentController getDeploymentController() {
		return new Jboss32DeploymentController();
	}

	public ServerConfiguration createServerConfiguration() {
		// The new configuration is given this server instance.
		return new Jboss32ServerConfiguration(this);
	}
	
	public JspServices getJspServices(ServerConfiguration cfg, DebugConfiguration dcfg) {
		// Only the server configuration reaches the JSP services; the debug configuration is not
		// passed on.
		return new Jboss32JspServices(cfg);
	}

	/**
	 * Static, so the display name is available without an instance; getName returns the same
	 * string.
	 */
	public static String name() {
		return "JBoss 3.2";
	}
	
}
