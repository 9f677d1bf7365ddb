package com.m7.wide.eclipse.debugger;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.eclipse.debugger.core.ProblemDescription;
import com.m7.wide.eclipse.debugger.core.ProblemListener;
import com.m7.wide.eclipse.debugger.ui.JspDebuggerOptionsManager;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerChangedListener;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerDefinitionsContainer;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerInstall;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerStandin;
import com.m7.wide.eclipse.debugger.ui.preferences.ApplicationServerType;
import com.m7.wide.eclipse.debugger.ui.preferences.DefaultApplicationServerType;
import com.m7.wide.eclipse.jstudio.Plugin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Preferences;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.ui.IDebugModelPresentation;
import org.eclipse.jdt.launching.PropertyChangeEvent;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Application server manager.
 *
 */
public class WideDebugger
{
    /**
     * Used only to recognise empty preference values in processServerPrefsChanged.
     */
    private static final String EMPTY_STRING = "";

    /** Contains the id of the default app server install. */
    private static String mDefaultServerId;

    /**
     * XML string containing the application server configuration (saved with custom preferences).
     */
    public static final String APP_SERVER_CONFIG = "APP_SERVER_CONFIG";

    /**
     * Attribute indicating the type of application server configuration.
     */
    public static final String ATTR_SERVER_CONFIGURATION_TYPE = "ATTR_SERVER_CONFIGURATION_TYPE";
    /**
     * Attribute indicating the name of application server configuration.
     */
    public static final String ATTR_SERVER_CONFIGURATION_NAME = "ATTR_SERVER_CONFIGURATION_NAME";
    /**
     * Attribute indicating whether or not to open the page in the browser at the end of launch.
     */
    public static final String ATTR_OPEN_URL = "ATTR_OPEN_URL";
    /**
     * Attribute for the action url.
     */
    public static final String ATTR_URL = "ATTR_URL";
    /**
     * Attribute for the configuration context root.
     */
    public static final String ATTR_CONTXT_ROOT = "ATTR_CONTXT_ROOT";

    /**
     * The property id enabling the advisor.
     */
    public static final String ENABLE_ADVISOR = getUniqueIdentifier() + ".ENABLE_ADVISOR";
    /**
     * The property id indicating an error page handler required.
     */
    public static final String
      ENABLE_ERROR_PAGE_HANDLER =
        getUniqueIdentifier() + ".ENABLE_ERROR_PAGE_HANDLER";
    /**
     * The property id indicating not the first time, so do not ask if an error page handler should
     * be added.
     */
    public static final String
      DEBUGGER_NOT_FIRST_TIME =
        getUniqueIdentifier() + ".DEBUGGER_NOT_FIRST_TIME";
    /**
     *The property id indicating which description files should be scanned for parser error problems.
     */
    public static final String
      PROBLEM_DESCRIPTION_URLS =
        getUniqueIdentifier() + ".PROBLEM_DESCRIPTION_URLS";
    /**
     * Shows the static variables.
     */
    public static final String
      PREF_SHOW_STATIC_VARIALBES =
        getUniqueIdentifier() + ".show_static_variables";
    /**
     * Shows the constants.
     */
    public static final String PREF_SHOW_CONSTANTS = getUniqueIdentifier() + ".show_constants";
    /**
     * Shows hex value of increments.
     */
    public static final String PREF_SHOW_HEX = getUniqueIdentifier() + ".show_hex";
    /**
     * Shows char values.
     */
    public static final String PREF_SHOW_CHAR = getUniqueIdentifier() + ".show_char";
    /**
     * Shows unsigned values.
     */
    public static final String PREF_SHOW_UNSIGNED = getUniqueIdentifier() + ".show_unsigned";
    /**
     * Shows qualified names instead of short names in variables view.
     */
    public static final String
      PREF_SHOW_QUALIFIED_NAMES =
        getUniqueIdentifier() + ".show_qualified_names";
    /**
     * Shows only initialized variables.
     */
    public static final String
      PREF_SHOW_INITIALIZED_ONLY =
        getUniqueIdentifier() + ".show_initialized_only";
    /**
     * Shows server internal class variables.
     */
    public static final String
      PREF_SHOW_SERVER_INTERNAL_CLASSES =
        getUniqueIdentifier() + ".show_server_internal_classes";
    /**
     * Shows the source language type.
     */
    public static final String
      PREF_SHOW_SOURCE_TYPE =
        getUniqueIdentifier() + ".show_source_type";

