/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.GenericServer (not served by
 * any registry): the server delegate of servers described by a .serverdef definition. It keeps
 * the server's instance properties in the server attribute "generic_server_instance_properties".
 */
package org.eclipse.jst.server.generic.core.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.IEnterpriseApplication;
import org.eclipse.jst.server.core.IWebModule;
import org.eclipse.jst.server.generic.servertype.definition.ServerRuntime;
import org.eclipse.osgi.util.NLS;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IModuleType;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.ServerUtil;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * Server delegate of a generic server.
 */
public class GenericServer extends ServerDelegate {

    /** The server attribute holding the instance properties. */
    public static final String SERVER_INSTANCE_PROPERTIES = "generic_server_instance_properties"; //$NON-NLS-1$

    /**
     * @return the server's own instance properties; the map is the one the server keeps, so
     *         changes to it are seen by later readers of this server object
     */
    public Map getServerInstanceProperties() {
        return getAttribute(SERVER_INSTANCE_PROPERTIES, new HashMap());
    }

    /**
     * Replaces the instance properties (on a server working copy); listeners of the working copy
     * get a property change named {@link #SERVER_INSTANCE_PROPERTIES}.
     */
    public void setServerInstanceProperties(Map properties) {
        setAttribute(SERVER_INSTANCE_PROPERTIES, properties);
    }

    /** @return the runtime delegate of the server's runtime, or null */
    private GenericServerRuntime getRuntimeDelegate() {
        IRuntime runtime = getServer().getRuntime();
        if (runtime == null)
            return null;
        return (GenericServerRuntime) runtime.loadAdapter(GenericServerRuntime.class, null);
    }

    /**
     * @return the server definition of the runtime type, bound to the runtime's instance
     *         properties overridden by the server's; null when none is installed
     */
    public ServerRuntime getServerDefinition() {
        IRuntime runtime = getServer().getRuntime();
        if (runtime == null || CorePlugin.getDefault() == null)
            return null;
        Map properties = new HashMap();
        GenericServerRuntime rt = getRuntimeDelegate();
        if (rt != null)
            properties.putAll(rt.getServerInstanceProperties());
        properties.putAll(getServerInstanceProperties());
        return CorePlugin.getDefault().getServerTypeDefinitionManager()
                .getServerRuntimeDefinition(runtime.getRuntimeType().getId(), properties);
    }

    /**
     * Fills the instance properties with the defaults of the definition's server properties,
     * their ${name} references resolved (e.g. a folder below the runtime's install folder).
     */
    public void setDefaults(IProgressMonitor monitor) {
        ServerRuntime definition = getServerDefinition();
        if (definition == null)
            return;
        Map properties = GenericServerRuntime.withDefaults(definition, "server", getServerInstanceProperties()); //$NON-NLS-1$
        for (Iterator it = properties.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getValue() instanceof String)
                e.setValue(definition.getResolver().resolveProperties((String) e.getValue()));
        }
        setServerInstanceProperties(properties);
    }

    /**
     * @return the definition's ports with their numbers resolved; numbers that do not resolve to
     *         an integer are left out
     */
    public ServerPort[] getServerPorts() {
        ServerRuntime definition = getServerDefinition();
        if (definition == null)
            return new ServerPort[0];
        List ports = new ArrayList();
        int n = 0;
        for (Iterator it = definition.getPorts().iterator(); it.hasNext();) {
            ServerRuntime.Port p = (ServerRuntime.Port) it.next();
            try {
                int no = Integer.parseInt(definition.getResolver().resolveProperties(p.getNo()).trim());
                ports.add(new ServerPort("server" + n++, p.getName(), no, p.getProtocol())); //$NON-NLS-1$
            } catch (NumberFormatException e) {
                Trace.trace(Trace.WARNING, "Port number is not a number: " + p.getNo()); //$NON-NLS-1$
            }
        }
        return (ServerPort[]) ports.toArray(new ServerPort[ports.size()]);
    }

    /**
     * Modules can be added when the runtime type supports their type and the server definition
     * has a module element for it.
     */
    public IStatus canModifyModules(IModule[] add, IModule[] remove) {
        if (add == null)
            return Status.OK_STATUS;
        IModuleType[] supported = getServer().getServerType().getRuntimeType().getModuleTypes();
        ServerRuntime definition = getServerDefinition();
        for (int i = 0; i < add.length; i++) {
            IModuleType type = add[i].getModuleType();
            if (!ServerUtil.isSupportedModule(supported, type)
                    || (definition != null && definition.getModule(type.getId()) == null)) {
                return new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                        NLS.bind(GenericServerCoreMessages.errorNoPublisher, type.getId()), null);
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * The modules inside an enterprise application, or the utility modules of a web module.
     */
    public IModule[] getChildModules(IModule[] module) {
        IModule last = module[module.length - 1];
        String type = last.getModuleType().getId();
        if ("jst.ear".equals(type)) { //$NON-NLS-1$
            IEnterpriseApplication ear = (IEnterpriseApplication) last.loadAdapter(IEnterpriseApplication.class, null);
            if (ear != null && ear.getModules() != null)
                return ear.getModules();
        } else if ("jst.web".equals(type)) { //$NON-NLS-1$
            IWebModule web = (IWebModule) last.loadAdapter(IWebModule.class, null);
            if (web != null && web.getModules() != null)
                return web.getModules();
        }
        return new IModule[0];
    }

    /**
     * A module of a type the server publishes is its own root.
     */
    public IModule[] getRootModules(IModule module) throws CoreException {
        IStatus status = canModifyModules(new IModule[] { module }, null);
        if (!status.isOK())
            throw new CoreException(status);
        return new IModule[] { module };
    }

    /**
     * The server object records its module list itself; a generic server keeps nothing more.
     */
    public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException {
    }
}
