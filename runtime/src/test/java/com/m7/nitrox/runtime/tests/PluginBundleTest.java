/*
 * Checks that the two bundles resolve and can be started to ACTIVE. The activator class is then
 * loaded through the plug-in bundle's own class loader and called by reflection for its singleton
 * and its library folder. The shared helper resolved either returns the resolved bundle or fails
 * with the OSGi resolver's errors, so a manifest problem shows up as its reason rather than as a
 * null bundle.
 */
package com.m7.nitrox.runtime.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.service.resolver.BundleDescription;
import org.eclipse.osgi.service.resolver.ResolverError;
import org.eclipse.osgi.service.resolver.State;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * The plug-in and the stand-ins bundle resolve and start in Eclipse 3.3, so a broken manifest
 * (a missing or wrong Require-Bundle, Bundle-ClassPath, activator) fails here.
 */
public class PluginBundleTest {

    static final String PLUGIN = "com.m7.nitrox.debugger";

    static final String STUBS = "com.m7.nitrox.stubs";

    @Test
    public void pluginResolvesAndItsActivatorStarts() throws Exception {
        Bundle bundle = resolved(PLUGIN);
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());
        // The activator class is loaded through the bundle and called reflectively, so the test
        // does not link against it; getDefault must be non-null once start has run.
        Object plugin = bundle.loadClass("com.m7.wide.debugger.DebuggerPlugin").getMethod("getDefault", null).invoke(null, null);
        assertNotNull("DebuggerPlugin.getDefault() after start", plugin);
    }

    @Test
    public void stubsBundleResolvesAndStarts() throws Exception {
        Bundle bundle = resolved(STUBS);
        bundle.start();
        assertEquals(Bundle.ACTIVE, bundle.getState());
    }

    /** The JBoss controllers put lib/jb32.jar of the installed plug-in folder on the server's class path. */
    @Test
    public void libFolderOfTheInstalledPluginHoldsTheServerHelpers() throws Exception {
        Bundle bundle = resolved(PLUGIN);
        // The path returned by the static getDebuggerLibAbsPath is used as a folder, and the
        // assertion message names the jar path that was checked.
        String lib = (String) bundle.loadClass("com.m7.wide.debugger.DebuggerPlugin").getMethod("getDebuggerLibAbsPath", null).invoke(null, null);
        assertTrue(lib + "/jb32.jar", new File(lib, "jb32.jar").isFile());
    }

    /**
     * Gives the bundle when it resolved; else fails with the resolver's reasons.
     */
    static Bundle resolved(String name) {
        Bundle bundle = Platform.getBundle(name);
        if (bundle != null) {
            return bundle;
        }
        // Platform.getBundle gives only resolved bundles, so for an unresolved one the framework's
        // state is read, in its non-mutable form, to tell "not installed" from "does not resolve".
        State state = Platform.getPlatformAdmin().getState(false);
        BundleDescription desc = state.getBundle(name, null);
        if (desc == null) {
            fail(name + " is not installed");
        }
        StringBuffer why = new StringBuffer(name + " does not resolve:");
        // Each resolver error is appended on its own indented line after the heading.
        ResolverError[] errors = state.getResolverErrors(desc);
        for (int i = 0; i < errors.length; i++) {
            why.append("\n  ").append(errors[i]);
        }
        fail(why.toString());
        // fail always throws, so this return only completes the method's paths.
        return null;
    }
}