    /**
     * Display the types of variables in the variables view identifier.
     */
    public static final String
      DISPLAY_VARIABLE_TYPE_NAMES =
        IDebugModelPresentation.DISPLAY_VARIABLE_TYPE_NAMES;
    /**
     * Display qualified names of variables in the variables view identifier.
     */
    public static final String DISPLAY_QUALIFIED_NAMES = "DISPLAY_QUALIFIED_NAMES";
    /**
     * Display values in hex of increments in the variables view identifier.
     */
    public static final String SHOW_HEX_VALUES = "SHOW_HEX_VALUES";
    /**
     * Display char values in the variables view identifier.
     */
    public static final String SHOW_CHAR_VALUES = "SHOW_CHAR_VALUES";
    /**
     * Display unsigned values in the variables view identifier.
     */
    public static final String SHOW_UNSIGNED_VALUES = "SHOW_UNSIGNED_VALUES";

    /**
     * Attribute storing the server process ID.
     */
    public static final String SERVER_PROCESS_ID = getUniqueIdentifier() + ".serverProcessId";
    /**
     * Attribute storing the server process.
     */
    public static final String SERVER_PROCESS = getUniqueIdentifier() + ".serverProcess";

    /**
     * Identifier for the socket attaching connection.
     */
    public static final String SOCKET_ATTACH = "soclet_attach";
    /**
     * Identifier for the socket launching connection.
     */
    public static final String SOCKET_LAUNCH = "soclet_launch";
    /**
     * The type of conection that should be used to connect to the debuggee.
     */
    public static final String CONNECTION_TYPE = "connection_type";
    /**
     * Specifies the type of VM this process is launched under.
     */
    public static final String VM_VERSION = "VM_VERSION";

    /**
     * Preference key for debugging configuration.
     */
    public static final String DEBUG_CONFIG = "DEBUG_CONFIG";
    /**
     * Preference key for server configuration.
     */
    public static final String SERVER_CONFIG = "APPLICATION_SERVER";
    /**
     * Preference key for line number mapping.
     */
    public static final String LINE_MAP_MANAGER = "LINE_MAP_MANAGER";
    /**
     * Preference key for break point information.
     */
    public static final String BREAKPOINT_MANAGER = "BREAKPOINT_MANAGER";
    /**
     * Preference key for the debug target.
     */
    public static final String DEBUG_TARGET = "ECLIPSE_DEBUG_TARGET";

    /**
     * Identifier for programming languge java.
     */
    public static final String JAVA_STRATUM = "Java";

    /**
     * Identifier for programming languge jsp.
     */
    public static final String JSP_STRATUM = "JSP";

    /**
     * List of available application server types.
     */
    private static ApplicationServerType[] mServerTypes;

    /**
     * List of server install changed listeners.
     */
    private static List mAppServerListeners = new ArrayList(3);

    /**
     * List of problem listeners.
     */
    private static List mProblemListeners = new ArrayList(3);

    /**
     * Log handle for debugger messages.
     */
    private static Log mLog = LogMgr.getLog("debugger.core");
    /**
     * Indicates if this bundle is being shutdown.
     */
    private static boolean mIsClosing = false;

    /**
     *  Create an extension.
     *
     * @param element IConfigurationElement
     * @param classAttribute String name of the class
     * @throws CoreException if the extension cannot be created
     * @return Object extension.
     */
    public static Object createExtension(final IConfigurationElement element, final String classAttribute)
                                  throws CoreException
    {
        org.osgi.framework.Bundle plugin = org.eclipse.core.runtime.Platform.getBundle(element.getNamespaceIdentifier());
        if (plugin.getState() == org.osgi.framework.Bundle.ACTIVE)
        {
            return element.createExecutableExtension(classAttribute);
        }

        // The extension's plugin is not active yet, so creating the extension may load and start
        // it. The creation runs under a busy cursor, synchronously on the calling thread.
        // One-element arrays carry the result and any CoreException out of the anonymous Runnable,
        // because it can only capture final locals and cannot throw a checked exception.
        final Object ret[] = new Object[1];
        final CoreException exc[] = new CoreException[1];
        BusyIndicator.showWhile(null, new Runnable()
            {
                public void run()
                {
                    try
                    {
                        ret[0] = element.createExecutableExtension(classAttribute);
                    } catch (CoreException e)
                    {
                        exc[0] = e;
                    }
                }
                 });
        // The captured exception is rethrown only after showWhile returns, so callers see the same
        // CoreException as on the already-active path.
        if (exc[0] != null)
        {
            throw exc[0];
        }
        return ret[0];
    }

