/*
 * Part of the start of the runtime, not of the plug-in (see WorkbenchApplication).
 */
package com.m7.nitrox.runtime.ide;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.ide.IDEInternalWorkbenchImages;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.ide.model.WorkbenchAdapterBuilder;

import org.osgi.framework.Bundle;

/**
 * The IDE's part of the workbench: the workspace root as page input, resource adapters, the IDE's
 * shared images, the Debug perspective first, the workspace saved on exit.
 */
public class IdeWorkbenchAdvisor extends WorkbenchAdvisor {

    /** The perspective a new window opens. */
    public static final String DEBUG_PERSPECTIVE_ID = "org.eclipse.debug.ui.DebugPerspective";

    /**
     * The IDE's shared images that its views, wizards and resource adapters ask the workbench for (the
     * Problems view its severities), each with its icon under icons/full/ of org.eclipse.ui.ide.
     */
    private static final String[][] IDE_IMAGES = {
        { IDE.SharedImages.IMG_OBJ_PROJECT, "obj16/prj_obj.gif" },
        { IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED, "obj16/cprj_obj.gif" },
        { IDE.SharedImages.IMG_OPEN_MARKER, "elcl16/gotoobj_tsk.gif" },
        { IDE.SharedImages.IMG_OBJS_TASK_TSK, "obj16/taskmrk_tsk.gif" },
        { IDE.SharedImages.IMG_OBJS_BKMRK_TSK, "obj16/bkmrk_tsk.gif" },
        { IDEInternalWorkbenchImages.IMG_OBJS_ERROR_PATH, "obj16/error_tsk.gif" },
        { IDEInternalWorkbenchImages.IMG_OBJS_WARNING_PATH, "obj16/warn_tsk.gif" },
        { IDEInternalWorkbenchImages.IMG_OBJS_INFO_PATH, "obj16/info_tsk.gif" },
        { IDEInternalWorkbenchImages.IMG_OBJS_COMPLETE_TSK, "obj16/complete_tsk.gif" },
        { IDEInternalWorkbenchImages.IMG_OBJS_INCOMPLETE_TSK, "obj16/incomplete_tsk.gif" },
        { IDEInternalWorkbenchImages.IMG_ETOOL_PROBLEM_CATEGORY, "etool16/problem_category.gif" },
        { IDEInternalWorkbenchImages.IMG_ELCL_QUICK_FIX_ENABLED, "elcl16/smartmode_co.gif" },
        { IDEInternalWorkbenchImages.IMG_DLCL_QUICK_FIX_DISABLED, "dlcl16/smartmode_co.gif" },
        { IDEInternalWorkbenchImages.IMG_ETOOL_NEXT_NAV, "etool16/next_nav.gif" },
        { IDEInternalWorkbenchImages.IMG_ETOOL_PREVIOUS_NAV, "etool16/prev_nav.gif" },
        { IDEInternalWorkbenchImages.IMG_ETOOL_SEARCH_SRC, "etool16/search_src.gif" },
        { IDEInternalWorkbenchImages.IMG_ETOOL_BUILD_EXEC, "etool16/build_exec.gif" },
        { IDEInternalWorkbenchImages.IMG_LCL_FLAT_LAYOUT, "elcl16/flatLayout.gif" },
        { IDEInternalWorkbenchImages.IMG_LCL_HIERARCHICAL_LAYOUT, "elcl16/hierarchicalLayout.gif" },
        { IDEInternalWorkbenchImages.IMG_WIZBAN_NEWPRJ_WIZ, "wizban/newprj_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_WIZBAN_NEWFOLDER_WIZ, "wizban/newfolder_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_WIZBAN_NEWFILE_WIZ, "wizban/newfile_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_WIZBAN_IMPORTDIR_WIZ, "wizban/importdir_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_WIZBAN_IMPORTZIP_WIZ, "wizban/importzip_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_WIZBAN_EXPORTDIR_WIZ, "wizban/exportdir_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_WIZBAN_EXPORTZIP_WIZ, "wizban/exportzip_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_DLGBAN_SAVEAS_DLG, "wizban/saveas_wiz.png" },
        { IDEInternalWorkbenchImages.IMG_DLGBAN_QUICKFIX_DLG, "wizban/quick_fix.png" } };

    /**
     * Registers the workbench adapters of resources, declares the IDE's shared images and keeps the
     * window layout between runs.
     * 
     * @param configurer the workbench configurer
     */
    public void initialize(IWorkbenchConfigurer configurer) {
        // super.initialize comes first so the advisor holds its configurer before the steps below.
        super.initialize(configurer);
        // The window layout and open views are saved on exit and restored on the next start.
        configurer.setSaveAndRestore(true);
        // These adapters give resources their labels and icons in the workbench's views.
        WorkbenchAdapterBuilder.registerAdapters();
        // The images are loaded from the org.eclipse.ui.ide bundle.
        Bundle ide = Platform.getBundle(IDEWorkbenchPlugin.IDE_WORKBENCH);
        for (int i = 0; i < IDE_IMAGES.length; i++) {
            // Each key is declared with the icon at icons/full/<path> in that bundle, for example
            // IMG_OBJ_PROJECT with icons/full/obj16/prj_obj.gif. The last argument marks the image
            // as shared, so any part can ask for it.
            configurer.declareImage(IDE_IMAGES[i][0],
                ImageDescriptor.createFromURL(FileLocator.find(ide, new Path("icons/full/" + IDE_IMAGES[i][1]), null)), true);
        }
    }

    /**
     * @return the Debug perspective
     */
    public String getInitialWindowPerspectiveId() {
        // The workbench asks for this when a window opens with no saved layout to restore.
        return DEBUG_PERSPECTIVE_ID;
    }

    /**
     * @return the workspace root, the input of every page
     */
    public IAdaptable getDefaultPageInput() {
        // Every page takes the workspace root as its input.
        return ResourcesPlugin.getWorkspace().getRoot();
    }

    /**
     * Gives the advisor of each workbench window.
     * 
     * @param configurer the window configurer
     * @return a new {@link IdeWindowAdvisor}
     */
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        // Called once for each window, before preWindowOpen.
        return new IdeWindowAdvisor(configurer);
    }

    /**
     * Saves the workspace before the workbench closes; an error is logged and does not stop the exit.
     * 
     * @return true
     */
    public boolean preShutdown() {
        try {
            // A full save of the workspace, with no progress monitor.
            ResourcesPlugin.getWorkspace().save(true, null);
        } catch (CoreException e) {
            IDEWorkbenchPlugin.log("Saving the workspace failed", e.getStatus());
        }
        // true lets the shutdown continue, whether or not the save succeeded.
        return true;
    }
}
