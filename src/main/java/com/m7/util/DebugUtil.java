/*
 * A single static switch read from a system property on each call.
 */
package com.m7.util;

/**
 * Switch for the diagnostic output of a debug build.
 */
public final class DebugUtil
{
    /**
     * System property that turns on the diagnostic output, e.g. "-Dm7.debug=true".
     */
    private static final String DEBUG_PROPERTY = "m7.debug";

    /**
     * No instances; all members are static.
     */
    private DebugUtil()
    {
    }

    /**
     * Tells whether diagnostic output is wanted. It is, when the system property
     * {@link #DEBUG_PROPERTY} is "true"; the property is read on every call.
     *
     * @return true for a debug build
     */
    public static boolean isDebugBuild()
    {
        // Boolean.getBoolean gives true only when the property exists and equals "true", ignoring
        // case; an unset property or any other value gives false.
        return Boolean.getBoolean(DEBUG_PROPERTY);
    }
}
