/*
 * Looks up the launch configuration type by its id through the debug plug-in's launch manager. It
 * then checks that the type is public, supports both run and debug modes, and that asking it for
 * its debug delegate gives an object of the expected class name.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.junit.Test;

/**
 * The plug-in's web-application launch type is registered with the launch manager, public, for run
 * and debug, and its delegate loads.
 */
public class LaunchTypeTest {

    static final String TYPE = "com.m7.nitrox.WebAppLaunchConfigurationType";

    @Test
    public void webApplicationLaunchTypeIsRegisteredWithItsDelegate() throws Exception {
        // getLaunchConfigurationType gives null for an unknown id, which the next assertion turns
        // into a message naming the id.
        ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE);
        assertNotNull(TYPE + " is not registered", type);
        assertTrue(type.isPublic());
        assertTrue(type.supportsMode("run"));
        assertTrue(type.supportsMode("debug"));
        // Only the debug delegate is fetched, and it is checked by class name only.
        assertEquals("com.m7.wide.eclipse.debugger.launch.WebAppLaunchConfigurationDelegate",
            type.getDelegate("debug").getClass().getName());
    }
}
