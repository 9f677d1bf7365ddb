/*
 * Stand-in for WTP 2.0's org.eclipse.wst.server.ui.internal.Messages (not served by any registry):
 * the messages of the server UI.
 */
package org.eclipse.wst.server.ui.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the server UI, from Messages.properties.
 */
public class Messages extends NLS {
    /** Label of the server choice of a launch configuration tab. */
    public static String serverLaunchServer;
    /** Name of the server launch configuration tab. */
    public static String serverLaunchConfigurationTab;
    /** No server is chosen. */
    public static String errorNoServerSelected;
    /** The chosen server is running. */
    public static String errorServerAlreadyRunning;
    /** The chosen server is not valid. */
    public static String errorInvalidServer;
    /** Title of the new server dialog. */
    public static String wizNewServerTitle;
    /** Message of the new server dialog. */
    public static String wizNewServerDescription;
    /** Title of the add and remove modules dialog. */
    public static String wizModuleTitle;
    /** Message of the add and remove modules dialog. */
    public static String wizModuleDescription;

    static {
        NLS.initializeMessages("org.eclipse.wst.server.ui.internal.Messages", Messages.class); //$NON-NLS-1$
    }

    private Messages() {
    }
}
