/*
 * Adapts one ApplicationServer, looked up by name in the ApplicationServerManager, to the
 * ApplicationServerType the preference UI works with, and keeps the installs defined for it in a
 * list. Ids, names and default configurations all come from that server. Installs are added by
 * createApplicationServerInstall, which leaves reporting to the caller, and removed by
 * disposeInstall, which reports through WideDebugger; lookups walk the list in creation order and
 * return the first match.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * The server type of one application server known to the ApplicationServerManager, holding the
 * installs defined for it. Its id is the server's unique id and its name the server's name.
 */
public class DefaultApplicationServerType implements ApplicationServerType
{
    /** The application server of this type. */
    private ApplicationServer mServer;

    /** The installs of this type, in the order they were created. */
    private List mInstalls = new ArrayList();

    /**
     * Creates the type of the application server registered under the name.
     *
     * @param serverName the server's name in the ApplicationServerManager
     */
    public DefaultApplicationServerType(String serverName)
    {
        // Resolved once at construction; getId, getName and getDefaultServerConfiguration all go
        // to this server.
        mServer = ApplicationServerManager.getInstance().getServerByName(serverName);
    }

    /**
     * Returns a new server configuration of this type with the defaults found on this machine.
     */
    public ServerConfiguration getDefaultServerConfiguration()
    {
        ServerConfiguration config = mServer.createServerConfiguration();
        // The defaults are loaded before the configuration is returned, so callers receive it
        // ready to show.
        config.loadDefaults();
        return config;
    }

    /**
     * @see ApplicationServerType#getAppServerInstalls()
     */
    public ApplicationServerInstall[] getAppServerInstalls()
    {
        // A new array sized to the list, so callers cannot change this type's installs through it;
        // a type with no installs gives an empty array.
        return (ApplicationServerInstall[]) mInstalls.toArray(new ApplicationServerInstall[mInstalls.size()]);
    }

    /**
     * A valid install location is an existing folder.
     */
    public IStatus validateInstallLocation(File appServerLocation)
    {
        StatusInfo status = new StatusInfo();
        // isDirectory is false for a missing path as well as for a plain file, so both give the
        // same error; otherwise the status is returned as created, with no error set.
        if (!appServerLocation.isDirectory())
        {
            status.setError(ServerConfigMessages.getString("DefaultApplicationServerType.Not_a_directory")); //$NON-NLS-1$
        }
        return status;
    }

    /**
     * @see ApplicationServerType#getId()
     */
    public String getId()
    {
        return mServer.getUniqueId();
    }

    /**
     * @see ApplicationServerType#getName()
     */
    public String getName()
    {
        return mServer.getName();
    }

    /**
     * @see ApplicationServerType#findAppServerInstall(String)
     */
    public ApplicationServerInstall findAppServerInstall(String id)
    {
        for (int i = 0; i < mInstalls.size(); i++)
        {
            ApplicationServerInstall install = (ApplicationServerInstall) mInstalls.get(i);
            // Ids are compared with equals; if two installs share an id, the earlier one is
            // returned.
            if (install.getId().equals(id))
            {
                return install;
            }
        }
        return null;
    }

    /**
     * @see ApplicationServerType#findServerByName(String)
     */
    public ApplicationServerInstall findServerByName(String name)
    {
        for (int i = 0; i < mInstalls.size(); i++)
        {
            ApplicationServerInstall install = (ApplicationServerInstall) mInstalls.get(i);
            // Case-sensitive equals, so a name differing only in capitals is not found.
            if (install.getName().equals(name))
            {
                return install;
            }
        }
        return null;
    }

    /**
     * Creates an install with the id and adds it to this type. The caller reports the addition.
     */
    public ApplicationServerInstall createApplicationServerInstall(String id)
    {
        ApplicationServerInstall install = new DefaultApplicationServerInstall(this, id);
        // Appended, so the new install comes last in getAppServerInstalls; an id already in use is
        // not checked for here.
        mInstalls.add(install);
        return install;
    }

    /**
     * Removes the install with the id from this type and reports the removal.
     */
    public void disposeInstall(String id)
    {
        // An unknown id does nothing and fires no event.
        ApplicationServerInstall install = findAppServerInstall(id);
        if (install != null)
        {
            // Removed before firing so listeners already see the type without the install.
            mInstalls.remove(install);
            WideDebugger.fireServerRemoved(install);
        }
    }

    /**
     * The installs this type holds.
     */
    private static class DefaultApplicationServerInstall extends AbstractApplicationServerInstall
    {
        /**
         * Creates an install of the type with the id.
         */
        DefaultApplicationServerInstall(ApplicationServerType type, String id)
        {
            // The nested class adds nothing to AbstractApplicationServerInstall and is private, so
            // installs of this type are made only through createApplicationServerInstall.
            super(type, id);
        }
    }
}
