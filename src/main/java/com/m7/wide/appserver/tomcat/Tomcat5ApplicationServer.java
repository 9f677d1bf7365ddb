/*
 * Describes a Tomcat 5 server to the framework. The constructor sets fixed capability flags to
 * true, and the getters return a new controller, deployment controller, configuration or JSP
 * services object on each call. `name()` is static so the display name can be read without an
 * instance, while `getUniqueId` returns a separate fixed key.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

/**
 * Toolkit describing Tomcat server version 5.x
 *
 **/
public class Tomcat5ApplicationServer extends AbstractApplicationServer
{
	/**
	 * Tomcat Server 5.x toolkit descriptor instance. 
	 */
	public Tomcat5ApplicationServer()
	{
		super();

		setProperty( "SOURCE_LINE_MAP", Boolean.TRUE );
		setProperty( "JSR45_LINE_MAP", Boolean.TRUE );
		setProperty( "HOT_DEPLOYMENT", Boolean.TRUE );
		setProperty( "AVAILABLE", Boolean.TRUE );
	}

	public ServerController getServerController()
	{
		return new Tomcat5ServerController();
	}

	public DeploymentController getDeploymentController()
	{
		return new Tomcat5DeploymentController();
	}

	public ServerConfiguration createServerConfiguration()
	{
		// Returns an anonymous subclass instance bound to this server descriptor.
		return new Tomcat5ServerConfiguration( this ) {};
	}

	/**
	 * Both arguments are ignored.
	 */
	public JspServices getJspServices( ServerConfiguration serverConfig, DebugConfiguration debugConfig )
	{
		return new Tomcat5JspServices();
	}
    
	public String getName()
	{
		return name();
	}

	public static String name()
	{
		return "Jakarta Tomcat 5";
	}
	
	public String getUniqueId()
	{
		return "tomcat5";
	}
}
