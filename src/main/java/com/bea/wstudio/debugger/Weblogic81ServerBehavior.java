/*
 * Prepares a debugger server configuration for a version-8.1 WebLogic server and controls
 * publishing. createWorkshopServerConfig reuses or creates a named server install and fills a
 * settings map from the wizard map and inherited fields (beaHome, installRoot, jvmPath, wc,
 * autoConfig, configFile). It also locates the JSP working directory, asking the user for it when
 * needed. The settings are applied in a fixed order: init, then the launch-configuration
 * classpath, then attaching the configuration to the install. publish skips work for remote
 * debugging and refuses projects whose web folders do not map to a single root.
 */
package com.bea.wstudio.debugger;

import com.m7.wide.appserver.weblogic.WebLogic81ApplicationServer;
import com.m7.wide.appserver.weblogic.WebLogic81ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.server.core.IModule;

public class Weblogic81ServerBehavior extends WeblogicServerBehaviourBase {
	protected String getWorkshopServerTypeName() {
		return WebLogic81ApplicationServer.name();
	}

	protected void createWorkshopServerConfig(String serverCfgName, Map map) {
		String typeName = getWorkshopServerTypeName();
		ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
		ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
		// An install with this name is reused if found; otherwise one is created and named.
		if (serverInstall == null) {
			serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
			serverInstall.setName(serverCfgName);
		}
		serverConfig = (WebLogic81ServerConfiguration) appServerType.getDefaultServerConfiguration();
		final String domainDirectory = (String)map.get("domainDirectory");
		Map newMap = new HashMap();

		newMap.put("BEA_HOME", beaHome);
		newMap.put("DOMAIN_DIRECTORY", domainDirectory);
		newMap.put("LISTEN_ADDRESS", getServerHostname());
		newMap.put("LISTEN_PORT", (String) map.get("port"));

		newMap.put("BEA_SERVER_HOME", this.installRoot+"/server");

		// Falls back to "myserver" when the map has no server name.
		final String serverName = (String) map.get("serverName") == null? "myserver" : (String) map.get("serverName");
		newMap.put("SERVER_NAME", serverName);
		
		// try to discover the working directory

		String projectName = "";
		// The project name comes from the first module only; with no modules it stays empty, which
		// still yields a path.
		IModule[] modules = getServer().getModules();
		if (modules != null && modules.length>0) {
			IProject project = (IProject) modules[0].getProject();
			projectName = project.getName();
		}
		
		// E.g. domain "/d", server "myserver", project "shop" gives
		// "/d/myserver/.wlnotdelete/extract/myserver__appsdir_shop_war_shop".
		String workingDir = domainDirectory+"/"+serverName+"/.wlnotdelete/extract/"+serverName+"__appsdir_"+projectName+"_war_"+projectName;
		File f = new File(workingDir);
		
		// The second candidate path and the folder prompt are tried only for remote debugging;
		// otherwise the first path is used even if it is missing.
		if (!f.exists() && this.remoteDebug) {
			workingDir = domainDirectory+"/"+serverName+"/.wlnotdelete/extract/"+serverName+"___wstudio_autoconfig_deployment___"+projectName+"_dbg";
			f = new File(workingDir);
			if (!f.exists()) {
				final String[] results = new String[1];
				// syncExec runs the dialog on the UI thread and blocks until it closes; the
				// one-element array carries the choice out of the anonymous Runnable.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						File initial = new File(domainDirectory+"/"+serverName+"/.wlnotdelete/extract/");
						DirectoryDialog dlg = new DirectoryDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
						dlg.setFilterPath(initial.getAbsolutePath());
						String msg = "Can not locate the working folder for the web application in Weblogic domain.\n";
						msg += "If the web application is deployed to Weblogic using a different name than the project name,\n";
						msg += "you must choose a working directory which contains compiled JSP servlet source files.\n";
						msg += "This folder is required for JSP debugging to work:";
						dlg.setMessage(msg);
						results[0]=dlg.open();
					}
				});
				// DirectoryDialog.open returns null on cancel, so WORKING_DIRECTORY may be null.
				workingDir = results[0];
			}
		}
		newMap.put("WORKING_DIRECTORY", workingDir);
		
		// set username and password

		String userName = (String) map.get("userName")==null? "weblogic": (String) map.get("userName");

		newMap.put("USER_NAME", userName);
		String passWord = (String) map.get("passWord")==null? "weblogic": (String) map.get("passWord");

		newMap.put("PASSWORD", passWord);

		// set JVM
		
		newMap.put("JDK_HOME", jvmPath.getAbsolutePath());
		
		newMap.put("CONFIG_NAME", serverCfgName);
		
		newMap.put("WAR_DEPLOYMENT", isExplodedDeployment()?Boolean.TRUE:Boolean.FALSE);
		
		// An explicit config file is passed only when auto-configuration is off.
		if (autoConfig == false) {
			newMap.put("AUTO_CONFIG", Boolean.FALSE);
			newMap.put("CONFIG", configFile);			
		}
		
		// inherit java args from launch config

		try {
			boolean bUseDefaultJavaArgument = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true);
			// Custom program and VM arguments are used only when defaults are turned off and the
			// deployment is exploded; otherwise defaults are forced on.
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
			// If reading the attribute fails, the map simply lacks USE_DEFAULT_ARGUMENTS and the
			// later keys.
			e.printStackTrace();
		}
		serverConfig.init(newMap);
		updateClasspathFromLaunchConfiguration(serverConfig, wc);
		serverInstall.setServerConfiguration(serverConfig);
	}

	public IStatus publish(int kind, IProgressMonitor monitor) {
		// Remote debugging reports success without publishing anything.
		if (remoteDebug)
			return Status.OK_STATUS;


		IModule[] modules = getServer().getModules();
		if (modules != null && modules.length>0) {
			for (int i=0; i<modules.length; i++) {
				IProject project = (IProject) modules[i].getProject();
				if (project !=null) {
					WebProject wProject= ProjectManager.getProjectManager().getProject(project.getName());
					// A single module whose first web app has a multi-root folder mapping shows a
					// warning and cancels the whole publish.
					if (wProject!=null && !wProject.getWebApp(0).getFolderMapper().isSingleRootMapping()) {
						GenericServerConfig.warnWebFolderMapping();
						return Status.CANCEL_STATUS;
					}
				}
			}
		}
		
		return super.publish(kind, monitor);
	}
	
}
