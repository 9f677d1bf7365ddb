/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.TomcatServer (not served by
 * any registry): the server delegate of a Tomcat server. Its configuration lives in the server's
 * configuration folder, copied from the installation's conf folder when the server is created;
 * each web module added to the server is a Context of its server.xml.
 */
package org.eclipse.jst.server.tomcat.core.internal;

import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jst.server.core.IWebModule;
import org.eclipse.jst.server.generic.core.internal.CorePlugin;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.ServerPort;
import org.eclipse.wst.server.core.model.ServerDelegate;

/**
 * Server delegate of a Tomcat server.
 */
public class TomcatServer extends ServerDelegate {
    /** Server attribute: whether the server is reached through its SSL connector. */
    public static final String PROPERTY_SECURE = "secure"; //$NON-NLS-1$

    private TomcatConfiguration mConfiguration;

    /** @return the runtime delegate of the server's runtime, or null */
    public TomcatRuntime getTomcatRuntime() {
        IRuntime runtime = getServer().getRuntime();
        return runtime == null ? null : (TomcatRuntime) runtime.loadAdapter(TomcatRuntime.class, null);
    }

    /** @return whether the server is reached through its SSL connector */
    public boolean isSecure() {
        return getAttribute(PROPERTY_SECURE, false);
    }

    /**
     * @return the configuration, read from the server's configuration folder on first use
     * @throws CoreException when the server has no configuration folder or it cannot be read
     */
    public TomcatConfiguration getTomcatConfiguration() throws CoreException {
        if (mConfiguration == null) {
            IFolder folder = getServer().getServerConfiguration();
            if (folder == null || !folder.exists()) {
                throw new CoreException(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                        "The Tomcat server has no configuration folder.", null)); //$NON-NLS-1$
            }
            TomcatConfiguration configuration = new TomcatConfiguration();
            configuration.load(folder, null);
            mConfiguration = configuration;
        }
        return mConfiguration;
    }

    /**
     * Takes the configuration from the conf folder of the runtime's installation.
     */
    public void importRuntimeConfiguration(IRuntime runtime, IProgressMonitor monitor) throws CoreException {
        if (runtime == null || runtime.getLocation() == null) {
            mConfiguration = null;
            return;
        }
        TomcatConfiguration configuration = new TomcatConfiguration();
        configuration.importFromPath(runtime.getLocation().append("conf"), monitor); //$NON-NLS-1$
        mConfiguration = configuration;
    }

    /**
     * Writes the configuration to the server's configuration folder.
     */
    public void saveConfiguration(IProgressMonitor monitor) throws CoreException {
        if (mConfiguration != null && getServer().getServerConfiguration() != null)
            mConfiguration.save(getServer().getServerConfiguration(), monitor);
    }

    /**
     * The configuration files changed: they are read again on next use.
     */
    public void configurationChanged() {
        mConfiguration = null;
    }

    /** @return the ports of the configuration */
    public ServerPort[] getServerPorts() {
        try {
            List ports = getTomcatConfiguration().getServerPorts();
            return (ServerPort[]) ports.toArray(new ServerPort[ports.size()]);
        } catch (CoreException e) {
            return new ServerPort[0];
        }
    }

    /** Only web modules can be added. */
    public IStatus canModifyModules(IModule[] add, IModule[] remove) {
        for (int i = 0; add != null && i < add.length; i++) {
            // In this stub, any module of type jst.web passes, whatever its specification version.
            // WTP's TomcatServer also rejects web modules whose version the server's Tomcat
            // version does not support.
            if (!"jst.web".equals(add[i].getModuleType().getId())) //$NON-NLS-1$
                return new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0,
                        "Tomcat runs web modules only: " + add[i].getName(), null); //$NON-NLS-1$
        }
        return Status.OK_STATUS;
    }

    /** @return the utility modules of a web module */
    public IModule[] getChildModules(IModule[] module) {
        IModule last = module[module.length - 1];
        if ("jst.web".equals(last.getModuleType().getId())) { //$NON-NLS-1$
            IWebModule web = (IWebModule) last.loadAdapter(IWebModule.class, null);
            if (web != null && web.getModules() != null)
                return web.getModules();
        }
        return new IModule[0];
    }

    /** A web module is its own root. */
    public IModule[] getRootModules(IModule module) throws CoreException {
        IStatus status = canModifyModules(new IModule[] { module }, null);
        if (!status.isOK())
            throw new CoreException(status);
        return new IModule[] { module };
    }

    /**
     * Adds a Context for each added web module (document base: the module name, path: its context
     * root) and removes those of the removed ones.
     */
    public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) throws CoreException {
        TomcatConfiguration configuration = getTomcatConfiguration();
        for (int i = 0; add != null && i < add.length; i++) {
            IWebModule web = (IWebModule) add[i].loadAdapter(IWebModule.class, monitor);
            String root = web == null ? add[i].getName() : web.getContextRoot();
            String path = root == null || root.length() == 0 || root.equals("/") ? "" //$NON-NLS-1$ //$NON-NLS-2$
                    : (root.startsWith("/") ? root : "/" + root); //$NON-NLS-1$ //$NON-NLS-2$
            configuration.addWebModule(-1, new WebModule(path, add[i].getName(), add[i].getId(), true));
        }
        for (int i = 0; remove != null && i < remove.length; i++) {
            List modules = configuration.getWebModules();
            for (int j = modules.size() - 1; j >= 0; j--) {
                if (remove[i].getId().equals(((WebModule) modules.get(j)).getMemento()))
                    configuration.removeWebModule(j);
            }
        }
    }
}
