/*
 * Prepares a debugger server configuration for a version-9 WebLogic server. It reuses or creates a
 * named install, clears the domain's autodeploy folder for local runs, and maps wizard values and
 * inherited fields into a settings map. Then it initializes the configuration, applies the
 * launch-configuration classpath and attaches the result to the install, in that order.
 */
package com.bea.wstudio.debugger;

import com.m7.util.FileUtil;
import com.m7.wide.appserver.weblogic.WebLogic9ApplicationServer;
import com.m7.wide.appserver.weblogic.WebLogic9ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class Weblogic9ServerBehavior extends WeblogicServerBehaviourBase {
	protected String getWorkshopServerTypeName() {
		return WebLogic9ApplicationServer.name();
	}

	protected void createWorkshopServerConfig(String serverCfgName, Map map) {
		String typeName = getWorkshopServerTypeName();
		ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
		ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
		if (serverInstall == null) {
			serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
			serverInstall.setName(serverCfgName);
		}
		serverConfig = (WebLogic9ServerConfiguration) appServerType.getDefaultServerConfiguration();
		Map newMap = new HashMap();

		newMap.put("BEA_HOME", beaHome);
		newMap.put("DOMAIN_DIRECTORY", (String)map.get("domainDirectory"));
		newMap.put("LISTEN_ADDRESS", getServerHostname());
		newMap.put("LISTEN_PORT", (String) map.get("port"));

		try{
			// The autodeploy folder inside the domain directory, with or without a trailing separator.
			String autoDeployDir = new File((String)map.get("domainDirectory"), "autodeploy").getPath();
			// Deletion is skipped for remote debugging; an IOException is printed and setup
			// continues.
			if (! remoteDebug) FileUtil.deleteFiles(new File(autoDeployDir));
		}catch(IOException e){
			e.printStackTrace();
		}
		
		newMap.put("BEA_SERVER_HOME", this.installRoot+"/server");

		// Falls back to "examplesServer" when the map has no server name.
		String serverName = (String) map.get("serverName") == null? "examplesServer" : (String) map.get("serverName");
		newMap.put("SERVER_NAME", serverName);
		String userName = (String) map.get("userName")==null? "weblogic": (String) map.get("userName");

		newMap.put("USER_NAME", userName);
		String passWord = (String) map.get("passWord")==null? "weblogic": (String) map.get("passWord");

		newMap.put("PASSWORD", passWord);
		newMap.put("JDK_HOME", jvmPath.getAbsolutePath());

		newMap.put("CONFIG_NAME", serverCfgName);
		
		newMap.put("WAR_DEPLOYMENT", isExplodedDeployment()?Boolean.TRUE:Boolean.FALSE);
		
		// Only the auto-config flag is set here; no config file entry is added.
		if (autoConfig == false) {
			newMap.put("AUTO_CONFIG", Boolean.FALSE);
		} 

		// inherit java args from launch config
		try {
			boolean bUseDefaultJavaArgument = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true);
			// Custom program and VM arguments apply only when defaults are off and the deployment
			// is exploded; otherwise defaults are forced on, and a read failure leaves the key
			// unset.
			if (bUseDefaultJavaArgument==false && isExplodedDeployment()) {
				newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(false));
				String serverParameters = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "");
				String vmParameters= wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
				newMap.put("SERVER_PARAMETERS", serverParameters);
				newMap.put("VM_PARAMETERS", vmParameters);
			} else {
				newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(true));
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		serverConfig.init(newMap);
		updateClasspathFromLaunchConfiguration(serverConfig, wc);
		serverInstall.setServerConfiguration(serverConfig);
	}
}
