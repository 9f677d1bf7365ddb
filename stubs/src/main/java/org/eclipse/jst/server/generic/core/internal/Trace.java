/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.generic.core.internal.Trace (not served by any
 * registry): trace output of the generic server framework.
 */
package org.eclipse.jst.server.generic.core.internal;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Writes trace messages: SEVERE ones go to the bundle's log, the others to standard output when
 * the bundle runs with debugging on.
 */
public class Trace {
    /** Configuration messages. */
    public static final byte CONFIG = 0;
    /** Warnings. */
    public static final byte WARNING = 1;
    /** Errors. */
    public static final byte SEVERE = 2;
    /** Detailed messages. */
    public static final byte FINEST = 3;

    private static final String[] LEVEL_NAMES = { "CONFIG   ", "WARNING  ", "SEVERE   ", "FINEST   " }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    private Trace() {
    }

    /**
     * Traces a message.
     */
    public static void trace(byte level, String message) {
        trace(level, message, null);
    }

    /**
     * Traces a message with the exception that caused it.
     */
    public static void trace(byte level, String message, Throwable t) {
        CorePlugin plugin = CorePlugin.getDefault();
        if (level == SEVERE && plugin != null) {
            plugin.getLog().log(new Status(IStatus.ERROR, CorePlugin.getPluginId(), 0, message, t));
        } else if (plugin != null && plugin.isDebugging()) {
            System.out.println(LEVEL_NAMES[level] + message);
            if (t != null)
                t.printStackTrace();
        }
    }
}
