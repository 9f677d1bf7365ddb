/*
 * Creates the Tomcat 4.1 controllers, configuration and JSP services, and marks the server as
 * supporting source line maps and hot deployment and as available.
 */
package com.m7.wide.appserver.tomcat;

import com.m7.wide.appserver.AbstractApplicationServer;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentController;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.ServerController;

/**
 * The factory for tomcat4.1 specific objects.
 */
public class Tomcat41ApplicationServer extends AbstractApplicationServer {

   /**
    * Constructor
    */
   public Tomcat41ApplicationServer() {
      setProperty("SOURCE_LINE_MAP", Boolean.TRUE);
      setProperty("HOT_DEPLOYMENT", Boolean.TRUE);
      setProperty("AVAILABLE", Boolean.TRUE);
   }

   // implements ApplicationServer
   public ServerController getServerController() {
      // A new controller is returned on each call, and the same holds for the other factory
      // methods.
      return new Tomcat41ServerController();
   }

   // implements ApplicationServer
   public DeploymentController getDeploymentController() {
      return new Tomcat41DeploymentController();
   }

   // implements ApplicationServer
   public ServerConfiguration createServerConfiguration() {
      return new Tomcat41ServerConfiguration(this) {};
   }

   // implements ApplicationServer
   public JspServices getJspServices(ServerConfiguration serverConfig,
                                     DebugConfiguration debugConfig) {
      // Both arguments are ignored, and a new service object is returned on each call.
      return new Tomcat41JspServices();
   }

   // implements ApplicationServer
   public String getName() {
      return name();
   }

   /**
    * Static so the name can be read without an instance, and getName returns the same value.
    */
   public static String name() {
      return "Jakarta Tomcat 4.1";
   }

   // implements ApplicationServer
   public String getUniqueId() {
      return "tomcat41";
   }
}
