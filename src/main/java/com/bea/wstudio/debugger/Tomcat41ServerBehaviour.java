/*
 * Registers a workshop server configuration of the Tomcat41 type. Unlike its parent, it names the
 * install only when creating it and puts no LISTEN_PORT.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.tomcat.Tomcat41ApplicationServer;
import com.m7.wide.appserver.tomcat.Tomcat41ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.util.HashMap;

public class Tomcat41ServerBehaviour extends Tomcat50ServerBehaviour
{
	
	@Override
    protected String getWorkshopServerTypeName() {
		return Tomcat41ApplicationServer.name();
	}
	
	@Override
	protected boolean createWorkshopServerConfig(String serverCfgName)
    {
        String typeName = getWorkshopServerTypeName();
        ApplicationServerType appServerType = WideDebugger .findServerType(typeName);
        ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
        
        if (serverInstall == null)
        {
            serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
            serverInstall.setName(serverCfgName);
        }

        // sets up the basic configuration properties
        serverConfig = (Tomcat41ServerConfiguration) appServerType.getDefaultServerConfiguration();

        // set other parameters
        HashMap newMap = new HashMap();
        newMap.put( "CATALINA_HOME", getServer().getRuntime().getLocation().toPortableString());
        newMap.put( "CATALINA_BASE", getRuntimeBaseDirectory().toPortableString());

        newMap.put( "JAVA_HOME", jvmPath.getAbsolutePath() );
        newMap.put( "DEFAULT_SOURCE_PATH", sourcePath);
        newMap.put( "CONFIG_NAME", serverCfgName );

        newMap.put( "DEFAULT_URL", "http://" + getServerHostname() + ":" + getServerPort());
        // The map is applied with init before the configuration is attached to the install.
        serverConfig.init(newMap);
        serverInstall.setServerConfiguration(serverConfig);
        return true;
    }
}
