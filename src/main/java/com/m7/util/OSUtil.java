/*
 * Reads the operating system name once, at class load, and answers platform questions by its
 * lower-case prefix.
 */
package com.m7.util;

/**
 * Tells which operating system the program runs on, from the "os.name" system property.
 */
public final class OSUtil
{
    /**
     * The lower-case operating system name.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    /**
     * No instances; all members are static.
     */
    private OSUtil()
    {
    }

    /**
     * @return true on any Windows version
     */
    public static boolean isWindows()
    {
        // The prefix test covers every "Windows ..." name whatever the case; the name is read
        // once, so a later change to the property is not seen.
        return OS_NAME.startsWith("windows");
    }

    /**
     * @return true on Linux
     */
    public static boolean isLinux()
    {
        return OS_NAME.startsWith("linux");
    }
}