    /**
     * Logs an exception.
     * @param e Throwable
     */
    public static void log(Throwable e)
    {
        // All logging goes through debug level, so these messages appear only when the
        // "debugger.core" log is configured for debug output.
        mLog.debug(e);
    }

    /**
     * Log an IStatus.
     * @param s IStatus
     */
    public static void log(IStatus s)
    {
        mLog.debug(s);
    }

    /**
     * Logs a debugging message.
     * @param message message.
     */
    public static void log(String message)
    {
        mLog.debug(message);
    }

    /**
     * Logs a debugging message and an exception.
     * @param message message.
     * @param e Throwable.
     */
    public static void log(String message, Throwable e)
    {
        mLog.debug(message, e);
    }

    /**
     * gets the unique identifier
     * @return The id of the target.
     */
    public static String getUniqueIdentifier()
    {
        // This prefix is part of every preference key built from it. Changing it makes previously
        // stored values under the old keys unreachable.
        return "com.m7.nitrox";
    }

    /**
     * Notify that server install information changed.
     * @param event PropertyChangeEvent
     */
    public static void fireServerChanged(PropertyChangeEvent event)
    {
        Object[] listeners;
        synchronized(mAppServerListeners)
        {
            // Listeners are copied under the lock and called outside it. A listener can then add
            // or remove listeners during the callback without disturbing the iteration.
            listeners = (new ArrayList(mAppServerListeners)).toArray();
        }
        for (int i = 0; i < listeners.length; i++)
        {
            ApplicationServerChangedListener listener = (ApplicationServerChangedListener) listeners[i];
            // An exception from one listener stops the remaining listeners from being notified and
            // propagates to the caller. The same applies to every fire method below.
            listener.applicationServerChanged(event);
        }
    }

    /**
     * Notify listeners that a server was added.
     * @param serverInstall ApplicationServerInstall
     */
    public static void fireServerAdded(ApplicationServerInstall serverInstall)
    {
        Object[] listeners;
        synchronized (mAppServerListeners)
        {
            // Same snapshot pattern as fireServerChanged: copy under the lock, notify outside it.
            listeners = mAppServerListeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++)
        {
            ApplicationServerChangedListener listener = (ApplicationServerChangedListener) listeners[i];
            listener.applicationServerAdded(serverInstall);
        }
    }
    /**
     * Notify that the server install information has been removed.
     * @param serverInstall ApplicationServerInstall
     */
    public static void fireServerRemoved(ApplicationServerInstall serverInstall)
    {
        Object[] listeners;
        synchronized(mAppServerListeners)
        {
            listeners = mAppServerListeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++)
        {
            ApplicationServerChangedListener listener = (ApplicationServerChangedListener) listeners[i];
            listener.applicationServerRemoved(serverInstall);
        }
    }

    /**
     * Adds an application server changed listener.
     * @param listener ApplicationServerChangedListener
     */
    public static void addServerInstallChangedListener(ApplicationServerChangedListener listener)
    {
        synchronized(mAppServerListeners)
        {
            // The list allows duplicates. A listener added twice is notified twice, and each
            // remove drops one occurrence.
            mAppServerListeners.add(listener);
        }
    }

    /**
     * Removes an application server changed listener.
     * @param listener The listener to remove.
     */
    public static void removeServerInstallChangedListener(ApplicationServerChangedListener listener)
    {
        synchronized(mAppServerListeners)
        {
            mAppServerListeners.remove(listener);
        }
    }

    /**
     * Notifies listeners that a default app server install has changed.
     * @param previous Most recent install set to default.
     * @param current Latest install set to default.
     */
    private static void notifyDefaultServerChanged(ApplicationServerInstall previous,
                                                   ApplicationServerInstall current)
    {
        Object[] listeners;
        synchronized(mAppServerListeners)
        {
            listeners = mAppServerListeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++)
        {
            ApplicationServerChangedListener listener = (ApplicationServerChangedListener) listeners[i];
            listener.defaultInstallChanged(previous, current);
        }
    }

