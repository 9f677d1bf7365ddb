/*
 * Prepares launch configurations for web projects deployed to a generic server and chooses between
 * running directly from the workspace ("exploded" deployment) and normal publishing. It also
 * follows remote-debug sessions. adaptToWebAppConfiguration first stores the working copy, mode,
 * launch and monitor through setDebuggingConfig. It then reads the server instance properties,
 * finds the web project with findWebProjectInServer, and writes URL, context-root and connect-map
 * attributes before the subclass builds its server configuration. setServerStarted later uses
 * those stored fields to open a browser or start debugging, then clears them in non-exploded mode.
 * When remote debugging is on, the object registers itself as a debug event listener and marks the
 * server stopped once the remote launch's debug target terminates.
 */
package com.bea.wstudio.debugger;

import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.m7.util.BrowserLauncher;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DeploymentException;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.WarClasspathIssue;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.launch.JspLaunchingMessages;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.SocketUtil;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.core.internal.GenericServerBehaviour;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.generic.core.internal.PingThread;
import org.eclipse.jst.server.generic.core.internal.Trace;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * Subclasses supply the server type name used to look up default arguments and build their own
 * server configuration from the merged instance properties passed by adaptToWebAppConfiguration.
 */
public abstract class GenericServerBehaviourBase extends GenericServerBehaviour
	implements IDebugEventSetListener {
		
	/**
	 * Launch state (wc, mode, launch, monitor) is set by setDebuggingConfig and cleared by
	 * clearDebuggingConfig; warnClassPathIssue writes to wc, so these must be set before it runs.
	 */
	protected ILaunchConfigurationWorkingCopy wc;
	protected IDebugTarget debugTarget = null;
	protected String mode;
	protected ILaunch launch;
	protected IProgressMonitor monitor;
	/**
	 * Handed to ApplicationServerManager.deactivate on stop, stopImpl and remote termination; this
	 * class never assigns it, so it holds whatever a subclass stores.
	 */
	protected ServerConfiguration serverConfig = null;
	protected String contextRoot = "";
	/**
	 * Mirrors the runFromWorkspace instance property; recomputed by adaptToWebAppConfiguration and
	 * isExplodedDeployment, but read as-is by stop and setServerStarted.
	 */
	protected boolean explodedDeployment = false;
	/**
	 * Cleared when the manualConfiguration property is exactly "true", in which case configName
	 * takes manualConfigurationFile if that property is non-empty, else keeps its previous value.
	 */
	protected boolean autoConfig = true;
	protected String configName = "";
	/**
	 * Set by setDebugConnectMap or setRemoteDebug; when true, publish does nothing and stop
	 * disconnects instead of stopping a process.
	 */
	protected boolean remoteDebug = false;
	/**
	 * The launch whose debug targets handleDebugEvents watches; assigned only when remote
	 * debugging is on.
	 */
	private ILaunch remoteLaunch;

	protected abstract String getWorkshopServerTypeName();
	protected abstract void createWorkshopServerConfig(String serverName, Map attributes);
	
	protected static final String MSG_DLG_TITLE = "Workshop Studio"; //$NON-NLS-1$
	private static final String MSG_WEB_PROJ_NOT_FOUND = 
		"Failure to start server without web project!\n\nCannot start since server is configured for deploying and testing dynamic web projects. Add at least one web project to server and restart. "; //$NON-NLS-1$
	private static final String MSG_EAR_IN_EXPLODED = 
		"Failure to start server and deploy EAR project!\n\nCannot start since server is configured for deploying and testing dynamic web projects only. Before you can start the server, you must:\nDouble click on the server name in Servers view and disable the 'Run module directly from workspace' option. This allows the EAR project and its components to be deployed correctly.\nOR\nUndeploy the EAR project from the server and deploy only dynamic web projects."; //$NON-NLS-1$

	/**
	 * Merges two maps into a fresh one: runtime defaults first, then server-specific properties,
	 * so on a duplicate key the server value wins (runtime port=7001, server port=8080 gives
	 * 8080). Edits to the result do not reach either source map.
	 */
	public Map getInstanceProperties() {
		// start with default properties and add properties from this
		// config (like user specified CLASSPATH).
		Map runtimeProperties = getRuntimeDelegate().getServerInstanceProperties();
		// Uses the monitor field, which is null before setDebuggingConfig and after
		// clearDebuggingConfig.
		GenericServer gs = (GenericServer) getServer().loadAdapter(
				ServerDelegate.class, monitor);
		Map serverProperties = gs.getServerInstanceProperties();
		Map instanceProperties = new HashMap(runtimeProperties.size()
				+ serverProperties.size());
		instanceProperties.putAll(runtimeProperties); // add runtime
		// properties
		instanceProperties.putAll(serverProperties); // add server configuration
		// specific properties
		return instanceProperties;
	}
		
	/**
	 * Prepares the launch configuration for the web project deployed on this server.
	 * 
	 * @param wc
	 * @param mode
	 * @param launch
	 * @param monitor
	 * @return false if the launch cannot go on
	 */
	public boolean adaptToWebAppConfiguration(ILaunchConfigurationWorkingCopy wc, 
			String mode,
			ILaunch launch,
			IProgressMonitor monitor ){
		
		// remember state
		setDebuggingConfig( wc, mode, launch, monitor );
		
		IServer server = getServer();		
		Map serverProperties = getInstanceProperties();
		GenericServer gs = (GenericServer) server.loadAdapter(
				ServerDelegate.class, null);
		ServerPort[] ports = gs.getServerPorts();
		// The first declared port is taken as the HTTP port whatever its protocol; there must be
		// at least one.
		ServerPort serverPort =  ports[0];
		
		String hostname = getServerHostname();
		String port = serverPort.getPort() + "";
		String openURL = "http://" + hostname + ":" + port;//$NON-NLS-1$ //$NON-NLS-2$
		String runFromWorkspace = (String)gs.getServerInstanceProperties().get("runFromWorkspace");//$NON-NLS-1$
		// Only the exact string "true" turns exploded mode on; a missing or other value turns it
		// off.
		if(runFromWorkspace != null && runFromWorkspace.equals("true")){
			explodedDeployment = true;
		}else{
			explodedDeployment = false;
		}
		
		//manual configuration
		String manualConfig = (String)gs.getServerInstanceProperties().get("manualConfiguration");//$NON-NLS-1$
		if(manualConfig != null && manualConfig.equals("true")){
			autoConfig = false;
			String strCfgFile = (String)gs.getServerInstanceProperties().get("manualConfigurationFile");//$NON-NLS-1$
			if(strCfgFile != null && strCfgFile.length() > 0){
				configName = strCfgFile;
			}
		}else{
			autoConfig = true;
		}
		
		String serverCfgName = server.getName();		
		// The server name doubles as the configuration name passed to createWorkshopServerConfig
		// below.
		wc.setAttribute( "ATTR_SERVER_CONFIGURATION_NAME", serverCfgName );//$NON-NLS-1$

		// find web project to deploy
		IProject project = findWebProjectInServer(wc, server,
				isExplodedDeployment());
				
		// A null project means findWebProjectInServer has already shown the user a dialog, so the
		// launch just stops here.
		if (project == null) {
			return false;
		}
		
		if ( isExplodedDeployment() && project == null ) {
			return false;
		}
		
		if ( project != null && project.isOpen()) {

			// set context root to web project
			contextRoot = J2EEProjectUtilities.getServerContextRoot( project );
			wc.setAttribute( "ATTR_CONTXT_ROOT", contextRoot );//$NON-NLS-1$
			Map properties = gs.getServerInstanceProperties();
			// Writing into the map returned by getServerInstanceProperties records the context
			// root on the server itself, where findWebProjectInServer may later remove it.
			properties.put(GenericServerConfig.CONTEXT_ROOT, contextRoot);

			if ( contextRoot != null ) {
				openURL = "http://" + hostname + ":" + port + ( contextRoot.startsWith( "/" ) ? "" : "/" ) + ( contextRoot.equals( "/" ) ? "" : contextRoot );//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$
			}
			wc.setAttribute( "ATTR_URL", openURL );//$NON-NLS-1$
			
			// Must run before the folder-mapping check and listener registration below, because it
			// decides remoteDebug from the mode and the attachDebug attribute.
			setDebugConnectMap(wc, mode);
			
			//add default server url
			serverProperties.put("DEFAULT_URL", "http://" + hostname + ":" + port );//$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$

			// create the Workshop server configuration
			createWorkshopServerConfig(serverCfgName, serverProperties );
			
			// A web project with folder mappings is not supported by this server type,
			// so prevent the user from starting the debugger
			WebProject webProject = ProjectManager
					.getProjectManager().getProject(
							project.getName());
			if (webProject != null) {
				// Only the first web app of the project is checked for a non-single-root folder
				// mapping; remote debugging skips the check.
				WebApp webApp = webProject.getWebApp(0);
				if (webApp != null &&
					!webApp.getFolderMapper().isSingleRootMapping() && !remoteDebug) {
					 // syncExec blocks until the user closes the dialog, and the launch is then
					 // refused.
					 Helper.getDisplay().syncExec(new Runnable() {
						public void run() {
							final String WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED = "Project with web folder mappings is not supported by this server type.\nPlease deploy the web project to BEA Weblogic Server 9.x or higher."; //$NON-NLS-1$
							final String WORKSHOP_STUDIO = "Workshop Studio";//$NON-NLS-1$
							MessageDialog messageDialog = new MessageDialog(
									Helper.getShell(), WORKSHOP_STUDIO,
									null, WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED,
									MessageDialog.INFORMATION,
									new String[] { "OK" }, 0); //$NON-NLS-1$
							messageDialog.open();
						}
					 });
					return false;
				}
			}else{
				// A missing project model is only traced; the launch continues with the class path
				// check.
				Trace.trace(Trace.SEVERE, "Cannot find web project "+project.getName());
			}
			//ClassPath Warning Dialog
			if(explodedDeployment){
				String cpOutsideWEBINF = ServerLaunchUtils.checkProjectBuildPath(project);
				if(!resolveClassPathIssue(cpOutsideWEBINF))
					return false;
			}else{
				String cpOutsideWEBINF = ServerLaunchUtils.checkProjectBuildPath(project);
				if(!warnClassPathIssue(cpOutsideWEBINF))
					return false;
			}
		} else {
			wc.setAttribute( "hasWebModule", false );//$NON-NLS-1$
		}
		
		// handleDebugEvents removes this listener once the remote target terminates.
		if(remoteDebug){
			remoteLaunch = launch;
			DebugPlugin.getDefault().addDebugEventListener( this );
		}
		
		return true;
	}
	
	/**
	 * @return the server hostname
	 */
	protected String getServerHostname() {
		// use the hostname specified by the attach process
		try {
			// When the server's launch configuration is an attach (attachDebug true) with a
			// connect map, that map's hostname is used; otherwise, or on a CoreException, the
			// server's own host.
			ILaunchConfiguration config = 
				((Server)getServer()).getLaunchConfiguration(false, new NullProgressMonitor());
			if (config != null) {
				if (config.getAttribute("attachDebug", false)) {
					Map attrMap = 
						config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);  
					if (attrMap != null) {
						return (String)attrMap.get("hostname");
					}
				}
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		return getServer().getHost();
	}
	
	/**
	 * Find the web project that the server is serving: the project named in the launch
	 * configuration, else the first module's project.
	 * @param wc
	 * @param server
	 * @param isExplodedDeployment
	 * @return
	 */
	public static IProject findWebProjectInServer(
			ILaunchConfigurationWorkingCopy wc, IServer server,
			boolean isExplodedDeployment) {

		// A server with no modules shows the not-found dialog and yields null.
		IModule[] modules = server.getModules();
		if (modules.length == 0) {
			warnWebProjectNotFound();
			return null;
		}

		String projectName = "";//$NON-NLS-1$
		try {
			projectName = wc.getAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					"");//$NON-NLS-1$
		} catch (CoreException e) {
			e.printStackTrace();
			warnWebProjectNotFound();
			return null;
		}

		// The project named in the launch configuration is preferred; if no module matches, the
		// first module's open project is used and its name written back to the configuration.
		IProject project = findProjectInServer(projectName, server);
		if (project == null) {
			// in case the user changed the project name without updating the
			// server configuration, we can take the first module's project
			// in server
			project = modules[0].getProject();
			if (project == null || !project.isOpen()) {
				warnWebProjectNotFound();
				return null;
			}
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					project.getName());
		}

		String projectType = J2EEProjectUtilities.getJ2EEProjectType(project);

		// an EAR project cannot be run directly from the workspace
		if ("jst.ear".equals(projectType)) {
			if (isExplodedDeployment) {
				warnJspDebuggerForEARProject(project);
				return null;
			}
		}
		GenericServer gs = (GenericServer) server.loadAdapter(
				ServerDelegate.class, null);
		Map properties = gs.getServerInstanceProperties();
		// A web.project property overrides everything else; it and the stored context root are
		// removed, so the override applies to one call only. The project comes from the workspace
		// root by name, not from the server's modules.
		String firstWarProjName = (String) properties.get("web.project");//$NON-NLS-1$
		if (firstWarProjName != null) {
			properties.remove("web.project");//$NON-NLS-1$
			properties.remove(GenericServerConfig.CONTEXT_ROOT);
			wc.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					firstWarProjName);
			project = ResourcesPlugin.getWorkspace().getRoot().getProject(
					firstWarProjName);
			return project;
		}

		// For an EAR this picks a referenced web project and records its context root; if none is
		// found the project from above is returned unchanged.
		IProject webProject = findFirstWebProjectInEar(project);
		if (webProject != null) {
			// use the web project of the EAR for debugging and
			// set context root to web project
			String contextRoot = J2EEProjectUtilities
					.getServerContextRoot(webProject);
			properties.put(GenericServerConfig.CONTEXT_ROOT, contextRoot);
			wc.setAttribute(
					IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
					webProject.getName());
			project = webProject;
		}
		
		return project;
	}

	public void setRemoteDebug(boolean val){
		remoteDebug = val;
	}

	/**
	 * Run mode always clears remoteDebug; other modes take attachDebug. Without an existing
	 * connect map a new one is stored with host "localhost" and a free local port, e.g. "51234".
	 * CoreExceptions are printed and the map so far is returned.
	 */
	private Map setDebugConnectMap(ILaunchConfigurationWorkingCopy wc, String mode){
		Map connectMap = null;
		try{
			//remote debug?
			connectMap = 
				wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);
			if (ILaunchManager.RUN_MODE.equals(mode)){
				remoteDebug = false;
			}else{
				remoteDebug = wc.getAttribute("attachDebug", false);
			}
			if (connectMap == null) {
				int debugPort = SocketUtil.findFreePort();
				connectMap = new HashMap();
				connectMap.put("hostname", "localhost");
				connectMap.put("port", "" + debugPort);
				wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connectMap);
			}
			// In remote mode the running server is confirmed before the launch goes on.
			if(remoteDebug){
				//confirm server running if remote mode
				ServerLaunchUtils.confirmRemoteServerRunning(wc);
			}
			
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
		
		return connectMap;
	}
	
	public static String findOpenURLFromEAProject( String baseURL, IProject project ) {
		String ctxRoot = null;
		IVirtualComponent earComp = ComponentCore.createComponent( project );
		IVirtualReference[] refs = earComp.getReferences();
		for ( int i = 0; i < refs.length; i++ ) {
			IVirtualComponent c = refs[i].getReferencedComponent();
			IProject p = c.getProject();
			String projectType = J2EEProjectUtilities.getJ2EEProjectType( p );
			if ( "jst.web".equals( projectType ) ) {//$NON-NLS-1$
				ctxRoot = J2EEProjectUtilities.getServerContextRoot( p );
				break;
			}
		}
		if ( ctxRoot != null ) {
			return baseURL + ( ( ctxRoot.startsWith( "/" ) ? ctxRoot : ( "/" + ctxRoot ) ) );//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
		}
		return baseURL;
	}
	
	/**
	 * Blocks on the UI thread until the information dialog is closed.
	 */
	protected static void warnWebProjectNotFound() {
		// pop up dialog
		Helper.getDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(Helper.getShell(), MSG_DLG_TITLE,
						MSG_WEB_PROJ_NOT_FOUND);
			} // run
		});
		return;
	}
	
	/**
	 * Re-reads runFromWorkspace on each call and updates explodedDeployment as a side effect, so
	 * other methods see the current setting afterwards.
	 */
	public boolean isExplodedDeployment(){
		IServer server = getServer();
		GenericServer gs = (GenericServer) server.loadAdapter(
				ServerDelegate.class, null);		
		String runFromWorkspace = (String)gs.getServerInstanceProperties().get("runFromWorkspace");//$NON-NLS-1$
		if(runFromWorkspace != null && runFromWorkspace.equals("true")){
			explodedDeployment = true;
		}else{
			explodedDeployment = false;
		}
		return explodedDeployment;
	}
	
	/**
	 * Hook for exploded deployment; by default it only warns, like the packaged case.
	 */
	protected boolean resolveClassPathIssue(String cpOutsideWEBINF){
		return warnClassPathIssue(cpOutsideWEBINF);
	}
	
	/**
	 * An empty path string returns true without a dialog. Otherwise the paths are stored in
	 * ATTR_WTP_EXT_CLASS_PATH and the user picks one of the issue's choices; the one-element array
	 * lets the UI-thread runnable hand back its answer.
	 */
	protected boolean warnClassPathIssue(final String cpOutsideWEBINF){
		final boolean []result = new boolean[]{true};
		if(cpOutsideWEBINF.length() > 0){
			wc.setAttribute("ATTR_WTP_EXT_CLASS_PATH", cpOutsideWEBINF);
			// pop up dialog
			Helper.getDisplay().syncExec(new Runnable() {
				public void run() {
					DeploymentIssue issue = new WarClasspathIssue();
					String message = issue.getDisplayMessage();
					
					// The issue's display message is a MessageFormat pattern whose first argument
					// receives the class path string.
					message = MessageFormat.format(message, new String[] {cpOutsideWEBINF});
					int button = -1;
					if (message != null) {
						MessageDialog messageDialog = new MessageDialog(
						
								Helper.getShell(),
								JspLaunchingMessages
										.getString("WebAppLaunchConfigurationDelegate.Resolve_Isuue_Title"),
								null, message, MessageDialog.QUESTION, issue
										.getChoices(), 0);
						button = messageDialog.open();
						try {
							// The choice is passed to the issue; a DeploymentException is logged
							// and vetoes the launch only when it is marked as an error, otherwise
							// the result stays true.
							result[0]= issue.resolve(button);
						} catch (DeploymentException e) {
							WideDebugger.log(e);
							if (e.isError()) {
								result[0] =false;
							}
						}
					}

					
				} // run
			});
		}
		return result[0];
		
	}
	
	/**
	 * Remote debugging publishes nothing. Otherwise any module whose project's first web app has a
	 * non-single-root folder mapping warns the user and cancels the whole publish before the
	 * superclass publishes anything.
	 */
	public IStatus publish(int kind, IProgressMonitor monitor ){
		
		// publishing a web project with folder mappings is not supported,
		// so in this case, we will display warning message.
		if(remoteDebug){
			return Status.OK_STATUS;
		}else{	
			IModule[] modules = getServer().getModules();
			if (modules != null && modules.length > 0) {
				for (int i = 0; i < modules.length; i++) {
					IProject project = modules[i].getProject();
					if (project != null) {
						WebProject wProject = ProjectManager
								.getProjectManager().getProject(
										project.getName());
						if (wProject != null) {
							if (wProject.getWebApp(0).getFolderMapper()
									.isSingleRootMapping() == false) {
								GenericServerConfig
										.warnWebFolderMapping();
								return Status.CANCEL_STATUS;
							}
						}
					}
				}
			}
		}
		return super.publish(kind, monitor);
	}
	/**
	 * In exploded mode modules are reported as published without delegating to the superclass
	 * publish.
	 */
	protected IStatus publishModule(int kind, IModule[] module, int deltaKind, IProgressMonitor monitor ){
		if(isExplodedDeployment()){//no publish
			return Status.OK_STATUS;
		}else{
			return super.publishModule(kind, module, deltaKind, monitor);
		}
	}
	
	/**
	 * Synchronized together with clearDebuggingConfig so the four fields are set or cleared as a
	 * group.
	 */
	public synchronized void setDebuggingConfig(ILaunchConfigurationWorkingCopy wc, String mode, ILaunch launch, IProgressMonitor monitor){
		this.wc = wc;
		this.mode = mode;
		this.launch = launch;
		this.monitor = monitor;
	}
	
	protected synchronized void clearDebuggingConfig() {
		wc = null;
		mode = null;
		launch = null;
		monitor = null;
	}
	
	/**
	 * The state changes to STOPPING first. In exploded mode, remote sessions disconnect the debug
	 * target, a missing process goes straight to stopImpl, and a live process is stopped by a stop
	 * action queued on the UI thread; otherwise the superclass stops the server. serverConfig is
	 * deactivated in every case.
	 */
	public void stop(boolean force){
		((Server)getServer()).setServerState(IServer.STATE_STOPPING);
		if (explodedDeployment) {
			if (remoteDebug) {
				disconnetFromServer();
			} else if (process == null) {
				// A server without a process has nothing to stop.
				stopImpl();
			} else {
				Helper.getDisplay().asyncExec(new Runnable() {
					public void run() {
						WebAppStopServerActionDelegate action = new WebAppStopServerActionDelegate(
								GenericServerBehaviourBase.this.process);
						action.doAction();
					}
				});
			}
		}else{
			super.stop(force);
		}
		ApplicationServerManager.getInstance().deactivate(serverConfig);
	}
	
    /**
     * Reacts only to TERMINATE events whose source is a debug target of remoteLaunch owned by that
     * launch: the target is removed, the server marked stopped, the configuration deactivated and
     * the listener unregistered. Processing ends at the first matching target.
     */
    public void handleDebugEvents(DebugEvent[] events) {
        for ( int n = 0; n < events.length; n++) {
            DebugEvent event = events[n];

            if (event.getKind() == DebugEvent.TERMINATE
                    && event.getSource() instanceof IDebugTarget) {
            	IDebugTarget[] targets = remoteLaunch.getDebugTargets();
            	for(int i = 0; i < targets.length; i++) {
            		IDebugTarget target = targets[i];
	                if (target == event.getSource()) {
	                    if (target.getLaunch() == remoteLaunch) {
	                        remoteLaunch.removeDebugTarget(target);
	                        setServerState(IServer.STATE_STOPPED);
	                        if(serverConfig != null){
		                        ApplicationServerManager.getInstance().deactivate(serverConfig);
	                        }	                        
	                        DebugPlugin.getDefault().removeDebugEventListener(this);
	                    }
	                    return;
	                }
            	}
            }
        }
    }
    /**
     * Does nothing when no debug target was supplied through setDebugTarget; failures are printed.
     */
    private void disconnetFromServer() {
			try {
				if (debugTarget != null) {
					debugTarget.disconnect();
				}
			} catch (DebugException e) {
				e.printStackTrace();
			}
	}
    
	/**
	 * Deactivation follows the superclass stop so the server configuration is released after the
	 * process is handled.
	 */
	protected void stopImpl() {
		super.stopImpl();
		if(serverConfig != null){
			ApplicationServerManager.getInstance().deactivate(serverConfig);
		}
	}
	
	protected void startPingThread() {
		try {
			String url = "http://" + getServer().getHost();
			ServerPort[] ports = getServer().getServerPorts(null);
			ServerPort sp = null;
			int i;
			for (i = 0; i < ports.length; i++) {
				if (ports[i].getProtocol().equalsIgnoreCase("http"))
					sp = ports[i];
			}
			if (sp == null) {
				Trace.trace(Trace.SEVERE,"Can't ping for server startup.");
				return;
			}
			int port = sp.getPort();
			if (port != 80)
				url += ":" + port;
			
			url += "/are-you-alive-ping-from-workshop";
			ping = new PingThread(getServer(), url, this);
		} catch (Exception e) {
			Trace.trace(Trace.SEVERE,"Can't ping for server startup.");
		}
	}
	
	protected void terminate() {
		super.terminate();	
	}

	protected void setupLaunch(ILaunch launch, String launchMode, IProgressMonitor monitor) throws CoreException  {
		super.setupLaunch(launch, launchMode, monitor);
	}
	
	/**
	 * Exploded deployment only fills default arguments; the superclass setup runs otherwise.
	 */
	public void setupLaunchConfiguration(ILaunchConfigurationWorkingCopy workingCopy,
			IProgressMonitor monitor) throws CoreException {
		if (isExplodedDeployment()) {
			setupDefaultArguments(workingCopy);
		} else {
			super.setupLaunchConfiguration(workingCopy, monitor);
		}
	}
	
	/**
	 * Copies the server type's default configuration into a temporary one with both parameter
	 * properties set to null, initializes a second configuration from it, and reads the two
	 * properties back with empty defaults. They are written to the launch configuration only while
	 * USE_DEFAULT_ARGUMENTS is true, which is its default.
	 */
	protected void setupDefaultArguments(
			ILaunchConfigurationWorkingCopy workingCopy) {
		String typeName = getWorkshopServerTypeName();
		ApplicationServerType appServerType = WideDebugger
				.findServerType(typeName);
		ServerConfiguration currentConfiguration = appServerType
				.getDefaultServerConfiguration();
		ApplicationServer server = currentConfiguration
				.getServer();
		ServerConfiguration serverConfig = server.createServerConfiguration();
		ServerConfiguration tempConfig = server.createServerConfiguration();
		tempConfig.initFrom(currentConfiguration);

		// set the serverConfig with cleared parameters
		tempConfig.setProperty("SERVER_PARAMETERS", null);//$NON-NLS-1$
		tempConfig.setProperty("VM_PARAMETERS", null);//$NON-NLS-1$
		serverConfig.initFrom(tempConfig);

		String programArguments = (String) serverConfig
				.getProperty("SERVER_PARAMETERS", "");//$NON-NLS-1$ //$NON-NLS-2$
		String vmArguments = (String) serverConfig.getProperty("VM_PARAMETERS", "");//$NON-NLS-1$ //$NON-NLS-2$
		
		try {
			boolean bUseDefaultJavaArgument = workingCopy.getAttribute("USE_DEFAULT_ARGUMENTS", true);//$NON-NLS-1$
			if (bUseDefaultJavaArgument) {
				workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS,
						programArguments);
				workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
						vmArguments);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
	}
	
	/**
	 * Exploded mode only records the mode and marks the server started, leaving the stored launch
	 * state in place. Otherwise run mode with a working copy opens ATTR_URL in a browser, and any
	 * other case starts debugging. A CoreException drops the server to run mode and is logged, and
	 * the stored launch state is always cleared.
	 */
	protected void setServerStarted() {
		if(explodedDeployment){
			setMode(mode);
			setServerState(IServer.STATE_STARTED);
			return;
		}
		
			try {
			setServerState(IServer.STATE_STARTED);
				
			if (wc != null && ILaunchManager.RUN_MODE.equals(mode)) {
				String openURL = wc.getAttribute("ATTR_URL", ""); //$NON-NLS-1$ //$NON-NLS-2$
				launchBrowser(openURL);
			} else {
				// Start debugging
				WorkshopGenericServerLaunchConfigurationDelegate
					.startDebugging(wc, mode, launch, this, monitor);
			}
			} catch (CoreException ce) {
				this.setMode(ILaunchManager.RUN_MODE);
				Status status =new Status(IStatus.ERROR, "org.eclipse.jst.server.generic.core", 1, //$NON-NLS-1$
						GenericServerCoreMessages.errorStartingExternalDebugging,
						ce);
				CorePlugin.getDefault().getLog().log(status);
				Trace.trace(Trace.SEVERE, GenericServerCoreMessages.errorStartingExternalDebugging, ce);
			}
		finally {
			clearDebuggingConfig();
		}
		
		setServerState(IServer.STATE_STARTED);
	}
	
	/**
	 * A null or empty URL opens nothing; browser failures are printed.
	 */
	protected void launchBrowser(String openURL){
		try {
			if (openURL != null && openURL.length() > 0) {
				BrowserLauncher.displayURL(openURL);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected String getStopLaunchName() {
		return "WorkshopStopLaunchName"; //$NON-NLS-1$
	}
	
	protected void setProcess(IProcess newProcess) {
		super.setProcess(newProcess);
	}
	
	/**
	 * Find the module project with the given name that the server is serving.
	 * @param projectName
	 * @param server
	 * @return
	 */
	public static IProject findProjectInServer( String projectName, IServer server ) {
		IModule[] modules = server.getModules();
		if ( modules != null && modules.length  > 0 ) {
			for ( int i = 0; i < modules.length; i++ ) {
				IProject proj = modules[i].getProject();
				if ( proj != null ) {
					String strName = proj.getName();
					if ( projectName.equals( strName ) ) {
						return  modules[i].getProject();
					}	
				}				
			}
		}
		
		return null;
	}
	
	
	/**
	 * The server ID is added after the superclass setup so the stop configuration identifies which
	 * server to stop.
	 */
	protected void setupStopLaunchConfiguration(GenericServerRuntime runtime, ILaunchConfigurationWorkingCopy wc) {
		super.setupStopLaunchConfiguration(runtime, wc);
		// add server ID to stop configuration
			wc.setAttribute("server-id", getServer().getId());
	}
	
	protected String getConfigTypeID() 
	{
		return super.getConfigTypeID();
	}
	
	public void setDebugTarget(IDebugTarget debugTarget){
		this.debugTarget = debugTarget;
	}
	
	/**
	 * Add user specified classpath entries at the end of the application server classpath.
	 * @param serverConfig
	 * @param wc
	 */
	public static void updateClasspathFromLaunchConfiguration(ServerConfiguration serverConfig, ILaunchConfiguration wc) {
		// Acts only when the launch configuration does not use the default class path. Non-empty
		// user entries switch DEFAULT_CLASSPATH off and are appended to CLASSPATH, e.g. "a.jar"
		// and entries b, c give "a.jar:b:c" where the path separator is ':'.
		try {
			if (!wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, true)) {
				String[] classPathEntries = getClasspath(wc);
				String userClassPath = convertClassPath(classPathEntries);
				if (userClassPath.length() > 0) {
					// override libraries
					serverConfig.setProperty("DEFAULT_CLASSPATH", Boolean.FALSE);//$NON-NLS-1$

					// add extra class path to contextual class path
					String defaultClasspath = (String) serverConfig.getProperty("CLASSPATH");//$NON-NLS-1$
					String classPath = defaultClasspath + File.pathSeparator + userClassPath;

					serverConfig.setProperty("CLASSPATH", classPath);//$NON-NLS-1$
				}
			}
		} catch (CoreException e) {
			// no launch configuration value, so use the default class path
			e.printStackTrace();
		}

	}
	
	/**
	 * Resolves the full runtime class path and keeps, in order, the locations of entries classed
	 * as user classes; entries without a location are dropped.
	 */
	public static String[] getClasspath(ILaunchConfiguration configuration)
			throws CoreException {
		// Get the entries from the launch configuration's user CP
		IRuntimeClasspathEntry[] entries = JavaRuntime
				.computeUnresolvedRuntimeClasspath(configuration);

		entries = JavaRuntime.resolveRuntimeClasspath(entries,
				configuration);
		List userEntries = new ArrayList(entries.length);
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].getClasspathProperty() == IRuntimeClasspathEntry.USER_CLASSES) {
				String location = entries[i].getLocation();
				if (location != null) {
					userEntries.add(location);
				}
			}
		}
		return (String[]) userEntries.toArray(new String[userEntries
				.size()]);
	}
	
	/**
	 * Joins entries with the platform path separator: ["x","y"] gives "x:y" on Unix, and an empty
	 * array gives "".
	 */
	protected static String convertClassPath(String[] cp) {
		int pathCount = 0;
		StringBuffer buf = new StringBuffer();
		if (cp.length == 0) {
			return "";
		}
		for (int i = 0; i < cp.length; i++) {
			if (pathCount > 0) {
				buf.append(File.pathSeparator);
			}
			buf.append(cp[i]);
			pathCount++;
		}
		return buf.toString();
	}
	
	/**
	 * Inform user that an EAR project cannot be deployed while running directly from the workspace
	 * 
	 * @param project
	 */
	public static void warnJspDebuggerForEARProject(IProject project) {
		// pop up dialog
		Helper.getDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(Helper.getShell(), MSG_DLG_TITLE,
						MSG_EAR_IN_EXPLODED);
			} // run
		});
		return;
	}
	
	/**
	 * Wraps the message and cause in an ERROR status under this plugin's bundle name and the given
	 * code.
	 */
	protected static void abort(String message, Throwable exception, int code)
			throws CoreException {
		throw new CoreException(new Status(IStatus.ERROR, CorePlugin
				.getDefault().getBundle().getSymbolicName(), code, message,
				exception));
	}
	
	/**
	 * Returns the web project referenced by the EAR. If there are several, the user
	 * selects one; if there are none or the project is closed, returns null.
	 * @param project
	 * @return
	 */
	public static IProject findFirstWebProjectInEar(IProject project) {
		// Zero web references yield null and exactly one is returned directly; with several, the
		// user picks one in a dialog on the UI thread and its result indexes the list.
		if (!project.isOpen()) {
			return null;
		}
		ArrayList webProjects = new ArrayList();
		IVirtualComponent earComp = ComponentCore.createComponent(project);
		IVirtualReference[] refs = earComp.getReferences();
		for (int i = 0; i < refs.length; i++) {
			IVirtualComponent c = refs[i].getReferencedComponent();
			IProject p = c.getProject();
			String projectType = J2EEProjectUtilities.getJ2EEProjectType(p);
			if ("jst.web".equals(projectType)) {//$NON-NLS-1$
				webProjects.add(p);
			}
		}
		if (webProjects.size() == 0) {
			return null;
		} else if (webProjects.size() == 1) {
			return (IProject) webProjects.get(0);
		}
		final ArrayList list = webProjects;

		final int[] results = new int[] { 0 };
		Display.getDefault().syncExec(new Runnable() {

			public void run() {
				ProjectSelectionDialog dlg = new ProjectSelectionDialog(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow()
								.getShell());
				dlg.setProjectList(list);
				dlg.open();
				results[0] = dlg.getResult();

			}

		}); // end of runnable to select the j2ee project

		return (IProject) webProjects.get(results[0]);
	}
}
