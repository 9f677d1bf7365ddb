/*
 * Builds the debugger configuration for a JBoss 3.2 server by reusing the JBoss 4 flow, changing
 * only the server type name and leaving out the JBoss 4 step that deletes the work JSP folder and
 * the old nitrox deploy file before configuring. createWorkshopServerConfig finds or creates the
 * install entry, takes the type's default configuration, fills a property map from the instance
 * properties, the runtime's JVM and the launch configuration wc, then initialises the
 * configuration, copies the classpath into it, stores it on the install and calls
 * cleanUpNitroxConfig. The inherited setServerStarted later empties sourcePath after a web.xml
 * update.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.jboss.Jboss32ApplicationServer;
import com.m7.wide.appserver.jboss.Jboss32ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;

public class JBoss32ServerBehavior extends JBoss4ServerBehavior {

    /**
     * GenericServerBehavior constructor comment.
     */
    public JBoss32ServerBehavior() {
        super();
    }

    /* (non-Javadoc)
     * @see com.bea.wstudio.debugger.GenericServerBehaviourBase#getWorkshopServerTypeName()
     */
    protected String getWorkshopServerTypeName() {
        // createWorkshopServerConfig passes this name to findServerType, so this override alone
        // selects the 3.2 server type.
        return com.m7.wide.appserver.jboss.Jboss32ApplicationServer.name();
    }
    
    /**
     * (non-Javadoc)
     * @see com.bea.wstudio.debugger.JBoss4ServerBehavior#createWorkshopServerConfig(java.lang.String, java.util.Map)
     */
    protected void createWorkshopServerConfig(String serverCfgName, Map map) 
    {
        // 1. Get server type.
        String typeName = getWorkshopServerTypeName();
        ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
        
        // 2. Find an existing server install by name, or create one.
        ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
        // An install already registered under serverCfgName is reused, and step 5 replaces only
        // its configuration.
        if (serverInstall == null) {
        	serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
        	// useful to debug with multiple servers
        	serverInstall.setName(serverCfgName);
        }
        
        // 3. create and fill in the server configuration instance before adding it to the server install object.
        serverConfig = (Jboss32ServerConfiguration) appServerType.getDefaultServerConfiguration();
        
        // 4. get information from Property Map.    
        String key = "serverRootDirectory";  
        String installRoot = (String)map.get(key);
        key = "serverConfig";
        // With no serverConfig property, the JBoss configuration named default is used.
        String serverConfigName = (String) ((map.get(key) == null)?"default":map.get(key));
        // For example, installRoot /opt/jboss, no serverConfig property and contextRoot app give
        // /opt/jboss/server/default/work/jboss.web/localhost/app, the folder the inherited
        // setServerStarted empties.
        sourcePath = installRoot + "/server/" + serverConfigName + "/work/jboss.web/localhost/" + contextRoot;
        
        // The runtime delegate is cast to GenericServerRuntime, and its VM install's folder
        // becomes JAVA_HOME.
        GenericServerRuntime runtime = (GenericServerRuntime) getRuntimeDelegate();      
        IVMInstall jrt = runtime.getVMInstall();
        File jvmPath = jrt.getInstallLocation();
        
        HashMap newMap = new HashMap();
        newMap.put("JBOSS_HOME", installRoot);
        newMap.put("JAVA_HOME", jvmPath.getAbsolutePath());
        newMap.put("JBOSS_SERVER_NAME", serverConfigName);
        newMap.put("JAVA_NAMING_PROVIDER_URL", "jnp://" + this.getServerHostname() + ":1099");
        newMap.put("CONFIG_NAME", serverCfgName);
        
        // Without auto configuration, configName replaces the JBOSS_SERVER_NAME put above.
        if (!autoConfig) {
       		newMap.put("AUTO_CONFIG", Boolean.FALSE);
       		newMap.put("JBOSS_SERVER_NAME", configName);
        }     
        
        // Custom program and VM arguments are passed only when defaults are turned off and the
        // deployment is exploded. If reading wc throws, the trace is printed and init gets only
        // the keys put before the failure.
        try 
        {
            // see if we should use default java arguments
            boolean bUseDefaultJavaArgument = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true);
            // check for use of default java arguments
            if( !bUseDefaultJavaArgument && isExplodedDeployment()) 
            {
                newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(false));             

                newMap.put("SERVER_PARAMETERS",
                		wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,(String)""));
                newMap.put("VM_PARAMETERS",
                        wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,(String)""));  

            } else {
                newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(true));  
            }
        } catch (CoreException e) {
            e.printStackTrace();
        }   
        
        // The map must be complete here, because init reads it before the launch configuration's
        // classpath is copied in and the configuration is attached to the install.
        serverConfig.init(newMap);
                
        updateClasspathFromLaunchConfiguration(serverConfig, wc);
        
        // 5. Overwrite the original server configuration.
        serverInstall.setServerConfiguration(serverConfig);
        
        // Deletes nitrox-application-service.xml and the project's WAR from the deploy folder,
        // unless remoteDebug is set.
        cleanUpNitroxConfig();
    }

}
