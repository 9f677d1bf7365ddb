/*
 * Hands a URL to the operating system's own opener program, started as a separate process, with
 * the command chosen by platform.
 */
package com.m7.util;

import java.io.IOException;

/**
 * Opens a URL in the system's web browser.
 */
public final class BrowserLauncher
{
    /**
     * No instances; all members are static.
     */
    private BrowserLauncher()
    {
    }

    /**
     * Opens a URL (or a "file://" folder) with the program the system uses for it: the Windows
     * URL handler, "open" on Mac OS, or "xdg-open" elsewhere. It returns once the program is
     * started.
     *
     * @param url the URL to show
     * @throws IOException if the program cannot be started
     */
    public static void displayURL(String url) throws IOException
    {
        String[] command;
        // The Windows test uses the name OSUtil caches once; the Mac test reads "os.name" on each
        // call and matches its lower-case prefix "mac".
        if (OSUtil.isWindows())
        {
            command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
        }
        else if (System.getProperty("os.name", "").toLowerCase().startsWith("mac"))
        {
            command = new String[] { "open", url };
        }
        else
        {
            command = new String[] { "xdg-open", url };
        }
        // The array form of exec passes the URL as one argument, so spaces in it are not split.
        // The process is not waited for, so only a failure to start it throws.
        Runtime.getRuntime().exec(command);
    }
}
