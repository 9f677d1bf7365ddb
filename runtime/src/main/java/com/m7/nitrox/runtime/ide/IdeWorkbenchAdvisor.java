/*
 * Part of the start of the runtime, not of the plug-in (see WorkbenchApplication).
 */
package com.m7.nitrox.runtime.ide;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.ide.model.WorkbenchAdapterBuilder;

/**
 * The IDE's part of the workbench: the workspace root as page input, resource adapters, the Debug
 * perspective first, the workspace saved on exit.
 */
public class IdeWorkbenchAdvisor extends WorkbenchAdvisor {

    /** The perspective a new window opens. */
    public static final String DEBUG_PERSPECTIVE_ID = "org.eclipse.debug.ui.DebugPerspective";

    /**
     * Registers the workbench adapters of resources and keeps the window layout between runs.
     * 
     * @param configurer the workbench configurer
     */
    public void initialize(IWorkbenchConfigurer configurer) {
        super.initialize(configurer);
        configurer.setSaveAndRestore(true);
        WorkbenchAdapterBuilder.registerAdapters();
    }

    /**
     * @return the Debug perspective
     */
    public String getInitialWindowPerspectiveId() {
        return DEBUG_PERSPECTIVE_ID;
    }

    /**
     * @return the workspace root, the input of every page
     */
    public IAdaptable getDefaultPageInput() {
        return ResourcesPlugin.getWorkspace().getRoot();
    }

    /**
     * Gives the advisor of each workbench window.
     * 
     * @param configurer the window configurer
     * @return a new {@link IdeWindowAdvisor}
     */
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new IdeWindowAdvisor(configurer);
    }

    /**
     * Saves the workspace before the workbench closes; an error is logged and does not stop the exit.
     * 
     * @return true
     */
    public boolean preShutdown() {
        try {
            ResourcesPlugin.getWorkspace().save(true, null);
        } catch (CoreException e) {
            IDEWorkbenchPlugin.log("Saving the workspace failed", e.getStatus());
        }
        return true;
    }
}
