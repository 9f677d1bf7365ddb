/*
 * Prepares and runs a debug session against the version-6 server. createWorkshopServerConfig turns
 * the user's server properties into a server configuration and clears stale deployed application
 * folders. For packed deployments it also starts a LogReaderThread that copies new SystemOut.log
 * output to a trace console. Once the server reports started, debugging or a browser launch begins
 * either at once or, when a publish is pending, in publishFinish; the justAfterServerStart flag
 * links these two steps. stop interrupts the log reader.
 */
package com.bea.wstudio.debugger.websphere;

import com.bea.wstudio.debugger.GenericServerBehaviourBase;
import com.bea.wstudio.debugger.WorkshopGenericServerLaunchConfigurationDelegate;
import com.m7.util.DebugUtil;
import com.m7.util.FileUtil;
import com.m7.wide.appserver.websphere.WebSphere6ApplicationServer;
import com.m7.wide.appserver.websphere.WebSphere6ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.launch.LaunchUtils;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages;
import org.eclipse.jst.server.generic.core.internal.Trace;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;

public class Websphere6ServerBehavior extends GenericServerBehaviourBase {

	/**
	 * Name used to find the shared trace console, both when starting the log reader and when
	 * revealing it.
	 */
	public static final String ID_WORKSHOP_WAS_CONSOLE = "BEA Workshop Websphere Trace Console";
	protected String logFile = "";
	protected LogReaderThread logReader = null;
	/**
	 * Set when the server starts with a publish still pending, so that publishFinish starts
	 * debugging once afterwards.
	 */
	private boolean justAfterServerStart = false;

	protected String getWorkshopServerTypeName() {
		return WebSphere6ApplicationServer.name();
	}

