/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.GenericServerRuntime (not
 * served by any registry): the runtime delegate of generic servers. The JRE handling is the
 * served org.eclipse.jst.server.core GenericRuntime; this adds the instance properties, kept in
 * the runtime attribute "generic_server_instance_properties".
 */
package org.eclipse.jst.server.generic.core.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.internal.GenericRuntime;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.osgi.util.NLS;

/**
 * Runtime delegate of a generic server runtime.
 */
public class GenericServerRuntime extends GenericRuntime {

    /** The runtime attribute holding the instance properties. */
    public static final String SERVER_INSTANCE_PROPERTIES = "generic_server_instance_properties"; //$NON-NLS-1$

    /** @return the runtime's instance properties (the map the runtime keeps) */
    public Map getServerInstanceProperties() {
        return getAttribute(SERVER_INSTANCE_PROPERTIES, new HashMap());
    }

    /** Replaces the instance properties (on a runtime working copy). */
    public void setServerInstanceProperties(Map properties) {
        setAttribute(SERVER_INSTANCE_PROPERTIES, properties);
    }

    /** @return the server definition of this runtime type bound to the instance properties, or null */
    public ServerRuntime getServerDefinition() {
        if (CorePlugin.getDefault() == null)
            return null;
        return CorePlugin.getDefault().getServerTypeDefinitionManager().getServerRuntimeDefinition(
                getRuntime().getRuntimeType().getId(), getServerInstanceProperties());
    }

    /**
     * Fills the instance properties with the defaults of the definition's runtime properties.
     */
    public void setDefaults(IProgressMonitor monitor) {
        super.setDefaults(monitor);
        ServerRuntime definition = getServerDefinition();
        if (definition == null)
            return;
        setServerInstanceProperties(withDefaults(definition, "runtime", getServerInstanceProperties())); //$NON-NLS-1$
    }

    /**
     * @param definition a server definition
     * @param context "runtime" or "server": whose properties of the definition are taken
     * @param properties instance properties
     * @return a copy of the instance properties, with the default of each property of the
     *         context that has no value in them
     */
    static Map withDefaults(ServerRuntime definition, String context, Map properties) {
        Map result = new HashMap(properties);
        for (Iterator it = definition.getProperties().iterator(); it.hasNext();) {
            ServerRuntime.Property p = (ServerRuntime.Property) it.next();
            if (context.equals(p.getContext()) && !result.containsKey(p.getId()))
                result.put(p.getId(), p.getDefault());
        }
        return result;
    }

    /**
     * Valid when the JRE is valid, a definition is installed for the runtime type, and every
     * runtime property of type "directory" names an existing folder.
     */
    public IStatus validate() {
        IStatus status = super.validate();
        if (!status.isOK())
            return status;
        ServerRuntime definition = getServerDefinition();
        if (definition == null) {
            return new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0, NLS.bind(
                    GenericServerCoreMessages.errorNoServerType, getRuntime().getRuntimeType().getId()), null);
        }
        for (Iterator it = definition.getProperties().iterator(); it.hasNext();) {
            ServerRuntime.Property p = (ServerRuntime.Property) it.next();
            if ("runtime".equals(p.getContext()) && "directory".equals(p.getType())) { //$NON-NLS-1$ //$NON-NLS-2$
                String dir = definition.getResolver().resolveProperties("${" + p.getId() + "}"); //$NON-NLS-1$ //$NON-NLS-2$
                if (dir == null || !new java.io.File(dir).isDirectory())
                    return new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0, p.getLabel() + ": " + dir, null); //$NON-NLS-1$
            }
        }
        return Status.OK_STATUS;
    }
}
