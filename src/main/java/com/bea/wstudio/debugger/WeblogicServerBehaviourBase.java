/*
 * Prepares and runs launches of a web module on an external application server, choosing exploded
 * deployment (run from the workspace) or archive deployment from the server instance property
 * runFromWorkspace. A launch delegate stores its working copy, mode, launch and monitor through
 * setDebuggingConfig, then calls adaptToWebAppConfiguration. That call fills shared fields (URL,
 * ports, install paths, context root, remoteDebug) and working-copy attributes, and rejects
 * unsupported folder mappings. When the server reports started, setServerStarted opens the browser
 * in run mode or starts debugging, then clears the stored launch state. Stopping disconnects, runs
 * a stop action or defers to the superclass, and deactivates any recorded server configuration.
 */
package com.bea.wstudio.debugger;

import com.bea.workshop.wls.core.server.internal.util.ServerLaunchUtils;
import com.m7.util.BrowserLauncher;
import com.m7.util.DebugUtil;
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

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IProject;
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
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.jst.server.generic.core.internal.ExternalServerBehaviour;
import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.GenericServerRuntime;
import org.eclipse.jst.server.generic.core.internal.PingThread;
import org.eclipse.jst.server.generic.core.internal.Trace;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * Subclasses supply the server type name and build the workshop server configuration. Debug events
 * reach handleDebugEvents only while the listener is registered during a remote-debug launch.
 */
