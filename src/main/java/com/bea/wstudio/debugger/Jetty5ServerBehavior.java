/*
 * Builds the debugger configuration for a Jetty 5 server and clears generated JSP sources when the
 * server starts. createWorkshopServerConfig finds or creates the install entry by name, makes sure
 * the install's work folder exists, derives sourcePath for generated JSPs from contextRoot, fills
 * a property map from the instance properties, the runtime's JVM and the launch configuration wc,
 * then initialises the configuration, copies the classpath and stores it on the install. For WAR
 * deployment it also rewrites the launch URL to point at the project. setServerStarted uses
 * sourcePath, so it depends on createWorkshopServerConfig having run first.
 */
package com.bea.wstudio.debugger;

import com.m7.util.FileUtil;
import com.m7.wide.appserver.jetty.Jetty5ApplicationServer;
import com.m7.wide.appserver.jetty.Jetty5ServerConfiguration;
import com.m7.wide.appserver.tomcat.DebugInfoDeploymentIssue;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ServerDelegate;

public class Jetty5ServerBehavior extends GenericServerBehaviourBase {

    /**
     * GenericServerBehavior constructor comment.
     */
    public Jetty5ServerBehavior() 
    {
        super();
    }

    /* (non-Javadoc)
     * @see com.bea.wstudio.debugger.GenericServerBehaviourBase#getWorkshopServerTypeName()
     */
    protected String getWorkshopServerTypeName() {
        
        // findServerType looks up this name; Jetty6ServerBehavior overrides it and reuses the rest
        // of this class.
        return com.m7.wide.appserver.jetty.Jetty5ApplicationServer.name();

    }
    
    protected void createWorkshopServerConfig(String serverCfgName, Map map) {

        //1. Retrieve server Type
        String typeName = getWorkshopServerTypeName();
        ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
        // An install already registered under serverCfgName is reused, and only its configuration
        // is replaced later.
        ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
        if (serverInstall == null) {
            serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
            serverInstall.setName(serverCfgName);
        }
        
        //2. Create and fill in the server configuration instance.
        serverConfig = (Jetty5ServerConfiguration) appServerType.getDefaultServerConfiguration();

		String key = "serverRootDirectory"; 
        String installRoot = (String)map.get(key);

    	// mkdir creates only the work folder itself, not missing parent folders.
    	File jettyWorkDir = new File(installRoot + "/work");
        if( ! jettyWorkDir.exists() ) {
        	jettyWorkDir.mkdir();
        }
        sourcePath =  jettyWorkDir.getAbsolutePath();

        // For example, contextRoot /shop gives work/Jetty_0_0_0_0_8080__shop_/jsp/, while / or an
        // empty root gives work/Jetty_0_0_0_0_8080___/jsp/. A null contextRoot leaves sourcePath
        // at the work folder itself.
        if (contextRoot != null) {
        	if (!contextRoot.equals("/") && !contextRoot.equals("")) {       
        		sourcePath = sourcePath + "/Jetty_0_0_0_0_8080__" +contextRoot.substring(1) + "_" +"/jsp/"; 
        	} else {
        		//jetty need to use the path below to debug.
        		sourcePath = sourcePath + "/Jetty_0_0_0_0_8080___" + "/jsp/";
        	}
        }
        
        // The runtime delegate is cast to GenericServerRuntime, and its VM install's folder
        // becomes JAVA_HOME.
        GenericServerRuntime runtime = (GenericServerRuntime) getRuntimeDelegate();        
        IVMInstall jrt = runtime.getVMInstall();
        File jvmPath = jrt.getInstallLocation();
        
        HashMap newMap = new HashMap();
        newMap.put("JETTY_HOME", installRoot);
        newMap.put("JAVA_HOME", jvmPath.getAbsolutePath());
        newMap.put("CONFIG_NAME", serverCfgName);
        newMap.put("DEFAULT_SOURCE_PATH", sourcePath);
        
        // Without auto configuration, configName is passed as CONFIG.
        if (!autoConfig) {
       		newMap.put("AUTO_CONFIG", Boolean.FALSE);
       		newMap.put("CONFIG", configName);
        }
	       
	     // Custom program and VM arguments are passed only when defaults are turned off and the
	     // deployment is exploded. If reading wc throws, the trace is printed and the map keeps
	     // only the keys put before the failure.
	     try {
	
	        // see if we should use default java arguments
	        boolean bUseDefaultJavaArgument = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true);
	        // check for use of default java arguments
	        if( !bUseDefaultJavaArgument && isExplodedDeployment()) {
	            newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(false));             
	
	            newMap.put("SERVER_PARAMETERS",
	                    wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,(String)""));
	            newMap.put("VM_PARAMETERS",
	                       wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,(String)""));  
	        }
	        else { 
	            newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(true));  
	        }
	     } catch (CoreException e) {
	         e.printStackTrace();
	     }  
	     // DEFAULT_URL is copied unchanged from the instance properties, and is null when that
	     // property is absent.
	     newMap.put("DEFAULT_URL", map.get("DEFAULT_URL"));
	        
	     serverConfig.init(newMap);
        
         updateClasspathFromLaunchConfiguration(serverConfig, wc);

		//3. Store the server configuration in the server install.
        serverInstall.setServerConfiguration(serverConfig);

        //4. Point the browser URL at the project for WAR deployment
        if (!explodedDeployment) {
        	// Only WAR deployment gets the rewritten URL; exploded deployment keeps the launch
        	// configuration's URL.
        	fixOpenBrowserURL();
        }
    }
    
    private void fixOpenBrowserURL() {
        IServer server = this.getServer();
        GenericServer gs = (GenericServer)server.loadAdapter(ServerDelegate.class, null);
        org.eclipse.wst.server.core.ServerPort[] ports = gs.getServerPorts();
        org.eclipse.wst.server.core.ServerPort serverPort = ports[0];
		String projectName = "";
		try {
			projectName = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)"");
		} catch (CoreException e) {
			e.printStackTrace();
			return; //if we can't get the name, just don't try to fix it
		}
        
		String hostname =  this.getServerHostname();
		String port = "" + serverPort.getPort();
		
		String openURL = "http://" + hostname + ":" + port + "/" + projectName ;
		wc.setAttribute("ATTR_URL", openURL);
		
    }

    protected void setServerStarted() 
    {
        // webxmlUpdate is a static flag shared with DebugInfoDeploymentIssue; resetting it here
        // makes the cleanup happen once for each web.xml update.
        if( DebugInfoDeploymentIssue.webxmlUpdate ) {
            cleanUpJSPServletSource(sourcePath);
            DebugInfoDeploymentIssue.webxmlUpdate = false;
        }
        super.setServerStarted();
    }

    private void cleanUpJSPServletSource(String sourcePath) {
        try {
        	File workFolder = new File(sourcePath);
        	// listFiles returns null when sourcePath does not exist or is not a folder.
        	File[] folders = workFolder.listFiles();
        	// nothing to clean when the folder does not exist yet
        	if (folders == null) {
        		return;
        	}
        	// Each entry under sourcePath is deleted but the folder itself is kept. The first
        	// IOException ends the loop and is ignored.
        	for(int i = 0; i < folders.length; i ++) {
        		FileUtil.deleteFolder(folders[i]);
        	}
        } catch (IOException ioe) {
        }
    }
	
    /**
     * Stays empty until createWorkshopServerConfig sets it.
     */
    protected String sourcePath = "";

}
