/*
 * Hands out commons-logging loggers by name through LogFactory, so the logging backend is whatever
 * commons-logging finds at run time; one fixed category collects exceptions that are otherwise
 * unhandled.
 */
package com.m7.wide;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands out the program's commons-logging loggers by category name.
 */
public final class LogMgr
{
    /**
     * Category of the logger for exceptions that are caught and not otherwise handled.
     */
    private static final String UNHANDLED_EXCEPTION_CATEGORY = "unhandledException";

    /**
     * No instances; all members are static.
     */
    private LogMgr()
    {
    }

    /**
     * Returns the logger of a category, e.g. "debugger.core" or "debugger.linemap".
     *
     * @param category the category name
     * @return the logger
     */
    public static Log getLog(String category)
    {
        // The category is passed on unchanged, so all calls with the same name share one logging
        // configuration.
        return LogFactory.getLog(category);
    }

    /**
     * Returns the logger for exceptions that are caught and not otherwise handled.
     *
     * @return the logger
     */
    public static Log getUnhandledExceptionLogger()
    {
        return LogFactory.getLog(UNHANDLED_EXCEPTION_CATEGORY);
    }
}
