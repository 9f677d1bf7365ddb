/*
 * Builds the version-5 server configuration for a debug launch and reuses the version-6 behavior
 * for server start, publish, stop and log reading. Version 5 has no profiles, so the config root,
 * log file and work-area paths are all rooted at wasHome, and the config root can be given
 * directly as configRoot. Once the configuration is initialised and attached to the server
 * install, stale application folders are removed. A thread then starts copying new log output to
 * the trace console.
 */
package com.bea.wstudio.debugger.websphere;

import com.bea.wstudio.debugger.GenericServerBehaviourBase;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.websphere.WebSphere5ApplicationServer;
import com.m7.wide.appserver.websphere.WebSphere5ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.launch.LaunchUtils;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;

public class  Websphere5ServerBehavior extends Websphere6ServerBehavior {
	
	protected String getWorkshopServerTypeName(){
		return WebSphere5ApplicationServer.name();
	}

	/**
	 * Reads optional user keys from map, fills in defaults and passes the result to
	 * serverConfig.init. It depends on the inherited fields wc, explodedDeployment, autoConfig,
	 * configName and remoteDebug.
	 */
	protected void createWorkshopServerConfig(String serverCfgName,Map map){
		String typeName = getWorkshopServerTypeName();
		ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
		// An install already registered under this name is reused, so repeated launches update one
		// entry instead of adding another.
		ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
		if(serverInstall == null){
			serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
			serverInstall.setName(serverCfgName);
		}
		serverConfig = (WebSphere5ServerConfiguration)appServerType.getDefaultServerConfiguration();
		String key = "";
		// User may or may not specify these attributes, if no values specified by user,
		// Workshop will use appropriate default values instead.
		key = "wasHome";
		String wasHome = (String)map.get(key) == null ? "" : (String)map.get(key);
		key = "configRoot";
		// Each missing key falls back to a default. With wasHome "/opt/was" and no configRoot,
		// configRoot becomes "/opt/was/config", and cell, node and server become Cell, Node and
		// server1.
		String configRoot	= (String)map.get(key) == null ? wasHome + "/config" : (String)map.get(key);
		key = "wasCell";
		String wasCell = (String)map.get(key) == null ? "Cell" : (String)map.get(key);
		key = "wasNode";
		String wasNode = (String)map.get(key) == null ? "Node" : (String)map.get(key);
		key = "wasServer";
		String wasServer = (String)map.get(key) == null ? "server1" : (String)map.get(key);
		
		// With the defaults above this is "/opt/was/logs/server1/SystemOut.log", under wasHome
		// because there is no profile.
		this.logFile = wasHome + "/logs/" + wasServer + "/SystemOut.log";
		String projectName = "";
		try {
			projectName = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,"");
		} catch (CoreException e) {}
		IProject project = GenericServerBehaviourBase.findProjectInServer(projectName, getServer());
		
		String sourcePath = "";
		// compute application path in WebSphere work area
		if(explodedDeployment){
			IVirtualComponent c = ComponentCore.createComponent(project);
			IPath root = c.getRootFolder().getUnderlyingResource().getProjectRelativePath();
			String webRoot = root.toString();
			// With project shop, node Node, server server1 and a web root folder WebContent, this
			// yields
			// "/opt/was/temp/Node/server1/shop_exploded.ear/deployments/shop_exploded/WebContent".
			sourcePath = wasHome + "/temp/" + wasNode + "/" + wasServer + "/" + projectName + "_exploded.ear/"
					+"deployments/" + projectName + "_exploded/" + webRoot;
		}
		else{
			sourcePath = wasHome + "/temp/" + wasNode + "/" + wasServer + "/" + projectName + "/" + projectName + ".war";
		}
		HashMap newMap = new HashMap();
		newMap.put("WAS_HOME", wasHome);
		newMap.put("CONFIG_ROOT", configRoot);
		newMap.put("WAS_CELL", wasCell);
		newMap.put("WAS_NODE", wasNode);
		newMap.put("SERVER_NAME", wasServer);
		// pass the source path to server config in order to generate
		// mappings in deployment descriptor
		newMap.put("DEFAULT_SOURCE_PATH",sourcePath);
		newMap.put("CONFIG_NAME", serverCfgName);
		// With automatic configuration off, the CONFIG_ROOT computed above is replaced by
		// configName.
		if(!this.autoConfig){
			newMap.put("AUTO_CONFIG", Boolean.FALSE);
			newMap.put("CONFIG_ROOT", configName);
		}
			
		try {
			boolean bUseDefaultJavaArgument = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true);			
			// Custom program and VM arguments are passed on only for exploded deployment with
			// defaults turned off; every other case asks for the default arguments.
			if(!bUseDefaultJavaArgument && isExplodedDeployment()){
				newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(false));
				newMap.put("SERVER_PARAMETERS", wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,""));
				newMap.put("VM_PARAMETERS", wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,""));				
			}
			else{
				newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(true));
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}		
		serverConfig.init(newMap);
		// Update classpath entry of server config
		updateClasspathFromLaunchConfiguration(serverConfig, wc);
	
		serverInstall.setServerConfiguration(serverConfig);

		try {
			IModule[] modules = getServer().getModules();
			for(int i=0;i<modules.length;i++){
				IModule m = modules[i];
				IProject p = (IProject)m.getProject();
				String projName = p.getName();
				String appEarPath = configRoot + "/cells/" + wasCell + "/applications/" + projName + ".ear";
				File fWebAppDeploy  = new File(appEarPath);
				// For each module, an applications folder named after the project with a .ear
				// suffix is deleted when it lacks an inner project.ear, except during remote
				// debugging. An IOException ends the loop silently.
				if(fWebAppDeploy.exists() && !this.remoteDebug){
					File fEarFile = new File(fWebAppDeploy,projName + ".ear");
					if(!fEarFile.exists())
						FileUtil.deleteFolder(fWebAppDeploy);
				}
			}
		} catch (IOException e) {
		}
		// Unlike the version-6 method, the log reader starts here whatever the deployment mode.
		MessageConsole wasTrace = LaunchUtils.findConsole(Websphere6ServerBehavior.ID_WORKSHOP_WAS_CONSOLE);
		MessageConsoleStream out = wasTrace.newMessageStream();
		out.println("Start Websphere trace console");
		logReader = new Websphere6ServerBehavior.LogReaderThread(out,new File(logFile));
		logReader.start();
	}
	
}
