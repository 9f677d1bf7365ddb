/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages
 * (not served by any registry): the messages of the generic server framework.
 */
package org.eclipse.jst.server.generic.core.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Messages of the generic server framework, from GenericServerCoreMessages.properties.
 */
public class GenericServerCoreMessages extends NLS {
    private static final String BUNDLE_NAME = "org.eclipse.jst.server.generic.core.internal.GenericServerCoreMessages"; //$NON-NLS-1$

    /** The launch configuration names no server. */
    public static String missingServer;
    /** Starting the debugger on a started server failed. */
    public static String errorStartingExternalDebugging;
    /** The VM has no runner for the launch mode. */
    public static String runModeNotSupported;
    /** The server's runtime names no server definition. */
    public static String errorNoServerType;
    /** A module type has no publisher in the server definition. */
    public static String errorNoPublisher;
    /** The Ant build of a publish failed; {0} is the build file, {1} the exit value. */
    public static String errorPublishAntpublisher;
    /** Ant cannot be found. */
    public static String errorNoAnt;
    /** An external command failed to start; {0} is the command line. */
    public static String errorLaunchingExecutable;
    /** The definition has no external command; {0} is "start" or "stop". */
    public static String errorMissingExternalCommand;

    static {
        NLS.initializeMessages(BUNDLE_NAME, GenericServerCoreMessages.class);
    }

    private GenericServerCoreMessages() {
    }
}
