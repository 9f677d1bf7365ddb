package com.m7.wide.appserver.jetty;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

/**
* Implementation of the application server abstraction for Jetty 5.
*/
public class Jetty5ApplicationServer extends AbstractApplicationServer {
    //--------------------------------------------------------------------------
    // STATIC FUNCTIONS
    //

    /**
    * Returns application server name
    */
    public static String name() {
        return "Mort Bay Jetty 5";
    }

    //--------------------------------------------------------------------------
    // CONSTRUCTORS
    //

    /**
    * Creates the application server and sets its line map properties
    */
    public Jetty5ApplicationServer() {
		// By default this server uses source line mapping, with JSR-45 line mapping off.
		setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
		setProperty("JSR45_LINE_MAP", Boolean.FALSE);
    }

    //--------------------------------------------------------------------------
    // PUBLIC INSTANCE FUNCTIONS
    //

    /**
    * Returns server controller
    *
    * @return server controller
    */
    public ServerController getServerController() {
        // A new controller is created on each call; callers never share an instance.
        return new Jetty5ServerController();
	}

    /**
    * Returns deployment controller
    *
    * @return deployment controller
    */
    public DeploymentController getDeploymentController() {
        return new Jetty5DeploymentController();
	}

    /**
    * Creates server configuration
    *
    * @return server configuration
    */
    public ServerConfiguration createServerConfiguration() {
        // The empty braces create an anonymous subclass of Jetty5ServerConfiguration, built with
        // this server as its owner.
        return new Jetty5ServerConfiguration(this){};
	}

    /**
    * Returns JSP services
    *
    * @return JSP services
    */
    public JspServices getJspServices(
        ServerConfiguration serverConfig,
        DebugConfiguration debugConfig
    ) {
        return new Jetty5JspServices();
	}

    /**
    * Returns application server name
    *
    * @return application server name
    */
    public String getName() {
		// Instance and static accessors return the same display name.
		return name();
    }

    /**
    * Returns unique id of this server
    *
    * @return unique id of this server
    */
    public String getUniqueId() {
        // This fixed id is separate from the display name, so changing the name leaves the id
        // unchanged.
        return "jetty5";
    }
} // end of class