	/**
	 * Same flow as the version-5 method, but paths are rooted at wasProfile, which defaults to
	 * wasHome + "/profiles/default". With wasHome "/opt/was" the log file becomes
	 * "/opt/was/profiles/default/logs/server1/SystemOut.log" and CONFIG_ROOT becomes
	 * "/opt/was/profiles/default/config".
	 */
	protected void createWorkshopServerConfig(String serverCfgName, Map map) {
		String typeName = getWorkshopServerTypeName();
		ApplicationServerType appServerType = WideDebugger.findServerType(typeName);
		ApplicationServerInstall serverInstall = WideDebugger.findServerByName(serverCfgName);
		if (serverInstall == null) {
			serverInstall = appServerType.createApplicationServerInstall(serverCfgName);
			serverInstall.setName(serverCfgName);
		}
		serverConfig = (WebSphere6ServerConfiguration) appServerType.getDefaultServerConfiguration();
		String key = "";
		// User may or may not specify these attributes, if no values specified by user,
		// Workshop will use appropriate default values instead.
		key = "wasHome";
		String wasHome = (String) map.get(key) == null ? "" : (String) map.get(key);
		key = "wasProfile";
		String wasProfile = (String) map.get(key) == null ? wasHome + "/profiles/default" : (String) map.get(key);
		key = "wasCell";
		String wasCell = (String) map.get(key) == null ? "Cell" : (String) map.get(key);
		key = "wasNode";
		String wasNode = (String) map.get(key) == null ? "Node" : (String) map.get(key);
		key = "wasServer";
		String wasServer = (String) map.get(key) == null ? "server1" : (String) map.get(key);

		logFile = wasProfile + "/logs/" + wasServer + "/SystemOut.log";
		String projectName = "";
		try {
			projectName = wc.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
		} catch (CoreException e) {
		}
		IProject project = GenericServerBehaviourBase.findProjectInServer(projectName, this.getServer());

		String sourcePath = "";
		// compute application path in WebSphere work area
		if (explodedDeployment) {
			IVirtualComponent c = ComponentCore.createComponent(project);
			IPath root = c.getRootFolder().getUnderlyingResource().getProjectRelativePath();
			String webRoot = root.toString();
			// With project shop and web root WebContent this gives wasProfile +
			// "/temp/Node/server1/shop_exploded/WebContent"; the packed path ends in
			// "shop/shop.war/".
			sourcePath = wasProfile + "/temp/" + wasNode + "/" + wasServer + "/" + projectName + "_exploded/" + webRoot;
		} else {
			sourcePath = wasProfile + "/temp/" + wasNode + "/" + wasServer + "/" + projectName + "/" + projectName
					+ ".war/";
		}
		HashMap newMap = new HashMap();
		newMap.put("WAS_HOME", wasHome);
		newMap.put("CONFIG_ROOT", wasProfile + "/config");
		newMap.put("WAS_CELL", wasCell);
		newMap.put("WAS_NODE", wasNode);
		newMap.put("SERVER_NAME", wasServer);
		// pass the source path to server config in order to generate
		// mappings in deployment descriptor
		newMap.put("DEFAULT_SOURCE_PATH", sourcePath);
		newMap.put("CONFIG_NAME", serverCfgName);
		// With automatic configuration off, CONFIG_ROOT is replaced by configName.
		if (!this.autoConfig) {
			newMap.put("AUTO_CONFIG", Boolean.FALSE);
			newMap.put("CONFIG_ROOT", configName);
		}
		try {
			boolean bUseDefaultJavaArgument = wc.getAttribute("USE_DEFAULT_ARGUMENTS", true);
			if (!bUseDefaultJavaArgument && this.isExplodedDeployment()) {
				newMap.put("USE_DEFAULT_ARGUMENTS", new Boolean(false));
				newMap.put("SERVER_PARAMETERS", wc.getAttribute(
						IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, ""));
				newMap.put("VM_PARAMETERS", wc.getAttribute(
						IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, ""));
			} else {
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
			for (int i = 0; i < modules.length; i++) {
				IModule m = modules[i];
				IProject p = (IProject) m.getProject();
				String projName = p.getName();
				String appEarPath = wasProfile + "/config/cells/" + wasCell + "/applications/" + projName + ".ear";
				File fWebAppDeploy = new File(appEarPath);
				// Existing application folders without an inner project.ear are deleted unless
				// debugging remotely; any IOException stops the cleanup without a report.
				if (fWebAppDeploy.exists() && !this.remoteDebug) {
					File fEarFile = new File(fWebAppDeploy, projName + ".ear");
					if (!fEarFile.exists())
						FileUtil.deleteFolder(fWebAppDeploy);
				}
			}
		} catch (IOException e) {
		}
		MessageConsole wasTrace = LaunchUtils.findConsole(ID_WORKSHOP_WAS_CONSOLE);
		MessageConsoleStream out = wasTrace.newMessageStream();

		// Exploded deployments get no log reader, and stop skips interrupting one in that mode.
		if (!this.explodedDeployment) {
			logReader = new LogReaderThread(out, new File(logFile));
			logReader.start();
		}
	}

	/**
	 * For packed deployment, debugging starts now if nothing awaits publishing. Otherwise
	 * justAfterServerStart is left set for publishFinish. Exploded deployments return before
	 * either step.
	 */
	protected void setServerStarted() {
		setServerState(IServer.STATE_STARTED);
		if (this.isExplodedDeployment())
			return;
		justAfterServerStart = true;
		int publishState = getServer().getServerPublishState();
		if (publishState == IServer.PUBLISH_STATE_NONE) {
			startDebugging();
		}
	}

	/**
	 * After the base stop, the log reader is interrupted, which ends its polling loop; exceptions
	 * are printed, not rethrown.
	 */
	public void stop(boolean force) {
		super.stop(force);
		try {
			if (!explodedDeployment) {
				if (logReader != null && logReader.isAlive()) {
					logReader.interrupt();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void publishFinish(IProgressMonitor monitor) throws CoreException {
		super.publishFinish(monitor);
		if (justAfterServerStart) {
			// Clearing the flag first keeps later publishes from starting debugging again.
			justAfterServerStart = false;
			startDebugging();
		}
	}

	/**
	 * Debug mode hands off to the launch delegate, and run mode opens ATTR_URL in a browser.
	 * Another mode or a null wc does nothing but still clears the debugging config.
	 */
	private void startDebugging() {
		try {
			if (wc != null && "debug".equals(mode)) {
				WorkshopGenericServerLaunchConfigurationDelegate.startDebugging(wc,mode,this.launch,this,this.monitor);
			} else if (wc != null && "run".equals(mode)) {
				String openURL = wc.getAttribute("ATTR_URL", "");
				launchBrowser(openURL);
				setMode("run");
			}
		} catch (CoreException ce) {
			// fall back to run mode if external debugging fails
			setMode("run");
			// A CoreException switches to run mode and is written to the plug-in log and the trace
			// instead of being thrown.
			Status status = new Status(IStatus.ERROR, "org.eclipse.jst.server.generic.core", 1,
					GenericServerCoreMessages.errorStartingExternalDebugging, ce);
			CorePlugin.getDefault().getLog().log(status);
			Trace.trace(Trace.SEVERE, GenericServerCoreMessages.errorStartingExternalDebugging, ce);
		} finally {
			// Runs on success, failure and the no-op case alike.
			clearDebuggingConfig();
		}
	}

	/**
	 * Shows the trace console in the console view. Workbench calls must run on the display thread,
	 * so the work is queued with asyncExec and callers, including the reader thread, do not wait.
	 */
	public static void revealTraceConsole() {
		Helper.getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageConsole wasTrace = LaunchUtils.findConsole(ID_WORKSHOP_WAS_CONSOLE);
				IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
				String id = IConsoleConstants.ID_CONSOLE_VIEW;
				try {
					IConsoleView view = (IConsoleView) page.showView(id);
					view.display(wasTrace);
				} catch (PartInitException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Polls the log file about once a second and writes the bytes appended since the last poll to
	 * the console stream, until it is interrupted or hits an IOException.
	 */
	class LogReaderThread extends Thread {
		private MessageConsoleStream mOutput;
		private final File mLogFile;
		private long mPosition = 0;

		LogReaderThread(MessageConsoleStream output, File logFile) {
			mOutput = output;
			mLogFile = logFile;
			// Starting at the current length skips output from earlier runs, so only new lines
			// appear.
			mPosition = logFile.length();
		}

		public void run() {
			try {
				boolean alive = true;
				// Only an interrupt or an exception ends this loop. An interrupt during the sleep
				// arrives as InterruptedException and ends the thread quietly.
				while (alive && !interrupted()) {
					readLog();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {

			}
		}

		private void readLog() throws IOException, InterruptedException {
			RandomAccessFile file = null;
			// current starts at mPosition, so a missing file leaves the position unchanged when it
			// is stored at the end.
			long current = mPosition;
			try {
				// wait before polling the log file again
				Thread.sleep(1000);

				file = new RandomAccessFile(mLogFile, "r");
				current = file.length();
				file.seek(mPosition);

				// If the file shrank, delta is negative, nothing is copied and mPosition drops to
				// the new length. For example, position 5000 with a new length of 1200 resumes at
				// 1200.
				long delta = (long) (current - mPosition);
				byte buffer[] = new byte[256];
				while (delta > 0) {
					// Reads at most 256 bytes per pass, capped by delta, so copying stops at the
					// length measured above even if the file keeps growing.
					int count = file.read(buffer, 0, (int) Math.min(buffer.length, delta));
					mOutput.write(buffer, 0, count);
					delta -= count;

					// Make sure that the trace console is always visible
					revealTraceConsole();
				}
				file.close();
			} catch (FileNotFoundException fnfe) {
				// A missing log is reported only in debug builds and is tried again on the next
				// poll.
				if (DebugUtil.isDebugBuild()) {
					System.out.println(mLogFile + " is not available. ");
				}
			}
			mPosition = current;
		}
	}
}
