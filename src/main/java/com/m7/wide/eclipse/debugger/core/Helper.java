/*
 * Collects static helpers for the JSP debugger's UI and path handling. getDisplay and getShell
 * find where dialogs appear, trying the calling thread's display and then the workbench.
 * notifyUser posts information dialogs asynchronously or logs when headless, and errorDialog logs
 * a failure and shows its status. getProjectRelative maps a breakpoint's workspace path to a name
 * under the web application's content or WEB-INF folders through relativeTo.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Static helpers of the JSP debugger: the workbench display and shell, user notifications and
 * error dialogs, and the web-application relative name of a JSP resource.
 */
public class Helper
{
    /**
     * No instances: all helpers are static.
     */
    private Helper()
    {
    }

    /**
     * Returns the display of the calling UI thread, else the workbench display. Returns null when
     * the caller is not on a UI thread and no workbench runs (headless use).
     *
     * @return the display, or null
     */
    public static Display getDisplay()
    {
        Display display = Display.getCurrent();
        // Display.getCurrent is null off the UI thread. The workbench display is used only while a
        // workbench runs, so headless callers get null.
        if (display == null && PlatformUI.isWorkbenchRunning()) {
            display = PlatformUI.getWorkbench().getDisplay();
        }
        return display;
    }

    /**
     * Returns the shell to parent dialogs on: the active workbench window's shell, else the
     * display's active shell. Returns null when there is neither; dialogs then have no parent.
     *
     * @return the shell, or null
     */
    public static Shell getShell()
    {
        if (PlatformUI.isWorkbenchRunning()) {
            IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            // With no active window, such as when focus is in another application, the first
            // workbench window is used.
            if (window == null) {
                IWorkbenchWindow[] windows = PlatformUI.getWorkbench().getWorkbenchWindows();
                if (windows.length > 0) {
                    window = windows[0];
                }
            }
            if (window != null) {
                return window.getShell();
            }
        }
        // Without a workbench window, this falls back to the active shell of the display, which
        // may itself be null.
        Display display = getDisplay();
        return display != null ? display.getActiveShell() : null;
    }

    /**
     * Shows the message to the user in an information dialog, on the UI thread of
     * {@link #getDisplay()}. May be called from any thread.
     *
     * @param message the message
     * @param title the dialog title
     */
    public static void notifyUser(String message, String title)
    {
        // The display is looked up on the calling thread, so from a non-UI thread this is the
        // workbench display, or null when headless.
        notifyUser(message, title, getDisplay());
    }

    /**
     * Shows the message to the user in an information dialog, run asynchronously on the given
     * display so that the calling thread (a launch or a debug event thread) never waits for the
     * user. Without a display (headless) the message goes to the debugger log instead.
     *
     * @param message the message
     * @param title the dialog title
     * @param display the display to show the dialog on, or null
     */
    public static void notifyUser(final String message, final String title, Display display)
    {
        // In headless use the message is logged as "title: message".
        if (display == null) {
            WideDebugger.log(title + ": " + message); //$NON-NLS-1$
            return;
        }
        // asyncExec queues the runnable and returns at once. getShell runs inside it, on the UI
        // thread, so the parent is the window active when the dialog opens.
        display.asyncExec(new Runnable() {
            public void run()
            {
                MessageDialog.openInformation(getShell(), title, message);
            }
        });
    }

    /**
     * Logs the exception and shows an error dialog with its status. Call it on the UI thread.
     *
     * @param title the dialog title
     * @param message the message shown above the status
     * @param t the failure: the status of a CoreException is shown as it is
     */
    public static void errorDialog(String title, String message, Throwable t)
    {
        // The failure is logged before the dialog opens, so it is recorded even if no dialog can
        // be shown.
        WideDebugger.log(message, t);
        IStatus status;
        if (t instanceof CoreException) {
            status = ((CoreException) t).getStatus();
        } else {
            // Some exceptions carry no message, and toString then gives at least the class name.
            String text = t.getMessage() != null ? t.getMessage() : t.toString();
            // The status carries the debugger's identifier and uses ERROR both as severity and as
            // code.
            status = new Status(IStatus.ERROR, WideDebugger.getUniqueIdentifier(), IStatus.ERROR,
                    text, t);
        }
        ErrorDialog.openError(getShell(), title, message, status);
    }

    /**
     * Converts the workspace path of a JSP resource (as stored in a JSP breakpoint, e.g.
     * "/MyProject/WebContent/shop/cart.jsp") to the name the line-map manager knows the page by:
     * the path relative to the web application's content folder that holds it ("shop/cart.jsp"),
     * with the folders searched in the order the line-map manager walks them (content folders,
     * then WEB-INF folders).
     *
     * @param webApp the web application of the debug session
     * @param path the workspace path of the resource
     * @return the relative name, or an empty string when the resource is not in the web
     *         application
     */
    public static String getProjectRelative(WebApp webApp, String path)
    {
        // findMember is null when no resource exists at the path, and getLocation is null when the
        // resource has no local location; both cases give "".
        IResource resource = ResourcesPlugin.getWorkspace().getRoot().findMember(new Path(path));
        if (resource == null || resource.getLocation() == null) {
            return ""; //$NON-NLS-1$
        }
        IPath location = resource.getLocation();

        // Content folders are tried before WEB-INF folders, and the first folder that contains the
        // location decides the name.
        String name = relativeTo(webApp.getFolderMapper().getContentUrls(true), location);
        if (name == null) {
            name = relativeTo(webApp.getFolderMapper().getWebInfUrls(true), location);
        }
        return name != null ? name : ""; //$NON-NLS-1$
    }

    /**
     * Returns the location relative to the first folder that contains it, or null if none does.
     */
    private static String relativeTo(URL[] folders, IPath location)
    {
        for (int i = 0; i < folders.length; i++) {
            // Each folder URL's path is made absolute through File so it can be compared segment
            // by segment with the resource location.
            IPath root = new Path(new File(folders[i].getPath()).getAbsolutePath());
            // The segment check requires the location to lie strictly inside the folder, so the
            // folder itself never matches. For example, root /ws/p/WebContent and location
            // /ws/p/WebContent/shop/cart.jsp give "shop/cart.jsp".
            if (root.isPrefixOf(location) && root.segmentCount() < location.segmentCount()) {
                // Dropping the device and the leading separator leaves a plain relative path,
                // which toOSString writes with the platform's separator.
                return location.removeFirstSegments(root.segmentCount()).setDevice(null)
                        .makeRelative().toOSString();
            }
        }
        return null;
    }
}
