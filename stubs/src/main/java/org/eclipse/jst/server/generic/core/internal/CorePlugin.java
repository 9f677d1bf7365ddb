/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.CorePlugin (not served by
 * any registry): the activator of the stand-ins' bundle, which holds the server definitions.
 */
package org.eclipse.jst.server.generic.core.internal;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the bundle com.m7.nitrox.stubs; gives the server definitions.
 */
public class CorePlugin extends Plugin {

    private static CorePlugin sPlugin;
    private ServerTypeDefinitionManager mDefinitionManager;

    /**
     * Created by the framework.
     */
    public CorePlugin() {
        sPlugin = this;
    }

    /** @return the running instance, or null outside a running platform */
    public static CorePlugin getDefault() {
        return sPlugin;
    }

    /** @return the bundle's symbolic name, or the stand-ins' name outside a running platform */
    public static String getPluginId() {
        return sPlugin != null && sPlugin.getBundle() != null ? sPlugin.getBundle().getSymbolicName()
                : "com.m7.nitrox.stubs"; //$NON-NLS-1$
    }

    /** @return the manager of the .serverdef definitions the plug-ins contribute */
    public synchronized ServerTypeDefinitionManager getServerTypeDefinitionManager() {
        if (mDefinitionManager == null)
            mDefinitionManager = new ServerTypeDefinitionManager();
        return mDefinitionManager;
    }

    /**
     * Forgets the instance when the bundle stops.
     */
    public void stop(BundleContext context) throws Exception {
        mDefinitionManager = null;
        super.stop(context);
    }
}
