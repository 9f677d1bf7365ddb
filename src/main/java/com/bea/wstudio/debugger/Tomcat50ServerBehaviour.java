/*
 * Builds and registers the workshop server configuration from the server's runtime location, the
 * runtime base directory, the inherited JVM path and source path, and the server's host and port.
 * The publish hooks only delegate to the base class.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.tomcat.Tomcat5ApplicationServer;
import com.m7.wide.appserver.tomcat.Tomcat5ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class Tomcat50ServerBehaviour extends TomcatServerBehaviourBase
{
    @Override
    protected String getWorkshopServerTypeName()
    {
        return Tomcat5ApplicationServer.name();
    }

    /**
     * An existing install named serverCfgName is reused, otherwise one is created. Either way
     * setName runs after the default configuration is fetched, so a reused install has its name
     * set again. The method always returns true.
     */
    @Override
    protected boolean createWorkshopServerConfig(String serverCfgName)
    {
        String typeName = getWorkshopServerTypeName();
        ApplicationServerType appServerType = WideDebugger .findServerType(typeName);
        ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);

        if (serverInstall == null)
        {
            serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
        }

        // sets up the basic configuration properties
        serverConfig = (Tomcat5ServerConfiguration) appServerType.getDefaultServerConfiguration();
        serverInstall.setName(serverCfgName);

        // set other parameters
        HashMap newMap = new HashMap();
        newMap.put( "CATALINA_HOME", getServer().getRuntime().getLocation().toPortableString());
        newMap.put( "CATALINA_BASE", getRuntimeBaseDirectory().toPortableString());
        newMap.put( "JAVA_HOME", jvmPath.getAbsolutePath() );
        newMap.put( "DEFAULT_SOURCE_PATH", sourcePath);
        newMap.put( "CONFIG_NAME", serverCfgName );
        newMap.put( "DEFAULT_URL", "http://" + getServerHostname() + ":" + getServerPort());
        newMap.put( "LISTEN_PORT", "" + getServerPort()); // as default we have listen port = server port

        // init fills the configuration before it is attached to the install.
        serverConfig.init(newMap);
        serverInstall.setServerConfiguration(serverConfig);
        return true;
    }

    @Override
    protected void publishStart(IProgressMonitor monitor) throws CoreException
    {
        super.publishStart(monitor);
    }

    @Override
    protected void publishFinish(IProgressMonitor monitor)
            throws CoreException
    {
        super.publishFinish(monitor);
    }
}
