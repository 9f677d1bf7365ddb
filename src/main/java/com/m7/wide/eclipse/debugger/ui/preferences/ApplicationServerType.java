package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

public interface ApplicationServerType {
	public ServerConfiguration getDefaultServerConfiguration();
	
	/**
	 * Returns the app server installs of this type.
	 */
	public ApplicationServerInstall[] getAppServerInstalls();
	
	/**
	 * Returns a status on whether the proposed appServer location is valid
	 * for this ApplicationServerType.
	 *
	 * @param appServerLocation proposed install location
	 */			
	IStatus validateInstallLocation(File appServerLocation);

	String getId();

	String getName();

	/**
	 * Returns null for an unknown id. Callers create an install with that id only in that case.
	 */
	ApplicationServerInstall findAppServerInstall(String id);
	
	ApplicationServerInstall findServerByName(String name);

	ApplicationServerInstall createApplicationServerInstall(String id);

	void disposeInstall(String id);
}
