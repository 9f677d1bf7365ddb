/*
 * Static shortcuts to the running plug-in, its icons and the workspace. The class holds no state
 * and cannot be instantiated. Preferences and images come from the DebuggerPlugin activator, while
 * the workspace comes straight from the resources plug-in.
 */
package com.m7.wide.eclipse.jstudio;

import com.m7.wide.debugger.DebuggerPlugin;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Access to the running plug-in (bundle com.m7.nitrox.debugger, activator
 * {@link DebuggerPlugin}): its preferences, its images, the workbench and the workspace.
 */
public class Plugin {

    /**
     * Not to be instantiated.
     */
    private Plugin() {
    }

    /**
     * Returns the running plug-in, which holds the plug-in's preference store and preferences
     * and gives access to the workbench.
     *
     * @return the activator of com.m7.nitrox.debugger, or null when the plug-in is not started
     */
    public static AbstractUIPlugin getDefault() {
        // Delegates to the activator's static accessor; every caller shares one instance.
        return DebuggerPlugin.getDefault();
    }

    /**
     * Returns an image of the plug-in, from the icons folder at the root of the plug-in.
     *
     * @param name the image path under the plug-in's icons folder, for example
     *        "full/elcl16/clear_co.gif"
     * @return the image descriptor (the missing-image descriptor when there is no such image)
     */
    public static ImageDescriptor getImageDescriptor(String name) {
        // The leading "/" makes Class.getResource treat the path as absolute from the root of the
        // plug-in's class loader, so "full/elcl16/clear_co.gif" is read from
        // "/icons/full/elcl16/clear_co.gif".
        return ImageDescriptor.createFromFile(Plugin.class, "/icons/" + name);
    }

    /**
     * Returns the workspace.
     *
     * @return the workspace
     */
    public static IWorkspace getWorkspace() {
        // Needs the resources plug-in to be running.
        return ResourcesPlugin.getWorkspace();
    }
}
