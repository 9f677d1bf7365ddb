/*
 * Part of the start of the runtime, not of the plug-in (see WorkbenchApplication).
 */
package com.m7.nitrox.runtime.ide;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * A workbench window with menu bar, tool bar, perspective bar and status line, titled with the
 * workspace folder.
 */
public class IdeWindowAdvisor extends WorkbenchWindowAdvisor {

    /**
     * @param configurer the window configurer
     */
    public IdeWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        // The workbench calls preWindowOpen before it creates the window's controls.
        super(configurer);
    }

    /**
     * Shows the window's bars and sets its title.
     */
    public void preWindowOpen() {
        // The bar settings only take effect because they are made before the window opens.
        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();
        configurer.setShowMenuBar(true);
        configurer.setShowCoolBar(true);
        configurer.setShowPerspectiveBar(true);
        configurer.setShowStatusLine(true);
        configurer.setShowProgressIndicator(true);
        // The title reads the workspace root's location, so the workspace chosen with -data must
        // already be open when the window is made.
        configurer.setTitle("Eclipse 3.3 - " + ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString());
    }

    /**
     * @param configurer the action bar configurer
     * @return a new {@link IdeActionBarAdvisor}
     */
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        // Called by the workbench once for each window, to build that window's menus.
        return new IdeActionBarAdvisor(configurer);
    }
}
