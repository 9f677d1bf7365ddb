/*
 * A single eagerly created instance, reached through getEnv, passes requests to the running
 * Eclipse workbench; its one service is showing context help.
 */
package com.m7.wide;

import org.eclipse.ui.PlatformUI;

/**
 * The environment the program runs in: here, the Eclipse workbench.
 */
public class WideEnv
{
    /**
     * The single environment.
     */
    private static final WideEnv mEnv = new WideEnv();

    /**
     * Use {@link #getEnv()}.
     */
    private WideEnv()
    {
    }

    /**
     * @return the environment
     */
    public static WideEnv getEnv()
    {
        return mEnv;
    }

    /**
     * Shows the help of a context id in the workbench's help system.
     *
     * @param helpId the context id, e.g. "com.m7.nitrox.debugger.connect_tab"
     */
    public void showHelp(String helpId)
    {
        // PlatformUI.getWorkbench throws IllegalStateException when no workbench is running.
        PlatformUI.getWorkbench().getHelpSystem().displayHelp(helpId);
    }
}
