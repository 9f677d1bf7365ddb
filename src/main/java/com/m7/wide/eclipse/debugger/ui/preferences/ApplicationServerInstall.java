/*
 * Describes an application server install: an id with no setter, plus a name, a server type and a
 * ServerConfiguration that can each be read and replaced.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;

public interface ApplicationServerInstall {
	public String getId();
	
	public String getName();
	
	public void setName(String newName);
	
	public ApplicationServerType getAppServerType();
	
	public void setAppServerType(ApplicationServerType appServerType);
	
	public ServerConfiguration getServerConfiguration();
	
	public void setServerConfiguration(ServerConfiguration configuration);
}