    /**
     * Gets the list of web server types.
     * @return The list of web server types.
     */
    public static ApplicationServerType[] getServerInstallTypes()
    {
        // The preference listener is added on a call that finds the types still null, and
        // mServerTypes being non-null means it has been added. Changes to APP_SERVER_CONFIG made
        // before that point go unobserved.
        if (mServerTypes == null)
        {
            initializeServerTypes();

            /* Listen for changes. */
            Plugin.getDefault().getPluginPreferences().addPropertyChangeListener(
                new Preferences.IPropertyChangeListener()
                {
                    /**
                     * Called when properties change on the preference store.  Listens for changes to
                     * the application server configuration.
                     * @param event PropertyChangeEvent
                     */
                    public void propertyChange(final Preferences.PropertyChangeEvent event)
                    {
                        // Only the server configuration key is handled. Its old and new values are
                        // cast to String, matching how saveServerConfiguration stores the XML.
                        if (WideDebugger.APP_SERVER_CONFIG.equals(event.getProperty()))
                        {
                            processServerPrefsChanged((String) event.getOldValue(),
                                                      (String) event.getNewValue());
                        }
                    }
                });
        }
        return mServerTypes;
    }

    /**
     * Initializes the server types.
     * Populates the list of server types from the application server manager, then attemps to
     * load the persisted setup.
     */
    private synchronized static void initializeServerTypes()
    {
        try
        {
            ArrayList serverTypes = new ArrayList();

            // Add application server types.
            Collection servers = ApplicationServerManager.getInstance().getServerNames();
            Iterator iter = servers.iterator();
            while (iter.hasNext())
            {
                String name = (String) iter.next();
                serverTypes.add(new DefaultApplicationServerType(name));
            }

            // The types array is assigned before the persisted configuration loads. If loading
            // then throws, the types stay available and only the saved installs are missing. If
            // the failure comes earlier, mServerTypes stays null and the next
            // getServerInstallTypes call retries.
            mServerTypes = (ApplicationServerType[])serverTypes.toArray(new ApplicationServerType[serverTypes.size()]);

            // Load persisted configuration
            initializeServerConfiguration();
        }
        catch (Exception e)
        {
            // Any failure, including unparsable XML, is only logged at debug level and swallowed.
            log (e);
        }
    }

    /**
     * Loads the previously persisted server configuration.
     * @throws IOException if the persisted configuration cannot be parsed.
     */
    private static void initializeServerConfiguration()
                throws IOException
    {
        // Pull out server configuration.
        String serverXMLString = Plugin.getDefault().getPluginPreferences().getString(APP_SERVER_CONFIG);

        // An empty string means no configuration was ever saved, because Eclipse Preferences
        // returns "" for an unset string key.
        if (serverXMLString.length() > 0)
        {
            // getBytes uses the platform default charset, so the parser reads bytes in that
            // encoding.
            ByteArrayInputStream inputStream = new ByteArrayInputStream(serverXMLString.getBytes());
            ApplicationServerDefinitionsContainer serverDefs =
                ApplicationServerDefinitionsContainer.parseXMLIntoContainer(inputStream);
            loadServerDefsIntoMemory(serverDefs);
        }

    }


    /**
     * This method loads the in-memory representation of the configuration of the webserver
     * installations into this plugin.
     * @param serverContainer ApplicationServerDefinitionsContainer.
     */
    private static void loadServerDefsIntoMemory(ApplicationServerDefinitionsContainer serverContainer)
    {
        // The default id is stored even if it names a server missing from the valid list.
        // getDefaultServerInstall then returns null because the lookup fails.
        mDefaultServerId = serverContainer.getDefaultAppServerInstallCompositeId();

        List serverList = serverContainer.getValidServerList();
        Iterator iter = serverList.iterator();
        while (iter.hasNext())
        {
            ApplicationServerStandin serverStandin = (ApplicationServerStandin) iter.next();
            serverStandin.convertToRealServer();
        }
    }

    /**
     * Gets the server install type with id.
     * @param id Id of the server install type to find.
     * @return The found type or null.
     */
    public static ApplicationServerType getServerInstallType(String id)
    {
        ApplicationServerType[] types = getServerInstallTypes();
        int n = types.length;
        for (int i = 0; i < n; i++)
        {
            // An id of null matches no type and yields null.
            if (types[i].getId().equals(id))
            {
                return types[i];
            }
        }
        return null;
    }

