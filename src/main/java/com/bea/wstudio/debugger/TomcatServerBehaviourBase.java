package com.bea.wstudio.debugger;

import com.bea.workshop.common.util.StringInputStream;
import com.m7.util.BrowserLauncher;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.tomcat.DebugInfoDeploymentIssue;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.project.ProjectManager;
import com.m7.wide.project.WebProject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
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
import org.eclipse.jst.j2ee.internal.project.J2EEProjectUtilities;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.Trace;
import org.eclipse.jst.server.tomcat.core.internal.TomcatConfiguration;
import org.eclipse.jst.server.tomcat.core.internal.TomcatRuntime;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServer;
import org.eclipse.jst.server.tomcat.core.internal.TomcatServerBehaviour;
import org.eclipse.jst.server.tomcat.core.internal.WebModule;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.internal.Messages;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.model.ServerBehaviourDelegate;

/**
 * Tomcat server behaviour that also drives Workshop debug and run launches. While attached to a
 * remote server it listens for debug events, so that a terminated debug target marks the server
 * stopped.
 */
public abstract class TomcatServerBehaviourBase extends TomcatServerBehaviour
		implements IDebugEventSetListener {
	protected ILaunchConfigurationWorkingCopy wc;
	protected ServerConfiguration serverConfig = null;
	protected String mode;
	protected ILaunch launch;
	private ILaunch remoteLaunch;
	protected IProgressMonitor monitor;
	protected String sourcePath = "";
	protected File jvmPath = null;
	protected boolean remoteDebug = false;
	protected IDebugTarget debugTarget = null;

	private String openURL = "";

	private IModule[] modules = null;

	private static final String ATTR_STOP = "stop-server";

	public TomcatServerBehaviourBase() {
	}

	protected abstract String getWorkshopServerTypeName();

	protected abstract boolean createWorkshopServerConfig(String serverName);

	/*
	 * Adapts the Tomcat server as a Workshop server for debugging purpose.
	 * Two ways of debugging are handled here, i.e. relaunching the server in
	 * debugging mode and attaching to the running server.
	 */
	public boolean adaptToWebAppConfiguration(ILaunchConfigurationWorkingCopy wc,
			String mode, ILaunch launch, IProgressMonitor monitor) {
		try {
			/*
			 * If the deployment failed, we don't need to debug.
			 */
			if ("true".equals(wc.getAttribute(ATTR_STOP, "false"))) {
				return true;
			}
			
			// Stored before any check below so that setServerStarted can use them later;
			// setServerStarted clears them once used.
			setDebuggingConfig(wc, mode, launch, monitor);
			
			IServer server = getServer();
			TomcatServer tomcat = getTomcatServer();
			TomcatRuntime runtime = getTomcatRuntime();
			String serverName = server.getName();
			wc
					.setAttribute("ATTR_SERVER_CONFIGURATION_NAME",
							serverName);

			// locate the project in the server.
			modules = server.getModules();
			if (modules.length == 0) {
				// need to set to empty string if no module.
				this.openURL = "";
				return true; // defer it to time to deploy.
			}

			// first check if this is an attach debugging case
			String projectName = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
			IProject project = GenericServerBehaviourBase.findProjectInServer(
					projectName, server);
			// The project named in the launch configuration is not among the server's modules, so
			// the first module's project is used. Its name is written back so later steps see the
			// same project.
			if (project == null) {
				// see if this running application is in the list of modules.
				// this is considered a restart of the application.
				project = modules[0].getProject();
				wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getName());
			}

			// Coomon logic to both attach debugging and new debugging session.
			// For proxy deployment, if module directory is not under the same root, we cannot pickup changes
			WebProject webProject = ProjectManager.getProjectManager().getProject(project.getName());
			// Run mode always clears remoteDebug. Other modes take the launch's "attachDebug"
			// flag, which defaults to false.
			if ("run".equals(mode))
				remoteDebug = false;
			else {
				remoteDebug = wc.getAttribute("attachDebug", false); 
			}
			// Only the first web app's folder mapping is checked. The mapping rule is waived when
			// attaching to a remote server.
			if (!webProject.getWebApp(0).getFolderMapper().isSingleRootMapping() && !remoteDebug) {
				GenericServerConfig.warnWebFolderMapping();
				return false;    // NOTE: User have to manually fix this problem
			}

			String hostname = getServerHostname();
			String port = getServerPort();
			String contextRoot = J2EEProjectUtilities.getServerContextRoot(project);
			// The root context maps to the "_" work folder, as in publishModule. For example,
			// "shop" gives "<base>/work/Catalina/localhost/shop" and "/" gives
			// "<base>/work/Catalina/localhost/_".
			sourcePath = getRuntimeBaseDirectory().toPortableString()
					+ "/work/Catalina/localhost/"
					+ ((contextRoot.equals("/"))?"_":contextRoot);
			
			if (tomcat.isSecure())
				openURL = "https://" + hostname + ":" + port + (contextRoot.startsWith("/")?"":"/")
					+ (contextRoot.equals("/")?"":contextRoot);
			else
				openURL = "http://" + hostname + ":" + port + (contextRoot.startsWith("/")?"":"/")
					+ (contextRoot.equals("/")?"":contextRoot);
			
			wc.setAttribute("ATTR_URL", openURL);

			IVMInstall jrt = runtime.getVMInstall();
			this.jvmPath = jrt.getInstallLocation();
			if (remoteDebug) {
				// listen for the debug target terminating so the server
				// state can be updated.
				remoteLaunch = launch;
				DebugPlugin.getDefault().addDebugEventListener(this);
			}
			// True lets the launch go on. False first marks the server stopped, as below.
			if (createWorkshopServerConfig(serverName)) {

				return true;
			}

			// we should here set the server instance to inactive right here.
			// somehow, the default is already in "started" state
			((Server) server)
					.setServerState(IServer.STATE_STOPPED);

			return false;

		} catch (Exception e) {
			e.printStackTrace();
			// since exception occurs, the server won't continue to run.
			// so returning true will automatically stop the server.
			return true;
		}
	}

	/**
	 * We need to clean the dev loader file since they lead into problem in
	 * debugger to deploy with .#webclasspath file.
	 */
	private void cleanupDevLoaderFile(IProject project) {
		// just do this if this project is open.
		if (project.isOpen()) {
			// now, we first just clean up the .#classpath file.
			IVirtualComponent c = ComponentCore.createComponent(project);
			IPath webRoot = c.getRootFolder().getUnderlyingResource()
					.getFullPath();

			IWorkspace workspace = ResourcesPlugin.getWorkspace();
			IWorkspaceRoot root = workspace.getRoot();
			try {
				IPath path = webRoot.append(".#webclasspath");

				IFile classpathFile = root.getFile(path);
				// Files are only rewritten while the server is not started. They are overwritten
				// rather than deleted: force=true writes even if the resource is out of sync with
				// the disk, and keepHistory=false skips local history. Any failure is ignored.
				if (classpathFile.exists()
						&& getServer().getServerState() != IServer.STATE_STARTED) {
					InputStream source = new StringInputStream("");
					classpathFile.setContents(source, true, false,
							new NullProgressMonitor());
				}

				path = webRoot.append("META-INF").append(
						"devloader_context.xml");
				IFile devLoaderContextXml = root.getFile(path);
				if (devLoaderContextXml.exists()
						&& getServer().getServerState() != IServer.STATE_STARTED) {
					InputStream source = new StringInputStream(
							"<Context></Context>");
					devLoaderContextXml.setContents(source, true, false,
							new NullProgressMonitor());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * In case, we need to toggler the remote debug flag at run time.
	 * @param val
	 */
	public void setRemoteDebug(boolean val) {
		remoteDebug = val;
	}
	
	/**
	 * We need this to hook up the event when the debugger stopped. We need to
	 * stop the server at that point.
	 */
	public void handleDebugEvents(DebugEvent[] events) {
		// Only TERMINATE events from debug targets count. The first target of this launch that
		// matches the event source ends the scan, whether or not it reports this launch as its
		// own.
		for (int n = 0; n < events.length; n++) {
			DebugEvent event = events[n];
			if (event.getKind() == DebugEvent.TERMINATE
					&& event.getSource() instanceof IDebugTarget) {
				IDebugTarget[] targets = remoteLaunch.getDebugTargets();
				for (int i = 0; i < targets.length; i++) {
					IDebugTarget target = targets[i];
					if (target == event.getSource()) {
						// the terminated target belongs to our launch, so the
						// server is marked as stopped.
						if (target.getLaunch() == remoteLaunch) {
							// The target's own launch must be this launch. The server is then
							// stopped, its Workshop configuration deactivated, and the listener
							// removed, so later terminations are ignored.
							remoteLaunch.removeDebugTarget(target);
							// need to set the server state to be inactive
							setServerState(IServer.STATE_STOPPED);
							if (serverConfig != null)
								ApplicationServerManager.getInstance().
									deactivate(serverConfig);
							DebugPlugin.getDefault().removeDebugEventListener(
									this);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Returns the main port, or for secure servers the first port whose protocol is "SSL". Falls
	 * back to "8080" only when no port was read at all. For example, an SSL port of 8443 gives
	 * "8443".
	 */
	protected String getServerPort() {
		TomcatServer tomcat = getTomcatServer();
        ServerPort serverPort = null;
        
		try {
			serverPort = tomcat.getTomcatConfiguration().getMainPort();
			if (tomcat.isSecure()) {
				List ports = tomcat.getTomcatConfiguration().getServerPorts();
                Iterator iter = ports.iterator();
                while (iter.hasNext()) {
                    ServerPort port = (ServerPort) iter.next();
                    if (port.getProtocol().equals("SSL")) {
                    	serverPort = port;
                    	break;
                    }
                }				
			}
			assert serverPort != null;
		}
		catch (CoreException e) {
			e.printStackTrace();
		}
 
		return serverPort == null ? "8080" : "" + serverPort.getPort();
	}

    /**
     * Throws a core exception with an error status object built from
     * the given message, lower level exception, and error code.
     * 
     * @param message the status message
     * @param exception lower level exception associated with the
     *  error, or <code>null</code> if none
     * @param code error code
     */
    protected void abort(String message, Throwable exception, int code) throws CoreException {
        throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getDefault().getBundle().getSymbolicName(), code, message, exception));
    }	

	/**
	 * When attaching, the "hostname" entry of the launch's connect map wins; a map without it
	 * yields null. Otherwise the server's own host is used, also after a read failure.
	 */
	protected String getServerHostname() {
		try {
			ILaunchConfiguration config = ((Server) getServer())
					.getLaunchConfiguration(false, new NullProgressMonitor());
			if (config != null && config.getAttribute("attachDebug", false)) {
				// see if attaching to a remote server.
				Map attrMap = config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, (Map)null);
				if (attrMap != null) {
					return (String) attrMap.get("hostname");
				}			
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
		
		return getServer().getHost();
	}
	
	/**
	 * Synchronized with clearDebuggingConfig so the four launch fields are set or cleared
	 * together.
	 */
	public synchronized void setDebuggingConfig(
			ILaunchConfigurationWorkingCopy wc, String mode,
			ILaunch launch, IProgressMonitor monitor) {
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
	 * Deletes "<temp dir>/webapps/ROOT" when a module is deployed at "" or "/". Stops at the first
	 * project with no context root or a root context, so at most one delete happens. Delete
	 * failures are ignored.
	 */
	protected void fixROOTContextInTomcat() {
		modules = getServer().getModules();
		IPath baseDir = this.getTempDirectory();
		for (int i = 0; i < modules.length; i++) {
			IModule m = modules[i];
			IProject project = m.getProject();
			if (project != null) {

				String contextRoot = J2EEProjectUtilities
						.getServerContextRoot(project);
				if (contextRoot == null) {
					return; // non web app project
				}
				if (contextRoot.equals("") || contextRoot.equals("/")) {
					String ROOTDir = baseDir.toFile().getAbsoluteFile()
							+ "/webapps/ROOT";
					try {
						FileUtil.deleteFolder(new File(ROOTDir));
						return;
					} catch (IOException e) {
						return;
					}

				}
			}
		}
	}

    @Override
    public IStatus publish(int kind, IProgressMonitor monitor) {
        // Nothing is published while attached to a remote server.
        if (remoteDebug) {
            return Status.OK_STATUS;
        }

        IModule[] modules = getServer().getModules();
        String msg = "";
        // Names of closed projects are collected only for the error status returned if the
        // delegate publish throws. A project whose web folders are not under one root cancels the
        // whole publish before anything is published.
        if (modules != null && modules.length > 0) {
            for (int i = 0; i < modules.length; i++) {
                IProject project = modules[i].getProject();
                if (project != null && project.getName() != null) {
                    if (!project.isOpen()) {
                        msg += project.getName() + " has been closed or removed from workspace.\n";
                    }
                    else {
                        WebProject wProject = ProjectManager.getProjectManager().getProject(project.getName());
                        if (wProject != null && !wProject.getWebApp(0).getFolderMapper().isSingleRootMapping()) {
                            GenericServerConfig.warnWebFolderMapping();
                            return Status.CANCEL_STATUS;
                        }

                        cleanupDevLoaderFile(project);
                    }
                }
            }
        }
       
        try {
            return super.publish( kind, monitor );
        } catch(Exception e) {
            Trace.trace(Trace.SEVERE, "Error calling delegate publish() " + this.toString(), e);
            // Enable user to delete the project manually
            return new Status(IStatus.ERROR, "org.eclipse.wst.server.core", 0, Messages.errorPublishing + msg, null);
        }
    }   

    /*
    * If a web module in the Tomcat configuration has the context root "/",
    * change it to "" and save the server working copy.
    */
	@Override
	protected void publishStart(IProgressMonitor monitor) throws CoreException {
		
		// Changes only the first web module with context root "/" to "", then saves. Uses the
		// server itself when it is already a working copy; otherwise a new working copy is saved.
		super.publishStart(monitor);
		
		IServerWorkingCopy wc = null;
		IServer currentServer = getServer();
		if(currentServer instanceof IServerWorkingCopy)
			wc = (IServerWorkingCopy) currentServer;
		else
			wc = currentServer.createWorkingCopy();
		
		TomcatServer server = (TomcatServer)wc.loadAdapter(TomcatServer.class, monitor);
		TomcatConfiguration configuration = server.getTomcatConfiguration();
		
		if(configuration.getWebModules().size()<=0)
			return;		
		
		List webModules = configuration.getWebModules();
        
        for (int i = 0; i < webModules.size(); i++) {
        	WebModule module = (WebModule) webModules.get(i);
        	String contextRoot = module.getPath();
        
        	if((contextRoot!=null) && (contextRoot.equals("/"))) {
        		contextRoot = "";
        		configuration.modifyWebModule(i, module.getDocumentBase(), 
        				contextRoot, module.isReloadable());
				wc.save(true, monitor);
				break;			
            }
        }        
	}
	

    /*
     * After publishing, remove the "webapps/ROOT" directory when a module is
     * deployed at the root context.
     */
	@Override
	protected void publishFinish(IProgressMonitor monitor) throws CoreException{
		super.publishFinish(monitor);
		fixROOTContextInTomcat();
	}
		
	/*
	 * We override this method so that we can delete the work directory when
	 * a module is removed.
	 */
	@Override
	protected void publishModule(int kind, int deltaKind, IModule[] moduleTree,
			IProgressMonitor monitor) throws CoreException {
		// The project comes from the first element of the module tree. For a removed module its
		// work folder, "_" for the root context, is deleted after the delegate call. Errors are
		// traced, not thrown.
		IProject project = moduleTree[0].getProject();
		super.publishModule(kind, deltaKind, moduleTree, monitor);
		if (deltaKind == ServerBehaviourDelegate.REMOVED) {
			try {
				String contextRoot = J2EEProjectUtilities.getServerContextRoot(project);
				if (contextRoot.equals("/"))
					contextRoot = "_";
				IPath path = getRuntimeBaseDirectory().append("work/Catalina/localhost");
				String workFolder = path.toOSString() + "/" + contextRoot;
				File fileWorkFolder = new File(workFolder);
				if (fileWorkFolder.exists()) {
					FileUtil.deleteFolder(new File(workFolder));
				}
			} catch (Exception e) {
				Trace.trace(Trace.SEVERE, "Error deleting Tomcat Working folder", e);
			}
		}
	}

	/**
	 * Remote debugging only restores the mode and marks the server started. Otherwise, if launch
	 * details are stored, debug mode starts the debugger and any other mode opens the browser. Any
	 * failure falls back to "run" mode and is logged. The stored details are always cleared, and
	 * the server is marked started either way.
	 */
	protected void setServerStarted() {
		if (remoteDebug) {
			setMode( mode );
			setServerState( IServer.STATE_STARTED );
			return;
		}
		if (wc != null) {
			try {
				if ("debug".equals(this.mode)) {
					// The flag is static and shared. Resetting it after cleaning removes the
					// generated JSP sources once per web.xml update.
					if (DebugInfoDeploymentIssue.webxmlUpdate) {
						this.cleanUpJSPServletSource(sourcePath);
						DebugInfoDeploymentIssue.webxmlUpdate = false;
					}
					WorkshopTomcatLaunchConfigurationDelegate.startDebugging(wc, mode, launch,
							monitor);
				} else {
					this.launchBrowser();
				}

			} catch (CoreException ce) {
				setMode( "run" );
				Status status = new Status(IStatus.ERROR,
						"org.eclipse.jst.server.generic.core",
						1,
						GenericServerCoreMessages.errorStartingExternalDebugging,
						ce);
				CorePlugin.getDefault().getLog().log(status);
				Trace.trace(Trace.SEVERE,
						GenericServerCoreMessages.errorStartingExternalDebugging,
						ce);
			} catch (Exception e) {
				setMode( "run" );
				Status status = new Status(IStatus.ERROR,
						"org.eclipse.jst.server.generic.core",
						1,
						GenericServerCoreMessages.errorStartingExternalDebugging,
						e);
				CorePlugin.getDefault().getLog().log(status);
				Trace.trace(Trace.SEVERE,
						GenericServerCoreMessages.errorStartingExternalDebugging,
						e);
				Helper.notifyUser("Exception starting the debugger:\n" + e.toString(),
						"BEA Workshop Studio");
			} finally {
				this.clearDebuggingConfig();
			}
		}
		
		setServerState( IServer.STATE_STARTED );
	}
	
	private void launchBrowser() {
		try {
			if (openURL != null && openURL.length() > 0) {
				BrowserLauncher.displayURL(openURL);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void disconnetFromServer() {
		try {
			debugTarget.disconnect();
		} catch (DebugException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stop(boolean force) {
		// When attached remotely, the debugger is disconnected instead of stopping the server.
		// debugTarget must have been set through setDebugTarget.
		if (remoteDebug) {
			disconnetFromServer();
			setServerState( IServer.STATE_STOPPED );
			if (serverConfig != null)
				ApplicationServerManager.getInstance().deactivate(serverConfig);
			return;
		}

		super.stop( force );
	}

	@Override
	protected void stopImpl() {
		super.stopImpl();
		if (serverConfig != null)
			ApplicationServerManager.getInstance().deactivate(serverConfig);

	}

    @Override
    public void setProcess(IProcess newProcess) {
        super.setProcess(newProcess);
    }

	/**
	 * Only this module's work folder, given by sourcePath, is cleared. Delete failures are
	 * ignored.
	 */
	private void cleanUpJSPServletSource(String sourcePath) {
		try {
			// NOTE: Only clean up JSP generated source code for the individual web app module, otherwise
			// continuous RELOADING web app project fails
			FileUtil.deleteFiles( new File( sourcePath ) );
		} catch (IOException ioe) {
		}
	}
	
	public ServerConfiguration getServerConfig( ) {
		return serverConfig;
	}
	
	public void setDebugTarget(IDebugTarget debugTarget) {
		this.debugTarget = debugTarget;
	}
}
