/*
 * Gives the WebLogic adapter code one way to build statuses under the debugger plug-in's id and to
 * log them. LevelLog sends every message to a commons-logging log named "wls.core". Warning and
 * error statuses also go to the platform log whenever the debugger plug-in is running.
 */
package com.bea.workshop.wls.core.server;

import com.m7.wide.LogMgr;
import com.m7.wide.debugger.DebuggerPlugin;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Entry point of the WebLogic server adapter: the id its statuses carry and its level log.
 */
public final class CorePlugin {
    /** The id of the plug-in that carries the adapter; statuses are reported under it. */
    public static final String PLUGIN_ID = DebuggerPlugin.DEBUGGER_PLUGIN_ID;

    /**
     * Created when the class loads, so every caller shares one instance.
     */
    private static LevelLog sLevelLog = new LevelLog(LogMgr.getLog("wls.core"));

    private CorePlugin() {
    }

    /**
     * @return the log that takes messages and statuses by level
     */
    public static LevelLog getLevelLog() {
        return sLevelLog;
    }

    /**
     * @param message the message
     * @param exception the cause, or null
     * @return an ERROR status of this plug-in
     */
    public static IStatus createErrorStatus(String message, Throwable exception) {
        // The status code is always 0, so callers tell statuses apart only by message and
        // severity.
        return new Status(IStatus.ERROR, PLUGIN_ID, 0, message, exception);
    }

    /**
     * @param message the message
     * @return a WARNING status of this plug-in
     */
    public static IStatus createWarnStatus(String message) {
        return new Status(IStatus.WARNING, PLUGIN_ID, 0, message, null);
    }

    /**
     * A log that takes plain messages at debug or info level and statuses at the level of their
     * severity. Statuses of ERROR and WARNING severity also go to the platform's error log while the
     * plug-in runs.
     */
    public static class LevelLog {
        private Log mLog;

        /**
         * @param log the log the messages go to
         */
        LevelLog(Log log) {
            mLog = log;
        }

        /**
         * @param message a debug message
         */
        public void logDebug(String message) {
            mLog.debug(message);
        }

        /**
         * @param message an information message
         */
        public void logInfo(String message) {
            mLog.info(message);
        }

        /**
         * Logs a status at info level, whatever its severity.
         *
         * @param status the status
         */
        public void logInfo(IStatus status) {
            // Keeps the status's exception, but its severity is ignored.
            mLog.info(status.getMessage(), status.getException());
        }

        /**
         * Logs a status at the level of its severity.
         *
         * @param status the status
         */
        public void log(IStatus status) {
            switch (status.getSeverity()) {
            case IStatus.ERROR:
                mLog.error(status.getMessage(), status.getException());
                break;
            case IStatus.WARNING:
                mLog.warn(status.getMessage(), status.getException());
                break;
            // INFO, OK and CANCEL severities, and any other value, go to info level.
            default:
                mLog.info(status.getMessage(), status.getException());
            }
            // getDefault is null when the plug-in has not started, for example outside the
            // platform, and then only the commons log gets the status.
            DebuggerPlugin plugin = DebuggerPlugin.getDefault();
            // matches tests the severity against the mask, so it is true for ERROR or WARNING and
            // false for INFO, OK and CANCEL.
            if (plugin != null && status.matches(IStatus.ERROR | IStatus.WARNING))
                plugin.getLog().log(status);
        }
    }
}
