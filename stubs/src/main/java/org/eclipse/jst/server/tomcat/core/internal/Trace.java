/*
 * Stand-in for WTP 2.0's org.eclipse.jst.server.tomcat.core.internal.Trace (not served by any
 * registry): trace output of the Tomcat server support.
 */
package org.eclipse.jst.server.tomcat.core.internal;

/**
 * Writes trace messages through the generic server framework's trace of the same bundle.
 */
public class Trace {
    /** Configuration messages. */
    public static final byte CONFIG = org.eclipse.jst.server.generic.core.internal.Trace.CONFIG;
    /** Warnings. */
    public static final byte WARNING = org.eclipse.jst.server.generic.core.internal.Trace.WARNING;
    /** Errors. */
    public static final byte SEVERE = org.eclipse.jst.server.generic.core.internal.Trace.SEVERE;
    /** Detailed messages. */
    public static final byte FINEST = org.eclipse.jst.server.generic.core.internal.Trace.FINEST;

    private Trace() {
    }

    /** Traces a message. */
    public static void trace(byte level, String message) {
        org.eclipse.jst.server.generic.core.internal.Trace.trace(level, "Tomcat: " + message, null); //$NON-NLS-1$
    }

    /** Traces a message with the exception that caused it. */
    public static void trace(byte level, String message, Throwable t) {
        org.eclipse.jst.server.generic.core.internal.Trace.trace(level, "Tomcat: " + message, t); //$NON-NLS-1$
    }
}
