/*
 * Part of the start of the runtime, not of the plug-in: Eclipse 3.3's IDE application
 * (org.eclipse.ui.ide.application) is served by no registry. This application does its part: a
 * workbench window on the workspace given with -data, opening the Debug perspective.
 */
package com.m7.nitrox.runtime.ide;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The application <code>com.m7.nitrox.runtime.ide.application</code> that config.ini names: runs the
 * workbench with {@link IdeWorkbenchAdvisor} until the user quits.
 */
public class WorkbenchApplication implements IApplication {

    /**
     * Creates the display and runs the workbench on it.
     * 
     * @param context the application context
     * @return {@link IApplication#EXIT_RESTART} when the workbench asked for a restart, else
     *         {@link IApplication#EXIT_OK}
     */
    public Object start(IApplicationContext context) throws Exception {
        // The display is made before the workbench, which runs its event loop on it.
        Display display = PlatformUI.createDisplay();
        try {
            // The call blocks until the workbench closes.
            int code = PlatformUI.createAndRunWorkbench(display, createAdvisor());
            // The platform restarts when given EXIT_RESTART; any other workbench return code ends
            // with EXIT_OK.
            return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
        } finally {
            // The display is disposed even when the workbench throws.
            display.dispose();
        }
    }

    /**
     * Gives the advisor the workbench runs with.
     * 
     * @return a new {@link IdeWorkbenchAdvisor}
     */
    protected IdeWorkbenchAdvisor createAdvisor() {
        // A subclass can override this to run the same start with another advisor.
        return new IdeWorkbenchAdvisor();
    }

    /**
     * Closes the workbench when the platform stops the application.
     */
    public void stop() {
        // When the workbench is not running, there is nothing to close.
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final Display display = workbench.getDisplay();
        // The workbench has to be closed on the UI thread; syncExec waits until the close has run.
        display.syncExec(new Runnable() {
            public void run() {
                // The display may have been disposed by the time the runnable runs, and then the
                // close is skipped.
                if (!display.isDisposed()) {
                    workbench.close();
                }
            }
        });
    }
}
