package com.m7.wide.appserver.weblogic;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.util.FileUtil;
import com.m7.util.UrlUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.DeploymentIssue;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.appserver.weblogic.resources.ResourceKeys;
import com.m7.wide.eclipse.Util;
import com.m7.wide.webapp.WebApp;
import com.m7.wide.webapp.WebAppFolderMapper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Display;

/**
 * Issue to handle a missing weblogic.xml deployment descriptor.
 */
public final class MissingConfigDeploymentIssue implements DeploymentIssue {
	private static Log mLog = LogMgr.getLog("debugger.core");

	private ServerConfiguration mServerConfig;

	private DebugConfiguration mDebugConfig;

	/**
	 * Both configurations are kept as given and read again on every resolve call.
	 */
	public MissingConfigDeploymentIssue(DebugConfiguration debugConfig,
			ServerConfiguration serverConfig) {
		mDebugConfig = debugConfig;
		mServerConfig = serverConfig;
	}

	/**
	 * Method getDisplayMessage
	 * 
	 * @return - display message for deployment issue
	 * 
	 */
	public String getDisplayMessage() {
		return DebuggerResourceUtil.getInstance().getMessage(
				ResourceKeys.baseName(), "missingConfigDisplayMessage",
				mServerConfig.getServer().getName());
	}

	/**
	 * Method getChoices returns table of choices
	 * 
	 */
	public String[] getChoices() {
		return new String[] {
				DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "yes"),
				DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "no"),
				DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "cancel") };
	}

	/**
	 * Method resolve returns true if the user selected NO or the
	 * descriptor was written after the user selected YES
	 * 
	 * @param choice -
	 *            index of an element in choices array
	 * @return boolean
	 * 
	 */
	public boolean resolve(int choice) {
		// Choices are indexed as built by getChoices: 0 yes, 1 no, 2 cancel.
		assert choice >= 0 && choice < 3;

		// Out-of-range values are treated like cancel when assertions are disabled.
		if (choice > 1 || choice < 0)
			return false; // the user canceled

		if (choice == 1) // the user choose NO in prompt to skip allowing user
			// to modify deployment descriptor
			return true;

		boolean result = false;
		try {
			// The template is chosen by the server's unique id, so each server kind needs its own
			// resources/<id>.xml.
			String configText = FileUtil.readTextFile(getClass()
					.getResourceAsStream(
							"resources/" + mServerConfig.getServer().getUniqueId() + ".xml"));

			WebApp webApp = mDebugConfig.getWebApp();
			String rootContext = WebLogicConfigUtil.getRootContext(mServerConfig, mDebugConfig);
			String workingDir = WebLogicConfigUtil.getWorkingDir(mServerConfig, mDebugConfig);
			// The template's {0} receives the root context and {1} the working directory.
			configText = MessageFormat.format(configText, new String[] { rootContext, workingDir });
			URL weblogicUrl = null;
			
			
			WebAppFolderMapper webAppFolderMapper = webApp.getFolderMapper();
			// An existing weblogic.xml at this location is overwritten, not merged.
			weblogicUrl = webAppFolderMapper.resolveUri("WEB-INF/weblogic.xml");		

			File configFile = UrlUtil.getUrlFile(weblogicUrl);
			// Write default config to file then call it as a resource so that we
			// have set content
			FileUtil.writeTextFile(configFile, configText);

			// Refresh the Project so that the file shows up in-IDE
			IProject project = Util.UrlToProject(weblogicUrl);
			IResource weblogicXml = Util.UrlToResource(project, weblogicUrl);
			// The workspace refresh is queued on the UI thread and does not block; a refresh
			// failure is only logged and does not change the result.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					try {
						weblogicXml.refreshLocal(IResource.DEPTH_ONE, null);
					} catch (CoreException e) {
						mLog.debug(e);
					}
				}
			});
			result = true;
		} catch (IOException e) {
			mLog.debug(e);
		}

		return result;
	}
}
