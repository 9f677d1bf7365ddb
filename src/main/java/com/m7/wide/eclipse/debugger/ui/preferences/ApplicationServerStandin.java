/*
 * An editable install built from a real install's type, id and name, with its configuration
 * initialised from the real one's; convertToRealServer writes the edits back to an install of the
 * same type and id.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.eclipse.debugger.WideDebugger;

public class ApplicationServerStandin extends AbstractApplicationServerInstall {
    
    public ApplicationServerStandin(ApplicationServerInstall realInstall) {
        this(realInstall.getAppServerType(), realInstall.getId());
        setName(realInstall.getName());
        getServerConfiguration().initFrom(realInstall.getServerConfiguration());
    }

    public ApplicationServerStandin(ApplicationServerType type, String id) {
        super(type, id);
    }

    /**
     * Reuses the type's install with this id or creates one. Only a created install is announced
     * through WideDebugger.fireServerAdded; its notify flag stays false while name and
     * configuration are set, whereas an existing install keeps it true.
     */
    public ApplicationServerInstall convertToRealServer() {
		ApplicationServerInstall realInstall;
		
		ApplicationServerType serverType = getAppServerType();
		realInstall = serverType.findAppServerInstall(getId());
		
		boolean notify = true;
		if (realInstall == null) {
			realInstall = serverType.createApplicationServerInstall(getId());
			notify = false;
		}
		
		if (realInstall instanceof AbstractApplicationServerInstall) {
			((AbstractApplicationServerInstall) realInstall).setNotify(notify);
		}
		realInstall.setName(getName());
		realInstall.setServerConfiguration(getServerConfiguration());
		if (realInstall instanceof AbstractApplicationServerInstall) {
			((AbstractApplicationServerInstall) realInstall).setNotify(true);
		}
		
		if (!notify) {
			WideDebugger.fireServerAdded(realInstall);
		}
	    
	    return realInstall;
    }
}
