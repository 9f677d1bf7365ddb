/*
 * Launches a debug session for a WTP WebLogic server by turning that server's settings into a
 * WebLogic 9 debugger server configuration and then passing the launch to a shared JSP debugger
 * delegate. launch finds the server from the "server-id" attribute and sets the behaviour to
 * remote or local. It writes connector, server-name and deployment-folder attributes into a
 * working copy, then calls adapteToWorkshopStudioServerConfig. That method fills the init property
 * map, attaches the configuration to a named server install, and registers a listener that
 * deactivates the configuration when the server stops. In debug mode a failed delegate init falls
 * back to a plain JDT remote socket attach.
 */
package com.bea.wstudio.debugger.wls;

import com.bea.workshop.wls.core.server.IWeblogicServerRuntime;
import com.bea.workshop.wls.core.server.ServerInfo;
import com.bea.workshop.wls.core.server.internal.WeblogicServer;
import com.bea.workshop.wls.core.server.internal.WeblogicServerBehaviour;
import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.weblogic.WebLogic9ApplicationServer;
import com.m7.wide.appserver.weblogic.WebLogic9ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.launch.WebAppLaunchConfigurationDelegate;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.util.HashMap;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.jdt.internal.launching.JavaRemoteApplicationLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerListener;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerEvent;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.internal.ProgressUtil;
import org.eclipse.wst.server.core.internal.Server;