    /**
     * Gets the user-defined default application server install.
     * Return the user defined default application server.
     * @return The default application server install or null.
     */
    public static ApplicationServerInstall getDefaultServerInstall()
    {
        ApplicationServerInstall install = null;
        if (mDefaultServerId != null)
        {
            install = getServerFromCompositeId(mDefaultServerId);
        }
        return install;
    }

    /**
     * Called when the user changes server preferences.
     * @param oldValue String Old XML representing the server settings.
     * @param newValue String New XML representing the server settings.
     */
    protected static void processServerPrefsChanged(String oldValue, String newValue)
    {
        // A null or empty new value is ignored entirely, so clearing the preference neither
        // disposes servers nor changes the default.
        if (newValue == null || newValue.equals(EMPTY_STRING))
        {
            return;
        }

        // Normalize the server defs being processed.
        String oldPrefString = null;
        String newPrefString = null;
        // A null old value becomes "", which getServerDefinitions turns into an empty container,
        // so nothing counts as deleted. In both branches the new value is used unchanged.
        if (oldValue == null || oldValue.equals(EMPTY_STRING))
        {
            oldPrefString = "";
            newPrefString = newValue;
        }
        else
        {
            oldPrefString = oldValue;
            newPrefString = newValue;
        }

        // Get server lists from old and new.
        ApplicationServerDefinitionsContainer oldResults = getServerDefinitions(oldPrefString);
        ApplicationServerDefinitionsContainer newResults = getServerDefinitions(newPrefString);

        // We have to find all of the servers that were deleted from the preferences string.
        List deleted = oldResults.getServerList();
        List current = newResults.getValidServerList();
        deleted.removeAll(current);
        Iterator deletedIterator = deleted.iterator();
        while (deletedIterator.hasNext())
        {
            ApplicationServerStandin deletedStandin = (ApplicationServerStandin)deletedIterator.next();
            // Each deleted install is disposed through its own type, by its plain install id, not
            // the composite id.
            deletedStandin.getAppServerType().disposeInstall(deletedStandin.getId());
        }

        // Put valid standins back into memory
        Iterator iter = current.iterator();
        while (iter.hasNext())
        {
            ApplicationServerStandin standin = (ApplicationServerStandin) iter.next();
            // Valid standins are turned into real installs only after deleted ones are disposed.
            standin.convertToRealServer();
        }

        // The default changes only when the new composite id resolves to an existing install.
        // Otherwise mDefaultServerId keeps its previous value.
        String newDefaultId = newResults.getDefaultAppServerInstallCompositeId();
        if (newDefaultId != null)
        {
            ApplicationServerInstall newDefault = getServerFromCompositeId(newDefaultId);
            if (newDefault != null)
            {
                setDefaultServerInstall(newDefault);
            }
        }
    }

    /**
     * Transforms a server definition XML string into a valid ApplicationServerDefinitionsContainer.
     * @param xml XML representing server settings.
     * @return The populated container.
     */
    private static ApplicationServerDefinitionsContainer getServerDefinitions(String xml)
    {
        // An empty string short-circuits to an empty container without invoking the parser.
        byte[] bytes = xml.getBytes();
        if (bytes.length > 0)
        {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            try
            {
                return ApplicationServerDefinitionsContainer.parseXMLIntoContainer(stream);
            }
            catch (IOException e)
            {
                log(e);
            }
        }
        // An empty or unparsable string yields an empty container. If the old value gives an empty
        // container, nothing is deleted. If the new one does, every old server lands in the
        // deleted list.
        return new ApplicationServerDefinitionsContainer();
    }

    /**
     * Sets the default application server install.
     * @param serverInstall ApplicationServerInstall used as default.
     */
    public static void setDefaultServerInstall(ApplicationServerInstall serverInstall)
    {
        // The previous default is resolved before the id is overwritten. The resolved installs are
        // compared by reference, and listeners hear about it only when they differ. Passing null
        // clears the default, and current is then null.
        ApplicationServerInstall previous = null;
        if (mDefaultServerId != null)
        {
            previous = getServerFromCompositeId(mDefaultServerId);
        }
        mDefaultServerId = getCompositeIdFromInstall(serverInstall);
        ApplicationServerInstall current = null;
        if (mDefaultServerId != null)
        {
            current = getServerFromCompositeId(mDefaultServerId);
        }
        if (previous != current)
        {
            notifyDefaultServerChanged(previous, current);
        }
    }

