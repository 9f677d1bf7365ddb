/*
 * Connects the platform's preference initializer to WideDebugger, which writes the debugger's
 * default values into the plug-in's preference store.
 */
package com.m7.wide.eclipse.debugger;

import com.m7.wide.eclipse.jstudio.Plugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Sets the default values of the debugger preferences, declared in plugin.xml
 * (org.eclipse.core.runtime.preferences, initializer); the platform runs it the first time the
 * default preferences of the plug-in are read.
 */
public class WideDebuggerPreferenceInitializer extends AbstractPreferenceInitializer
{
    /**
     * Writes the defaults of WideDebugger into the plug-in's preference store.
     *
     * @see AbstractPreferenceInitializer#initializeDefaultPreferences()
     */
    public void initializeDefaultPreferences()
    {
        // The store is the one of the plug-in returned by Plugin.getDefault(), and WideDebugger
        // decides which keys and default values are set.
        WideDebugger.initializeDefaultPreferences(Plugin.getDefault().getPreferenceStore());
    }
}