public abstract class WeblogicServerBehaviourBase extends ExternalServerBehaviour implements
			IDebugEventSetListener {

	/**
	 * Returns the instance property map.
	 * A instance property map merges server instance properties and runtime instance properties together.
	 */
	public Map getInstanceProperties() {
		// Uses the monitor field, which is null until setDebuggingConfig has run.
		Map runtimeProperties = getRuntimeDelegate().getServerInstanceProperties();
		GenericServer gs = (GenericServer)getServer().loadAdapter(ServerDelegate.class, monitor);
		Map serverProperties = gs.getServerInstanceProperties();
		Map instanceProperties = new HashMap(runtimeProperties.size() + serverProperties.size());
		// Runtime properties go in first and server properties second, so on a duplicate key the
		// server instance value wins.
		instanceProperties.putAll(runtimeProperties);
		instanceProperties.putAll(serverProperties);
		return instanceProperties;
	}

	/**
	 * Adapts the launch configuration so that the Weblogic server is set up
	 * appropriately for running a web module.
	 * @param wc
	 * @param mode
	 * @param launch
	 * @param monitor
	 * @return false if the web module cannot be launched
	 */
	public boolean adaptToWebAppConfiguration(
			ILaunchConfigurationWorkingCopy wc, String mode, ILaunch launch,
			IProgressMonitor monitor) {
		// The state is set to starting before any check, so every return path below leaves it in
		// that state.
		setServerState(IServer.STATE_STARTING);
		IServer server = getServer();
		Map serverProperties = getInstanceProperties();
		// The loop only prints each property in debug builds; nothing else uses key or val.
		Iterator iter = serverProperties.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			String val = (String)serverProperties.get(key);
			if (DebugUtil.isDebugBuild())
				System.out.println(key + " " + val);
		}

		GenericServer gs = (GenericServer)server.loadAdapter(ServerDelegate.class, null);

		String hostname = getServerHostname();
		ServerPort[] ports = gs.getServerPorts();
		ServerPort serverPort = ports[0];
		port = ""+serverPort.getPort();

		openURL = "http://" + hostname + ":" + port;

		ServerRuntime serverDef = getServerDefinition();
		// The debug port text comes from the server definition's start section, with its property
		// references resolved.
		debugPort = serverDef.getResolver().resolveProperties(serverDef.getStart().getDebugPort());

		String runFromWorkspace = (String) gs.getServerInstanceProperties().get("runFromWorkspace");
		// For archive deployment the connect map is cleared, so setDebugConnectMap later rebuilds
		// it from localhost and debugPort.
		if(runFromWorkspace != null && runFromWorkspace.equals("true")){
			explodedDeployment = true;			
		}else{
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map) null);
			explodedDeployment = false;
		}
		
		String manualConfig = (String) gs.getServerInstanceProperties().get("manualConfiguration");
		// Manual configuration turns off autoConfig and, when a file is given, replaces the
		// default config path.
		if(manualConfig != null && manualConfig.equals("true")){
			autoConfig = false;
			String strCfgFile = (String)gs.getServerInstanceProperties().get("manualConfigurationFile");
			if( strCfgFile != null)
			{
				configFile = strCfgFile;
			}
		}else{
			autoConfig = true;
		}
		
		String key="serverRootDirectory";
		String value = (String)serverProperties.get(key);
		// Backslashes are normalized so lastIndexOf finds the parent folder; for example
		// "C:\home\server" becomes "C:/home/server", n is 7 and beaHome is "C:/home". A path whose
		// only slash is at index 0, or that has none, ends in the error below.
		installRoot = value.replace('\\','/');
		int n = installRoot.lastIndexOf("/");
		if ( n > 0 ) {
			beaHome = installRoot.substring( 0, n );
			String serverCfgName = server.getName();
			// The server's name is stored in the working copy and also passed to
			// createWorkshopServerConfig.
			wc.setAttribute("ATTR_SERVER_CONFIGURATION_NAME", serverCfgName);

			GenericServerRuntime runtime = (GenericServerRuntime) getRuntimeDelegate();
			IVMInstall jrt = runtime.getVMInstall();
			jvmPath = jrt.getInstallLocation();
			// Without a web project in the server the launch is refused.
			IProject project = GenericServerBehaviourBase.findWebProjectInServer(wc, server, isExplodedDeployment());
			if ( project == null )
				return(false);

	
			if (project != null) {
				contextRoot = J2EEProjectUtilities.getServerContextRoot(project);			
				wc.setAttribute( "ATTR_CONTXT_ROOT", contextRoot);
				Map properties = gs.getServerInstanceProperties();
				// The context root is also put into the map returned by
				// getServerInstanceProperties under the shared CONTEXT_ROOT key.
				properties.put(GenericServerConfig.CONTEXT_ROOT, contextRoot);	
				if( contextRoot != null ){
					openURL = "http://" + hostname + ":" + port + (contextRoot.startsWith("/") ? "" : "/") + (contextRoot.equals("/") ? "" : contextRoot);
				}
				
				// Update launch configuration URL 
				wc.setAttribute( "ATTR_URL", openURL);
				// Must follow the debugPort assignment, which a new connect map uses. It also sets
				// remoteDebug, which the folder-mapping check and the listener registration below
				// read.
				setDebugConnectMap( wc, mode );
				

				// Subclass hook that receives the server name and the merged property map.
				createWorkshopServerConfig( serverCfgName, serverProperties );
				
				if( explodedDeployment){
					// Perform runtime class path check for exploded directory debugging.					
					String cpOutsideWEBINF = ServerLaunchUtils.checkProjectBuildPath( project );
					String wlsVersion = server.getRuntime().getRuntimeType().getVersion();
					// Only single root folder mapping applications get the class path check;
					// other folder mappings are rejected on Weblogic 8.1.
					WebProject webProject = ProjectManager.getProjectManager().getProject(project.getName());
					if(webProject != null && webProject.getWebApp(0) != null && webProject.getWebApp(0).getFolderMapper() != null){
						// On runtime version "8.1" a local launch with a multi-root folder mapping
						// is refused after a dialog. On other versions such a mapping passes with
						// no class path check.
						if(!webProject.getWebApp(0).getFolderMapper().isSingleRootMapping()
								&& wlsVersion.equals("8.1") && !remoteDebug){
							
							// syncExec runs the dialog on the UI thread and blocks until it is
							// closed.
							Helper.getDisplay().syncExec(new Runnable() {
								public void run() {
									String WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED = "Project with web folder mappings is not supported by Weblogic 8.1.\nPlease deploy the web project to BEA Weblogic Server 9.x or higher.";
									String WORKSHOP_STUDIO = "Workshop Studio";
									MessageDialog messageDialog = new MessageDialog(
											Helper.getShell(), WORKSHOP_STUDIO, null,
											WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED,
											MessageDialog.INFORMATION,
											new String [] {"OK"},
											0);
									messageDialog.open();
								}});
							return false;
						}
						if( webProject.getWebApp(0).getFolderMapper().isSingleRootMapping()){
							if( !resolveClassPathIssue(cpOutsideWEBINF))
								return false;
						}
					}
				}else{
					WebProject webProject = ProjectManager.getProjectManager().getProject(project.getName());
					// Archive deployment refuses any multi-root folder mapping, whatever the
					// server version.
					if( webProject != null
							&& webProject.getWebApp(0) != null
							&& webProject.getWebApp(0).getFolderMapper() != null
							&& !webProject.getWebApp(0).getFolderMapper().isSingleRootMapping()){
						Helper.getDisplay().syncExec(new Runnable() {
							public void run() {
								String WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED = "Project with web folder mappings can not be deployed as WAR.\n" +
										"Please change deployment mode to exploded directories by selecting\n" +
										"\"Run module directly from workspace\" in Servers View."; 
								String WORKSHOP_STUDIO = "Workshop Studio";
								MessageDialog messageDialog = new MessageDialog(
										Helper.getShell(), WORKSHOP_STUDIO, null,
										WEBAPP_FOLDER_MAPPING_NOT_SUPPORTED,
										MessageDialog.INFORMATION,
										new String [] {"OK"},
										0);
								messageDialog.open();
							}});
						return false;
					}
				
				}
				
				
			}
			else {
				wc.setAttribute( "hasWebModule", false);
			}
			// Register for debug stop event.
			if ( remoteDebug ) {
				remoteLaunch = launch;
				DebugPlugin.getDefault().addDebugEventListener(this);
			}
			
			return(true);
			
		}
		// Reached only when the install path gives no parent folder.
		String msg = "Cannot locate BEA_HOME from server install path.";
		Trace.trace(Trace.SEVERE, msg );
		Status status = new Status( IStatus.ERROR, 
									"org.eclipse.jst.server.generic.core", 
									1, 
									msg, 
									new Exception(msg));
		CorePlugin.getDefault().getLog().log(status);
		return false;
	}

	/**
	 * Handle debug events. Detects when the debug target of this launch terminates,
	 * so the server is marked stopped and its configuration deactivated.
	 */
	public void handleDebugEvents(DebugEvent[] events) {

		// Each TERMINATE event whose source is a debug target is looked up among remoteLaunch's
		// targets. A match in this launch is removed, the server is marked stopped, its
		// configuration is deactivated and the listener unregistered. The method returns on the
		// first matching target, so later events in the same batch are not examined.
		for (int n = 0; n < events.length; n++) {
			DebugEvent event = events[n];
			// Only TERMINATE events whose source is a debug target are considered. This relies on
			// the launch recorded when the listener was added.
			if (event.getKind() == DebugEvent.TERMINATE && event.getSource() instanceof IDebugTarget) {
				IDebugTarget[] targets =  remoteLaunch.getDebugTargets();
				for (int i = 0; i < targets.length; i++) {
					IDebugTarget target = targets[i];
					if (target == event.getSource()) {

						if ( target.getLaunch() == remoteLaunch ) {
							remoteLaunch.removeDebugTarget(target);
							this.setServerState( IServer.STATE_STOPPED);
							if ( this.serverConfig != null ) {
								ApplicationServerManager	sm =  ApplicationServerManager.getInstance();
								sm.deactivate( this.serverConfig);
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
	 * Set through setDebugTarget; disconnetFromServer uses it to leave a remote server.
	 */
	protected IDebugTarget debugTarget = null;
	protected abstract String getWorkshopServerTypeName();
	protected abstract void createWorkshopServerConfig(String serverCfgName, Map serverProperties);
	/**
	 * These four fields are written by setDebuggingConfig and reset to null by
	 * clearDebuggingConfig once startDebugging has run.
	 */
	protected ILaunchConfigurationWorkingCopy wc;
	protected String mode;
	protected ILaunch launch;
	protected IProgressMonitor monitor;
	/**
	 * Built by adaptToWebAppConfiguration and opened by launchBrowser in run mode.
	 */
	protected  String	openURL = null;
	/**
	 * When non-null it is deactivated through ApplicationServerManager by stop, stopImpl and
	 * handleDebugEvents.
	 */
	protected ServerConfiguration serverConfig = null;
	protected String installRoot;
	protected String beaHome;
	protected boolean autoConfig = true;
	protected String port;
	protected String debugPort;
	/**
	 * Set by setDebugConnectMap from the launch mode and attachDebug, or directly through
	 * setRemoteDebug.
	 */
	protected boolean remoteDebug = false;
	protected File jvmPath;
	/**
	 * Relative default, replaced when manual configuration names its own file.
	 */
	protected String configFile = "config/config.xml";
	protected String contextRoot;
	private ILaunch remoteLaunch;


	/**
	 * Return the hostname to use to connect to a remote server; otherwise the server's host.
	 */
	protected String getServerHostname ( ) {
		// When the server's launch configuration has attachDebug true and a connect map, that
		// map's "hostname" entry is returned. Otherwise, or after a CoreException, the server's
		// own host is used.
		try {
			Server server = (Server) getServer();
			ILaunchConfiguration config = server.getLaunchConfiguration( false, new NullProgressMonitor());
			if ( config != null && config.getAttribute("attachDebug", false)) {
				Map attrMap = config.getAttribute( IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null );
				if ( attrMap != null ) {
					String hostName = (String)attrMap.get("hostname");
					return(hostName);
				}
			}
		}
		catch( CoreException e ) {
			e.printStackTrace();
		}
		return( getServer().getHost());
	}

	private Map setDebugConnectMap( ILaunchConfigurationWorkingCopy wc, String mode ) {
		Map connectMap = null;
		try {
			connectMap = wc.getAttribute( IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null );
			// Run mode always clears remoteDebug; any other mode takes it from the attachDebug
			// attribute, defaulting to false.
			if ( "run".equals(mode))
				remoteDebug = false;
			else 
				remoteDebug = wc.getAttribute("attachDebug", false);
			// An existing connect map is kept as is; only a missing one is created, for example
			// {hostname=localhost, port=8453} when debugPort is "8453".
			if (connectMap == null) {
				connectMap = new HashMap();
				connectMap.put("hostname","localhost");
				connectMap.put("port", ""+debugPort);
				wc.setAttribute( IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connectMap);
			}
			if ( remoteDebug ) {
				ServerLaunchUtils.confirmRemoteServerRunning( wc );
			}
		}
		catch( CoreException e ) {
			e.printStackTrace();
		}
		return(connectMap);
	}

	protected void warnWebProjectNotFound(){
		if( !isExplodedDeployment() ){
			return;
		}
		Helper.getDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation(Helper.getShell(), 
			 	   		  	   "Workshop Studio", 
					  	   "There is no web project found in server.\nTo run module directly from workpsace,\nat least one web project must be added to server. ");
			}
		});		
	}

	
	public void warnJspDebuggerForEARProject( final String msg ) {
		
		Helper.getDisplay().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformation( Helper.getShell(), 
			 	   		  	   "Workshop Studio", 
					  	   msg);
			}
		});
	}
	
	
	public boolean resolveClassPathIssue(final String cpOutsideWEBINF) {
		// An empty path string means no issue and returns true without a dialog.
		if (cpOutsideWEBINF.length() > 0) {

			// A one-element array lets the anonymous Runnable pass its answer back; it stays true
			// unless resolve returns false or throws an error-level DeploymentException.
			final boolean[] result = new boolean[1];
			result[0] = true;
			Helper.getDisplay().syncExec(new Runnable() {
				public void run() {
					DeploymentIssue issue = new WarClasspathIssue();
					String message0 = issue.getDisplayMessage();
					// The dialog shows the message formatted with an empty argument, while the log
					// gets the version formatted with the offending path.
					String message = MessageFormat.format(message0, new String[] {""});
					String detailMessage = MessageFormat.format(message0, new String [] {cpOutsideWEBINF});
					int button = -1;
					if (message != null) {
						MessageDialog messageDialog = new MessageDialog(
								Helper.getShell(), JspLaunchingMessages
										.getString("WebAppLaunchConfigurationDelegate.Resolve_Isuue_Title"), null,
								message, MessageDialog.QUESTION,
								issue.getChoices(),
								0);
						button = messageDialog.open();
						com.bea.workshop.wls.core.server.CorePlugin.getLevelLog().logInfo(detailMessage);
						try {
							// The index of the button the user pressed chooses how the issue is
							// resolved.
							result[0] = issue.resolve(button);
						} catch (DeploymentException e) {
							WideDebugger.log(e);
							if (e.isError()) {
								result[0] = false;
								return;
							}
						}
					}
				}
			});
			if (!result[0]) {
				return result[0];
			}
		}
		return true;
	}

	/**
	 * Synchronized with clearDebuggingConfig and setServerStarted so the four launch fields are
	 * set and cleared together.
	 */
	public synchronized void setDebuggingConfig(ILaunchConfigurationWorkingCopy wc, String mode, ILaunch launch, IProgressMonitor monitor ) {
		this.wc = wc;
		this.mode = mode;
		this.launch = launch;
		this.monitor = monitor;
	}

	public void setRemoteDebug( boolean val ) {
		remoteDebug = val;
	}

	public void setProcess(IProcess newProcess) {
		super.setProcess(newProcess);
	}

	protected void setupLaunch(ILaunch launch, String launchMode, IProgressMonitor monitor) throws CoreException
	{
		super.setupLaunch(launch, launchMode, monitor);
	}

	public void setupLaunchConfiguration(ILaunchConfigurationWorkingCopy workingCopy, IProgressMonitor monitor) throws CoreException
	{
		// Exploded deployment only fills default arguments; archive deployment uses the superclass
		// setup.
		if(isExplodedDeployment()){
			setupDefaultArguments(workingCopy);
		} else{		
			super.setupLaunchConfiguration(workingCopy, monitor);
		}
	}
	
	protected void setupDefaultArguments(ILaunchConfigurationWorkingCopy workingCopy){
		String typeName = getWorkshopServerTypeName();
		ApplicationServerType appServerType = (ApplicationServerType) WideDebugger.findServerType(typeName);
		// The type's default configuration is the source for the program and VM arguments.
		ServerConfiguration currentConfiguration = appServerType.getDefaultServerConfiguration();		
		
		ApplicationServer server = currentConfiguration.getServer();
		// A local configuration, separate from the serverConfig field.
		ServerConfiguration serverConfig = server.createServerConfiguration();
		
		// A temporary copy of the default configuration is used to clear
		// the program/vm arguments before initializing serverConfig from it.
		ServerConfiguration tempConfig = server.createServerConfiguration();
		// The temporary copy has its SERVER_PARAMETERS and VM_PARAMETERS set to null before
		// serverConfig is initialized from it, and both are then read back with "" as the default.
		tempConfig.initFrom(currentConfiguration);
		tempConfig.setProperty("SERVER_PARAMETERS", null);
		tempConfig.setProperty("VM_PARAMETERS", null);
		serverConfig.initFrom(tempConfig);
		String programArguments = (String) serverConfig.getProperty("SERVER_PARAMETERS", "");
		String vmArguments = (String) serverConfig.getProperty("VM_PARAMETERS", "");		
		
		if(com.m7.util.DebugUtil.isDebugBuild()){
			System.out.println( programArguments );
			System.out.println( vmArguments );
		}
		
		try{
			boolean bUseDefaultJavaArgument = true;
			// The arguments are written only when USE_DEFAULT_ARGUMENTS is absent or true.
			bUseDefaultJavaArgument = workingCopy.getAttribute("USE_DEFAULT_ARGUMENTS", bUseDefaultJavaArgument);
			if(bUseDefaultJavaArgument){
				workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, programArguments);
				workingCopy.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, vmArguments);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	protected synchronized void clearDebuggingConfig() {
		this.wc = null;
		this.mode = null;
		this.launch = null;
		this.monitor = null;
	}

	/**
	 * Refreshes explodedDeployment from runFromWorkspace; in exploded mode nothing is published
	 * and OK is returned.
	 */
	public IStatus publish(int kind, IProgressMonitor monitor)
	{
		GenericServer gs = (GenericServer)getServer().loadAdapter(ServerDelegate.class, null);
		String runFromWorkspace = (String) gs.getServerInstanceProperties().get("runFromWorkspace");
		if(runFromWorkspace != null && runFromWorkspace.equals("true")){
			explodedDeployment = true;			
		}else{
			explodedDeployment = false;
		}		
		if( explodedDeployment){
			return Status.OK_STATUS;
		}
		IModule[] modules = getServer().getModules();
		if (modules != null && modules.length > 0) {
			// The first module whose web project's first web app has a multi-root folder mapping
			// triggers a warning and cancels the publish before the superclass runs.
			for (int i = 0; i < modules.length; i++) {				
				IProject project = modules[i].getProject();
				if(project != null){
					WebProject wProject = ProjectManager.getProjectManager().getProject(project.getName());
					if( wProject != null && !wProject.getWebApp(0).getFolderMapper().isSingleRootMapping()){
						GenericServerConfig.warnWebFolderMappingWarDeployment();
						return Status.CANCEL_STATUS;
					}
				}				
			}
		}			
		return super.publish(kind,monitor);
	}

	public void publishFinish(IProgressMonitor monitor) throws CoreException
	{
		super.publishFinish(monitor);
	}

	protected synchronized void setServerStarted() {
		// A start report that arrives while the server is stopping is ignored.
		if ( getServer().getServerState() == IServer.STATE_STOPPING)
			return;
		setMode( mode );
		setServerState(IServer.STATE_STARTED);
		// In exploded mode the stored launch state is not cleared here, since clearDebuggingConfig
		// runs only through startDebugging.
		if (isExplodedDeployment()) {
			return;
		}
		startDebugging();
	}

    private void startDebugging(){
        try {
            // Without stored launch state, or when the launch only stops the server, nothing
            // starts. The finally block still clears the state, but the state is not set to
            // started again.
            if (wc == null ||
            		wc.getAttribute("stop-server", "false").equals("true"))
            {
                return;
            }
            
                   
            // Run mode opens the browser; any other mode switches to debug and hands over to the
            // launch delegate.
            if (wc != null && "run".equals(mode)) {
                launchBrowser();
            } else {
                setMode("debug");
                WorkshopExternalLaunchConfigurationDelegate.startDebugging(wc, mode, launch, this,
                        monitor);
            }
        }catch (CoreException ce) {
        	// A failed debug start returns the mode to run and logs the error, and the server
        	// stays marked started.
        	setMode("run");
            IStatus status = new Status(IStatus.ERROR, "org.eclipse.jst.server.generic.core", 1, 
            		GenericServerCoreMessages.errorStartingExternalDebugging, ce);
            CorePlugin.getDefault().getLog().log(status);
            Trace.trace(Trace.SEVERE, GenericServerCoreMessages.errorStartingExternalDebugging, ce);
        } finally{
			// Clearing here means each setDebuggingConfig call serves at most one start.
			clearDebuggingConfig();
    	}
        setServerState(IServer.STATE_STARTED);
    }	

	public void launchBrowser()
	{
		try {
			// Nothing opens when adaptToWebAppConfiguration produced no URL; an IOException is
			// only printed.
			if( openURL != null && openURL.length() > 0)
				BrowserLauncher.displayURL(openURL);
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected String getConfigTypeID() {
		return("org.eclipse.jst.server.generic.core.launchConfigurationType");
	}

	protected String getStopLaunchName() {
		return("WorkshopStopLaunchName");		
	}
		
	public void stop(boolean force) {
		setServerState(IServer.STATE_STOPPING);	
		// The explodedDeployment field is read directly here, so it holds the value from the last
		// refresh by isExplodedDeployment, publish or adaptToWebAppConfiguration.
		if( explodedDeployment ){
			if(remoteDebug){
				// For remote server, we just disconnect from the server.
				disconnetFromServer();
			}else{
				// A local exploded server is stopped by a stop action run on the UI thread for the
				// current process.
				Helper.getDisplay().syncExec(new Runnable() {
					public void run() {
						WebAppStopServerActionDelegate action = 
							new WebAppStopServerActionDelegate(process);
						action.doAction();					
					}
				});
			}
			setServerState(IServer.STATE_STOPPED);
		}else{
			super.stop(force);
		}
		
		// Runs after either stop path, so a recorded configuration is always deactivated.
		if ( this.serverConfig != null ) {
			ApplicationServerManager	sm =  ApplicationServerManager.getInstance();
			sm.deactivate( this.serverConfig);
		}
	}
	/**
	 * Use java debug API to disconnect a deployment
	 */
	private void disconnetFromServer() {
		try {
			// With no debug target recorded this does nothing.
			if (debugTarget != null) {
					debugTarget.disconnect();
			}
		} catch (DebugException e) {
			e.printStackTrace();
		}		
	}
	
	protected void stopImpl() {
		setServerState(IServer.STATE_STOPPING);
		super.stopImpl();
		// Deactivation follows the superclass stop, as in stop and handleDebugEvents.
		if ( this.serverConfig != null ) {
			ApplicationServerManager	sm =  ApplicationServerManager.getInstance();
			sm.deactivate( this.serverConfig);
		}
	}

	protected void startPingThread( ) {
		try {
		  String url = "http://" + getServer().getHost();
		  ServerPort[] ports = getServer().getServerPorts(null);
		  ServerPort sp = null;
		  // When several HTTP ports exist, the last one in the list is used.
		  for (int i = 0; ports != null && i < ports.length; i++) {
			  if (ports[i].getProtocol().equalsIgnoreCase("http")) {
				  sp = ports[i];
			  }
		  }
		  // No http port to ping
		  if (sp == null) {
		    Trace.trace(Trace.SEVERE, "Can't ping for server startup.");
			return;
		  }
		  
		  int port = sp.getPort();
		  if (port != 80)
		    url += ":" + port;
		  url += "/are-you-alive-ping-from-workshop";
		  ping = new PingThread(getServer(), url, this);
		} 
		catch (Exception e) {
		  Trace.trace(Trace.SEVERE, "Can't ping for server startup.");
		}
	}	

	/**
	 * Re-reads runFromWorkspace on each call and stores the result in explodedDeployment before
	 * returning it.
	 */
	public boolean isExplodedDeployment() {
		IServer server = getServer();
		GenericServer gs = (GenericServer)server.loadAdapter(ServerDelegate.class, null);
		String runFromWorkspace = (String) gs.getServerInstanceProperties().get("runFromWorkspace");
		if(runFromWorkspace != null && runFromWorkspace.equals("true")){
			explodedDeployment = true;			
		}else{
			explodedDeployment = false;
		}
		return explodedDeployment;
	}
	
	public void setDebugTarget(IDebugTarget debugTarget) {
		this.debugTarget = debugTarget;
	}

	protected boolean explodedDeployment = false;	
	
	public static void updateClasspathFromLaunchConfiguration( ServerConfiguration config, ILaunchConfiguration wc ) {
		// Delegates to the matching static method of GenericServerBehaviourBase.
		GenericServerBehaviourBase.updateClasspathFromLaunchConfiguration(config, wc);
	}
}
