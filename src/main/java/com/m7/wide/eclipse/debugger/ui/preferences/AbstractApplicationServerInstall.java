/*
 * Keeps the state shared by server installs and the reporting of its changes, so subclasses add
 * only their own settings. Each setter compares the old and new values, assigns, and then reports
 * both through fireChanged, so listeners get one event per actual change. setNotify lets a caller
 * make changes without events and turn reporting back on afterwards. Because setAppServerType can
 * replace the type, an install's equality and hash code change with it, which matters while the
 * install sits in a hash-based collection.
 */
package com.m7.wide.eclipse.debugger.ui.preferences;

import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.jdt.launching.PropertyChangeEvent;

/**
 * Base of the server installs: a server type, an id fixed at creation, a name and a server
 * configuration. Two installs are equal when they have the same type and id. While notification is
 * on, changes of name, type or configuration are reported to WideDebugger's listeners.
 */
public abstract class AbstractApplicationServerInstall implements ApplicationServerInstall
{
    /** The server type. */
    private ApplicationServerType mType;

    /** The id, unique within the type. */
    private String mId;

    /** The name shown to the user. */
    private String mName;

    /** The server configuration. */
    private ServerConfiguration mServerConfiguration;

    /** Whether changes are reported to the listeners. */
    private boolean mNotify = true;

    /**
     * Creates an install of the type with the given id. It starts with the type's default server
     * configuration.
     *
     * @param type the server type
     * @param id the id, unique within the type
     */
    public AbstractApplicationServerInstall(ApplicationServerType type, String id)
    {
        mType = type;
        mId = id;
        // The configuration is taken from the type at creation; a later setAppServerType does not
        // replace it.
        mServerConfiguration = type.getDefaultServerConfiguration();
    }

    /**
     * @see ApplicationServerInstall#getId()
     */
    public String getId()
    {
        return mId;
    }

    /**
     * @see ApplicationServerInstall#getName()
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @see ApplicationServerInstall#setName(String)
     */
    public void setName(String newName)
    {
        // null is ignored rather than stored, and setting the current name again fires nothing.
        // Example: renaming from A to A sends no event, while renaming from A to B sends one with
        // old A and new B; the first name ever set reports null as the old value.
        if (newName != null && !newName.equals(mName))
        {
            String oldName = mName;
            mName = newName;
            fireChanged(ApplicationServerChangedListener.PROPERTY_NAME, oldName, newName);
        }
    }

    /**
     * @see ApplicationServerInstall#getAppServerType()
     */
    public ApplicationServerType getAppServerType()
    {
        return mType;
    }

    /**
     * @see ApplicationServerInstall#setAppServerType(ApplicationServerType)
     */
    public void setAppServerType(ApplicationServerType appServerType)
    {
        // Compared by identity, while equals compares types with equals, so an equal but distinct
        // type object still replaces the type and fires an event.
        if (appServerType != mType)
        {
            ApplicationServerType oldType = mType;
            mType = appServerType;
            fireChanged(ApplicationServerChangedListener.PROPERTY_SERVER_TYPE, oldType, appServerType);
        }
    }

    /**
     * @see ApplicationServerInstall#getServerConfiguration()
     */
    public ServerConfiguration getServerConfiguration()
    {
        return mServerConfiguration;
    }

    /**
     * @see ApplicationServerInstall#setServerConfiguration(ServerConfiguration)
     */
    public void setServerConfiguration(ServerConfiguration configuration)
    {
        // Also compared by identity: passing the same configuration object again fires nothing,
        // even if its contents were changed in place. Unlike setName, null is accepted here.
        if (configuration != mServerConfiguration)
        {
            ServerConfiguration oldConfiguration = mServerConfiguration;
            mServerConfiguration = configuration;
            fireChanged(ApplicationServerChangedListener.PROPERTY_SERVER_CONFIGURATION, oldConfiguration,
                        configuration);
        }
    }

    /**
     * Turns the reporting of changes on or off.
     *
     * @param notify true to report changes
     */
    public void setNotify(boolean notify)
    {
        // Changes made while reporting is off are never reported later; turning it back on affects
        // only the changes that follow.
        mNotify = notify;
    }

    /**
     * Reports a change to WideDebugger's listeners while notification is on.
     */
    private void fireChanged(String property, Object oldValue, Object newValue)
    {
        if (mNotify)
        {
            // The event's source is this install, so listeners can tell which install changed.
            WideDebugger.fireServerChanged(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    /**
     * Installs are equal when their types are equal and their ids are equal.
     */
    public boolean equals(Object object)
    {
        if (object instanceof ApplicationServerInstall)
        {
            ApplicationServerInstall install = (ApplicationServerInstall) object;
            // Accepts any ApplicationServerInstall, not only subclasses of this class. This
            // install's type must be non-null, since equals is called on it.
            return getAppServerType().equals(install.getAppServerType()) && getId().equals(install.getId());
        }
        return false;
    }

    /**
     * Consistent with {@link #equals(Object)}.
     */
    public int hashCode()
    {
        // The sum of the two hash codes, so installs that are equal by type and id get the same
        // value, as equals requires.
        return getAppServerType().hashCode() + getId().hashCode();
    }
}