    /**
     * Gets a composite id from a server install.
     * @param serverInstall ApplicationServerInstall
     * @return The composite id as a string.
     */
    public static String getCompositeIdFromInstall(ApplicationServerInstall serverInstall)
    {
        if (serverInstall == null)
        {
            return null;
        }
        ApplicationServerType serverType = serverInstall.getAppServerType();
        String typeID = serverType.getId();
        // The composite id has exactly two parts, the type id and then the install id.
        // getServerFromCompositeId relies on that order and count.
        CompositeId id = new CompositeId(new String[]{typeID, serverInstall.getId()});
        return id.toString();
    }

    /**
     * Gets a server install from a composite id string.
     * @param idString The composite id string.
     * @return The server install or null if there is an error.
     */
    public static ApplicationServerInstall getServerFromCompositeId(String idString)
    {
        if ( (idString == null) || (idString.length() == 0))
        {
            return null;
        }
        CompositeId id = CompositeId.fromString(idString);
        // Any id that does not split into exactly two parts, or whose type is unknown, resolves to
        // null.
        if (id.getPartCount() == 2)
        {
            ApplicationServerType serverType = getServerInstallType(id.get(0));
            if (serverType != null)
            {
                return serverType.findAppServerInstall(id.get(1));
            }
        }
        return null;
    }

    /**
     * Saves the current server installation configuration.
     * @throws CoreException if there is a problem saving the configuration
     */
    public static void saveServerConfiguration()
            throws CoreException
    {
        // If the types were never initialized, the persisted XML was never read into memory.
        // Saving is skipped so the stored configuration stays as it is.
        if (mServerTypes == null)
        {
            return;
        }

        try
        {
            String xml = getServersAsXML();
            // Eclipse Preferences fires a change event only when the stored value actually
            // differs. When it does, the listener registered in getServerInstallTypes runs
            // processServerPrefsChanged with the old and new XML, on this same thread.
            Plugin.getDefault().getPluginPreferences().setValue(APP_SERVER_CONFIG, xml);
            Plugin.getDefault().savePluginPreferences();
        }
        catch (IOException e)
        {
            throw new CoreException(
                    new Status(IStatus.ERROR, getUniqueIdentifier(), IStatus.ERROR,
                               e.getMessage(), e));
        }
    }

    /**
     * Gets a XML representing the server configuration.
     * @return The XML representing the server configuration
     * @throws IOException if there is a problem creating the XML.
     */
    private static String getServersAsXML()
            throws IOException
    {
        ApplicationServerDefinitionsContainer container = new ApplicationServerDefinitionsContainer();
        // The default id is written as it stands, even when it no longer resolves to an install.
        container.setDefaultAppServerInstallCompositeId(mDefaultServerId);
        ApplicationServerType[] serverTypes = getServerInstallTypes();
        for (int i = 0; i < serverTypes.length; i++)
        {
            ApplicationServerInstall[] servers = serverTypes[i].getAppServerInstalls();
            for (int j = 0; j < servers.length; j++)
            {
                ApplicationServerInstall install = servers[j];
                container.addServer(install);
            }
        }
        return container.getAsXML();
    }

    /**
     * Finds an application server.
     * @param serverName Name of the server to find.
     * @return The server identified by name or null if it isn't found.
     */
    public static ApplicationServerInstall findServerByName(String serverName)
    {
        ApplicationServerType[] types = getServerInstallTypes();
        int n = types.length;
        for (int i = 0; i < n; i++)
        {
            // Types are searched in array order, and the first type holding a server with that
            // name wins.
            ApplicationServerInstall serverInstall = types[i].findServerByName(serverName);
            if (serverInstall != null)
            {
                return serverInstall;
            }
        }
        return null;
    }

    /**
     * Gets a application server type.
     * @param serverName Name of the server to find.
     * @return The server type identified by name or null if it isn't found.
     */
    public static ApplicationServerType findServerType(String serverName)
    {
        ApplicationServerType[] types = getServerInstallTypes();
        int n = types.length;
        for (int i = 0; i < n; i++)
        {
            // Types are matched by display name, not id. The first match in array order wins.
            if (types[i].getName().equals(serverName))
            {
                return types[i];
            }
        }
        return null;
    }

