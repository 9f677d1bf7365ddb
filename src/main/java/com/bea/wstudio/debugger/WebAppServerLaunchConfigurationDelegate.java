/*
 * Launches a server from a launch configuration by picking a concrete launch delegate from the
 * server's runtime type id and handing the launch to it. Before the hand-off it sets the server
 * state to stopping or starting, depending on the "stop-server" attribute. If the launch throws,
 * it sets the state to stopped. Only the branch whose runtime id starts with the tested prefix
 * applies launch defaults and schedules an automatic publish once the server reports started.
 * preLaunchCheck removes the project name from configurations that point at an existing but closed
 * project before running the inherited check.
 */
package com.bea.wstudio.debugger;

import com.bea.workshop.wls.core.server.internal.WeblogicServerLaunchConfigurationDelegate;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.LaunchConfigurationDelegate;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.GenericServerLaunchConfigurationDelegate;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IRuntimeType;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.internal.PublishServerJob;
import org.eclipse.wst.server.core.internal.Server;

public class WebAppServerLaunchConfigurationDelegate extends
											AbstractJavaLaunchConfigurationDelegate {

	/**
	 * Holds the delegate chosen by the most recent launch call and is overwritten on every launch.
	 */
	LaunchConfigurationDelegate launchConfigurationDelegate = null;
	public static final String ID_WORKSHOP_WEBAPP_LAUNCH_CONFIG_TYPE = "org.eclipse.jst.server.generic.core.launchConfigurationType";
	
	/**
	 * Semicolon-joined runtime type ids that go to the Workshop generic delegate; matching is a
	 * substring search on this string.
	 */
	public static final String STR_WORKSHOP_STUDIO_GENERIC_SERVER_TYPES = "com.bea.wstudio.runtime.jboss323;"
		+ "com.bea.wstudio.runtime.jboss4;"
		+ "com.bea.wstudio.runtime.resin.3;"
		+ "com.bea.wstudio.runtime.jetty.5;"
		+ "com.bea.wstudio.runtime.jetty.6;"
		+ "com.bea.wstudio.runtime.websphere.6;"
		+ "com.bea.wstudio.runtime.websphere.5;";

	@Override
	public void launch(ILaunchConfiguration configuration, String mode,
			ILaunch launch, IProgressMonitor monitor) throws CoreException {
		IServer server = ServerUtil.getServer(configuration);

		// abort throws a CoreException, so server and runtime are known to be non-null past these
		// checks.
		if (server == null) {
			abort(GenericServerCoreMessages.missingServer, null,
					150);
		}
		IRuntime runtime = server.getRuntime();
		if (runtime == null) {
			String message = "Server is invalid. Server is not associated with a Runtime.";
			abort(message, null, 150);
		}
		IRuntimeType runtimeType = runtime.getRuntimeType();
		String runtimeTypeId = runtimeType.getId();
		boolean doPublsih = false;
		// Checked first because any id starting with this prefix also contains "weblogic" past
		// index 0; swapping the branches would send it to the external delegate.
		if (runtimeTypeId.indexOf("com.bea.weblogic")==0) {
			WeblogicServerLaunchConfigurationDelegate delegate = new WeblogicServerLaunchConfigurationDelegate();
			launchConfigurationDelegate= delegate;
			
			// Defaults are applied to a working copy, and the launch uses that copy, so nothing is
			// saved back; defaults are skipped when "attachDebug" is true.
			ILaunchConfigurationWorkingCopy wc= configuration.getWorkingCopy();
			if (configuration.getAttribute("attachDebug", false)==false)
				delegate.setDefaults(wc);
			configuration = wc;
			doPublsih=true;
		} else if (runtimeTypeId.indexOf("weblogic")>0) {
			launchConfigurationDelegate= new WorkshopExternalLaunchConfigurationDelegate();
		}else if (runtimeTypeId.indexOf("tomcat")>0) {
			launchConfigurationDelegate= new WorkshopTomcatLaunchConfigurationDelegate();
		}else if (STR_WORKSHOP_STUDIO_GENERIC_SERVER_TYPES.indexOf(runtimeTypeId) >= 0  ) {
			launchConfigurationDelegate= new WorkshopGenericServerLaunchConfigurationDelegate();
		}else {
			launchConfigurationDelegate= new GenericServerLaunchConfigurationDelegate();
		}

		// set Server Startup State
		if ("true".equals(configuration.getAttribute("stop-server", "false")))
			((Server)server).setServerState(IServer.STATE_STOPPING);
		else
			((Server)server).setServerState(IServer.STATE_STARTING);

		try {
			
			launchConfigurationDelegate.launch(configuration, mode, launch, monitor);
			// A publish is scheduled only if the delegate returned and the server already reports
			// started.
			if (doPublsih && server.getServerState()==IServer.STATE_STARTED) {
				PublishServerJob job = new PublishServerJob(server, IServer.PUBLISH_AUTO, false);
				job.schedule();
			}
		} catch (CoreException ce) {
			((Server)server).setServerState(IServer.STATE_STOPPED);
			// The state is reset to stopped before rethrowing, so a failed launch does not leave
			// the server marked as starting or stopping.
			throw ce;
		}
	}
	
	public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
		throws CoreException {
		String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
		// A missing or blank project name returns true at once, without running the superclass
		// check.
		if (projectName==null || projectName.trim().length()<1)
			return true;
		
		IProject project= ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
		// When the project exists but is closed, the project name is removed and the configuration
		// is saved, and the superclass check then runs on the saved copy.
		if (project==null || (project!=null && project.exists() && !project.isOpen())) {
			ILaunchConfigurationWorkingCopy wc = configuration.getWorkingCopy();
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String)null);
			configuration= wc.doSave();
		}
		return super.preLaunchCheck(configuration, mode, monitor);
	}
}