public class WeblogicDebuggerLaunchConfigurationDelegate extends
		LaunchConfigurationDelegate {

	/**
	 * Attribute key holding the WTP server id that getServer resolves through ServerCore.
	 */
	private static final String ATTR_SERVER_ID = "server-id"; //$NON-NLS-1$

	/**
	 * Static, so every launch of every instance shares this one delegate; each launch calls init
	 * on it and, in debug mode, start.
	 */
	private static WebAppLaunchConfigurationDelegate jspDebuggerDelegate = new WebAppLaunchConfigurationDelegate();
	
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {

		// Attributes below go into a working copy; a configuration that already is one is used as
		// is, and nothing here saves it.
		ILaunchConfigurationWorkingCopy wc = null;
		if (configuration instanceof ILaunchConfigurationWorkingCopy) {
			wc = (ILaunchConfigurationWorkingCopy) configuration;
		} else {
			wc = configuration.getWorkingCopy();
		}

		final org.eclipse.wst.server.core.IServer server = getServer(configuration);
		// A missing id or an unknown server ends the launch quietly with nothing started.
		if (server == null) {
			return;
		}
	
		WeblogicServerBehaviour serverBehavior = (WeblogicServerBehaviour) 
			server.loadAdapter(WeblogicServerBehaviour.class, monitor);		
		// Defaults to false, so a configuration that never set "attachDebug" is treated as a local
		// server.
		boolean remoteServer = wc.getAttribute("attachDebug", false);
		serverBehavior.setRemoteServer(remoteServer);
		
		WeblogicServer wls = getWeblogicServer(server);
		// Builds the debugger server configuration before the JSP delegate is initialised below.
		adapteToWorkshopStudioServerConfig(wc, server, wls, monitor);	
	
		wc.setAttribute("ATTR_SERVER_CONFIGURATION_NAME", server.getName());
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
		        "wideSocketAttachConnector");
		wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_ALLOW_TERMINATE,
		        true);
		wc.setAttribute("WTP_DEBUG_SESSION", true);
			
		Server internalServer = (Server) server;
		IPath path = internalServer.getTempDirectory();
		ServerInfo serverInfo = serverBehavior.getServerInfo();
		// With temp directory T and domain "mydomain" this gives
		// T/mydomain/_workshop_auto_generated_ear_; the folder is not created here, only its
		// absolute path is stored.
		IPath dirPath = path.append(serverInfo.getDomainName()).append("_workshop_auto_generated_ear_");
		File dir = dirPath.toFile();	
		
		wc.setAttribute("WLW_DEPLOYMENT_FOLDER", dir.getAbsolutePath());
		
		// The boolean returned by init decides between the delegate's own start and the plain JDT
		// attach below.
		boolean initOk = jspDebuggerDelegate.init(wc, launch, monitor);
		
		if (mode.equals("debug")) {
          if (initOk) {
			jspDebuggerDelegate.start(wc, mode, launch, monitor);
          } else {
            // Fallback: the custom connector is replaced by JDT's standard socket-attach
            // connector, and a JDT remote application launch runs on the same working copy with a
            // 2000-tick sub-monitor.
            JavaRemoteApplicationLaunchConfigurationDelegate REMOTE_LAUNCH =
                new JavaRemoteApplicationLaunchConfigurationDelegate();
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_CONNECTOR,
                  IJavaLaunchConfigurationConstants.ID_SOCKET_ATTACH_VM_CONNECTOR);
            REMOTE_LAUNCH.launch(wc, mode, launch, ProgressUtil.getSubMonitorFor(monitor, 2000));
          }
        }
			
	}
	
	/**
	 * Copies the WTP server's name, host, first port, domain, WebLogic home, credentials and JVM
	 * location into a WebLogic9ServerConfiguration and attaches it to the server install named
	 * after the server.
	 */
	@SuppressWarnings("unchecked")
	private void adapteToWorkshopStudioServerConfig(ILaunchConfigurationWorkingCopy configuration, 
			org.eclipse.wst.server.core.IServer server, 
			WeblogicServer wls,
			IProgressMonitor monitor) {
		
		String serverCfgName = server.getName();
		String serverName = wls.getServerInfo().getServerName();
		String hostname =  wls.getServerInfo().getHostName();
		String domainDirectory = wls.getDomainPath().toOSString();
		ServerPort[] ports = wls.getServerPorts();
		// Only the first server port is used, and an empty port array throws here.
		String port = ports[0].getPort() + "";  //$NON-NLS-1$
		String beaHome = wls.getWeblogicHome().toOSString();
		// Both values come from getWeblogicHome, so BEA_HOME and BEA_SERVER_HOME share one root;
		// the latter adds "/server".
		String installRoot = wls.getWeblogicHome().toOSString();
		String userName = wls.getCredentialInfo().getUsername();
		String passWord = wls.getCredentialInfo().getPassword();

		IRuntime rt = server.getRuntime();
		IWeblogicServerRuntime wlsRuntime = (IWeblogicServerRuntime) rt.loadAdapter(IWeblogicServerRuntime.class, monitor);
		IVMInstall vm = wlsRuntime.getVMInstall();
		java.io.File jvmPath = vm.getInstallLocation();
		
		String typeName = getWeblogicServerTypeName();	
		ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
		// An install with the server's name is reused; only when none exists is a new one created
		// from the WebLogic 9 server type.
		ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
		if (serverInstall == null) {
			serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
			serverInstall.setName(serverCfgName);
		} 
	
	    
		WebLogic9ServerConfiguration serverConfig = (WebLogic9ServerConfiguration) appServerType.getDefaultServerConfiguration();
	    serverConfig.setProperty ("LAUNCH_BROWSER_AFTER_START", Boolean.FALSE); //$NON-NLS-1$

		HashMap initProperties = new HashMap();
	    initProperties.put ( "IS_WLW_ADAPTER", Boolean.TRUE); //$NON-NLS-1$
	    initProperties.put ( "BEA_HOME", beaHome );   //$NON-NLS-1$
	    initProperties.put ( "DOMAIN_DIRECTORY", domainDirectory );  //$NON-NLS-1$
	    initProperties.put ( "LISTEN_ADDRESS", hostname );  //$NON-NLS-1$
	    initProperties.put ( "LISTEN_PORT", port ); //$NON-NLS-1$
	    initProperties.put ( "BEA_SERVER_HOME", installRoot + "/server"); //$NON-NLS-1$ //$NON-NLS-2$
	    initProperties.put ( "SERVER_NAME", serverName); //$NON-NLS-1$
	    initProperties.put ( "USER_NAME", userName);  //$NON-NLS-1$
	    initProperties.put ( "PASSWORD", passWord);  //$NON-NLS-1$
	    initProperties.put ( "JDK_HOME", jvmPath.getAbsolutePath());  //$NON-NLS-1$
	    initProperties.put ( "CONFIG_NAME", serverCfgName);  //$NON-NLS-1$
	    initProperties.put ( "WAR_DEPLOYMENT", Boolean.TRUE);
	    
	  
	    IProject webProject  = null;
	  	    
	    try {
			// An empty project name falls back to the server's first web module; a CoreException
			// leaves webProject null, which skips the source path and default URL.
			String webProjectName = configuration.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, ""); //$NON-NLS-1$
			
			if(webProjectName.length() != 0){
				webProject = ResourcesPlugin.getWorkspace().getRoot().getProject(webProjectName);
			}
			else {
				webProject = ServerLaunchUtils.getFirstWebModuleInServer(server);
			}
		} catch (CoreException e) { }
				
	    if (webProject != null) {
	    	IPath path = ((Server)server).getTempDirectory();
			WeblogicServerBehaviour weblogicServer = (WeblogicServerBehaviour) server.loadAdapter(WeblogicServerBehaviour.class, monitor);
			ServerInfo serverInfo = weblogicServer.getServerInfo();	    	

	    	// For example T/mydomain/work/MyWeb when the temp directory is T, the domain is
	    	// "mydomain" and the project is MyWeb.
	    	IPath dirPath = path.append(serverInfo.getDomainName())
						.append("work")
						.append(webProject.getName());
	    	File workingDir = dirPath.toFile();
	    	
	    	initProperties.put ( "DEFAULT_SOURCE_PATH", workingDir.getAbsolutePath()); //$NON-NLS-1$
	    	
			// set default mapped context root if it isn't already set
			try {
                if (configuration.getAttribute("DEFAULT_URL", (String) null) == null) { //$NON-NLS-1$
                	String contextRoot = J2EEProjectUtilities.getServerContextRoot(webProject);
                	String defaultUrl = "http://" + hostname + ":" + port + "/" + contextRoot; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                	configuration.setAttribute("DEFAULT_URL", defaultUrl); //$NON-NLS-1$
                	configuration.setAttribute("LAUNCH_BROWSER_AFTER_START", false);
                }
            } catch (CoreException e) {              
            	e.printStackTrace();
            }
	    }

		// The configuration gets the full property map before it is attached to the install.
		serverConfig.init ( initProperties );
	    serverInstall.setServerConfiguration(serverConfig);
	    
	    // deactivate the debugger configuration once the server has stopped
	    IServerListener serverListener = new IServerListener () {
			public void serverChanged(ServerEvent event) {
				int eventKind = event.getKind();
				// kind bit 1: state change; server state 4: stopped
				if ( (eventKind & 1 ) != 0) {
					IServer server = event.getServer();
					if (server.getServerState() == 4) {
					    ApplicationServerManager.getInstance().deactivate ( serverConfig );
					}
				}
			}
		};
		
		server.addServerListener(serverListener);
		
		
	}

	/**
	 * Name under which WideDebugger looks up the WebLogic 9 server type.
	 */
	private String getWeblogicServerTypeName () {
		return WebLogic9ApplicationServer.name();
	}
	
	public void serverChanged(ServerEvent event) {}
	/**
	 * Returns null when the id is missing or empty, when no server has that id, or when reading
	 * the attribute throws.
	 */
	public IServer getServer(ILaunchConfiguration config) {
		try {
			String serverId = config.getAttribute(ATTR_SERVER_ID, ""); //$NON-NLS-1$
			if (serverId == null || serverId.length() == 0)
				return null;
			
			return ServerCore.findServer(serverId);
		} catch (CoreException e) {
			return null;
		}		
	}
   
	protected WeblogicServer getWeblogicServer(IServer server) {
		// Adapts with a null progress monitor and casts the result to WeblogicServer.
		return (WeblogicServer) server.loadAdapter(WeblogicServer.class, null);
	}	

	protected static final String MSG_DLG_TITLE = "BEA Workshop"; //$NON-NLS-1$

}