    /**
     * Find an application server.
     * @param typeId The id of the server type to find.
     * @param serverName Name of the server to find.
     * @return The server identified by name or null if it isn't found.
     */
    public static ApplicationServerInstall findServer(String typeId, String serverName)
    {
        ApplicationServerType serverType = getServerInstallType(typeId);
        if (serverType != null)
        {
            ApplicationServerInstall serverInstall = serverType.findServerByName(serverName);
            return serverInstall;
        }
        return null;
    }

    /**
     * Adds a problem listener.
     * @param listener The problem listener.
     */
    public static void addProblemListener(ProblemListener listener)
    {
        synchronized (mProblemListeners)
        {
            // Duplicates are kept here as well. Each remove drops only one occurrence.
            mProblemListeners.add(listener);
        }
    }

    /**
     * Remove the problem listener.
     * @param listener The problem listener.
     */
    public static void removeProblemListener(ProblemListener listener)
    {
        synchronized(mProblemListeners)
        {
            mProblemListeners.remove(listener);
        }
    }

    /**
     * Notifiyies listeners that something has broken.
     * @param problem The problem that is found.
     */
    public static void fireProblemFound(ProblemDescription problem)
    {
        Object[] listeners;
        synchronized(mProblemListeners)
        {
            // The snapshot lets a problem listener unregister itself while being notified.
            listeners = mProblemListeners.toArray();
        }
        for (int i = 0; i < listeners.length; i++ )
        {
            ProblemListener listener = (ProblemListener) listeners[i];
            listener.problemFound(problem);
        }
    }

    /**
     * Adds a listener to the tool property changes.
     * @param listener IPropertyChangeListener
     */
    public static void addPropertyListener(IPropertyChangeListener listener)
    {
        Plugin.getDefault().getPreferenceStore().addPropertyChangeListener(listener);
    }

    /**
     * Removes a listener to the tool property changes.
     * @param listener IPropertyChangeListener
     */
    public static void removePropertyListener(IPropertyChangeListener listener)
    {
        Plugin.getDefault().getPreferenceStore().removePropertyChangeListener(listener);
    }

    /**
     * Fires a property change event.
     * @param name String name of the property
     * @param oldValue Object original value
     * @param newValue Object new value
     */
    public static void firePropertyChangedEvent(String name, Object oldValue, Object newValue)
    {
        Plugin.getDefault().getPreferenceStore().firePropertyChangeEvent(name, oldValue, newValue);
    }

    /**
     * Save preferences.
     */
    public static void savePreferences()
    {
        Plugin.getDefault().savePluginPreferences();
    }

    /**
     * Gets the preferences.
     * @return Preferences object.
     */
    public static Preferences getPreferences()
    {
        return Plugin.getDefault().getPluginPreferences();
    }

    /**
     * Initializes default preferences.
     * @param store IPreferenceStore
     */
    public static void initializeDefaultPreferences(IPreferenceStore store)
    {
        store.setDefault(PREF_SHOW_QUALIFIED_NAMES, false);
        store.setDefault(PREF_SHOW_CONSTANTS, false);
        store.setDefault(PREF_SHOW_STATIC_VARIALBES, false);
        store.setDefault(PREF_SHOW_CHAR, false);
        store.setDefault(PREF_SHOW_HEX, false);
        store.setDefault(PREF_SHOW_UNSIGNED, false);
        // Of these variables-view options, only "initialized only" defaults to on. The error page
        // handler is also on by default.
        store.setDefault(PREF_SHOW_INITIALIZED_ONLY, true);
        store.setDefault(PREF_SHOW_SERVER_INTERNAL_CLASSES, false);
        store.setDefault(PREF_SHOW_SOURCE_TYPE, false);
        store.setDefault(ENABLE_ERROR_PAGE_HANDLER, true);
    }

    /**
     * Gets the preference store.
     @return Preference store.
     */
    public static IPreferenceStore getPreferenceStore()
    {
        return Plugin.getDefault().getPreferenceStore();
    }

    /**
     * Shutdown the Nitrox Bundle.
     */
    public static void shutdown()
    {
        // The flag is set before the options manager shuts down, so isClosing already returns true
        // while that shutdown runs.
        mIsClosing = true;
        JspDebuggerOptionsManager.getDefault().shutdown();
    }

    /**
     * Tests if the Nitrox bundle is shutting down.
     * @return boolean true if the bundle is closing.
     */
    public static boolean isClosing()
    {
        return mIsClosing;
    }

    /**
     * Startup the Nitrox bundle.
     */
    public static void startup()
    {
        JspDebuggerOptionsManager.getDefault().startup();
    }
}
