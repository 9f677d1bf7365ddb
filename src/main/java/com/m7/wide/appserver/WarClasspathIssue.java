package com.m7.wide.appserver;

import com.bea.wstudio.debugger.DebuggerResourceUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.resources.ResourceKeys;

import org.apache.commons.logging.Log;

/**
 * Represents an issue about using WAR classpath for java
 * breakpoints.
 *
 */
public class WarClasspathIssue implements DeploymentIssue {

	private static Log mLog = LogMgr.getLog("debugger.core");

	/**
	 * Returns a message to be displayed on the deployment dialog.
	 * 
	 * @return the issue to be displayed to the user
	 */
	public String getDisplayMessage() {
		return DebuggerResourceUtil.getInstance().getMessage(
				ResourceKeys.baseName(), "warClasspath");
	}

	/**
	 * Returns the choices that the user can select from, e.g. the potential
	 * solutions to the issue.
	 * 
	 * @return an array containing the possible values
	 */
	public String[] getChoices() {
		// Order matters: resolve treats index 0 as yes and index 1 as no.
		return new String[] {
				DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "yes"),
				DebuggerResourceUtil.getInstance().getMessage(
						ResourceKeys.baseName(), "no") };
	}

	/**
	 * Resolve the issue with the given user selection.
	 * 
	 * @param userSelection
	 *            the index of the corresponding issue choice as returned by
	 *            {@link #getChoices()}
	 * @return boolean return false on failure, true on success.
	 */
	public boolean resolve(int userSelection) {
		// Only index 1 reports failure. When assertions are off, any other index, even an
		// out-of-range one, counts as success.
		assert (userSelection == 0 /* YES */|| userSelection == 1 /* NO */);
		if (userSelection == 1) {
		    return false;
		}
		return true;
	}

}
