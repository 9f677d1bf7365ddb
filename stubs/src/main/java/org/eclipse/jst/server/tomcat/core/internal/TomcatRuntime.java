/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.TomcatRuntime (not served by
 * any registry): the runtime delegate of a Tomcat installation. The JRE handling is the served
 * org.eclipse.jst.server.core GenericRuntime's.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.internal.GenericRuntime;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;

/**
 * Runtime delegate of a Tomcat installation (the runtime location is CATALINA_HOME).
 */
public class TomcatRuntime extends GenericRuntime {

    /**
     * Valid when the JRE is valid and the location holds bin/bootstrap.jar and conf/server.xml.
     */
    public IStatus validate() {
        IStatus status = super.validate();
        if (!status.isOK())
            return status;
        IPath home = getRuntime().getLocation();
        if (home == null || !home.append("bin/bootstrap.jar").toFile().isFile() //$NON-NLS-1$
                || !home.append("conf/server.xml").toFile().isFile()) { //$NON-NLS-1$
            return new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                    "The folder is not a Tomcat installation: " + home, null); //$NON-NLS-1$
        }
        return Status.OK_STATUS;
    }
}
