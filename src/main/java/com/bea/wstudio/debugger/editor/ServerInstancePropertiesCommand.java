/*
 * Undoable editor command that replaces a generic server's whole instance-property map with a
 * prepared one and keeps the previous map so undo can restore it.
 */
package com.bea.wstudio.debugger.editor;

import java.util.Map;

import org.eclipse.jst.server.generic.core.internal.GenericServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.ui.internal.command.ServerCommand;

public class ServerInstancePropertiesCommand extends ServerCommand {
	
	protected Map newProperties;
	protected Map oldProperties;
	
	GenericServer genericServer;

	public ServerInstancePropertiesCommand(IServerWorkingCopy server,GenericServer gs, Map properties) {
		super(server, "ServerInstancePropertiesCommand");
		genericServer = gs;
		newProperties = properties;
	}

	public void execute() {
		// The previous map is captured at execute time, not at construction, so undo restores
		// whatever was current just before this command ran.
		oldProperties = genericServer.getServerInstanceProperties();
		genericServer.setServerInstanceProperties(newProperties);	
	}

	public void undo() {
		genericServer.setServerInstanceProperties(oldProperties);	
	}
}
