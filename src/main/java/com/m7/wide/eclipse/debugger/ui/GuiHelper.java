/*
 * Opens the JSP debugger views once per session, and only while a stored preference says the
 * debugger has not been set up before. It looks at the first workbench window's active page and
 * builds a runnable that records the preferences and then opens the views. The runnable is posted
 * to the display thread right away if that page is already in the Debug perspective. Otherwise a
 * perspective listener waits for the Debug perspective to be activated before posting it.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.jstudio.Plugin;
import com.m7.wide.webapp.WebAppPluginMetaData;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

public class GuiHelper
{
	/**
	 * Guard for the current session; it is cleared at the end of the first call whether the views
	 * were shown, deferred or skipped, so every later call returns at once.
	 */
	private static boolean mFisrtTime = true;
	public static void showJspDebuggerViews() {
		if (!mFisrtTime)
			return;

		// The preference persists across sessions but is only set to true inside the runnable, so
		// if the Debug perspective is never activated the next session tries again.
		boolean showJspView = !WideDebugger.getPreferences().getBoolean(WideDebugger.DEBUGGER_NOT_FIRST_TIME);
		if (showJspView) {
			IWorkbenchWindow[] windowArray = Plugin.getDefault().
			getWorkbench().getWorkbenchWindows();
			if (windowArray != null && windowArray.length > 0) {
				// Only the first window in the workbench's array is considered; other windows
				// never get the views.
				final IWorkbenchWindow window = windowArray[0];
				if (window != null) {
					final IWorkbenchPage page = window.getActivePage();
					if (page != null) {
						final Runnable runnable = new Runnable() {
							public void run() {
								try {
									// The preferences are written and saved before any view is
									// opened, so a PartInitException below still leaves the
									// first-time setup marked as done.
									WideDebugger.getPreferences().setValue(WideDebugger.ENABLE_ADVISOR, false);
									WideDebugger.getPreferences().setValue(WideDebugger.DEBUGGER_NOT_FIRST_TIME, true);
									WideDebugger.savePreferences();
									page.showView("com.m7.nitrox.JspVariableView");
									// The advisor view is opened only when metadata for the struts
									// web app plugin type is registered.
									WebAppPluginMetaData metaData = WebAppPluginMetaData.getMetaDataByType("com.m7.webapp.plugin.struts");
									if (metaData != null) {
										page.showView("com.m7.nitrox.AdvisorView");
									}
									// Showing the variable view again after the advisor view
									// leaves it as the active view.
									page.showView("com.m7.nitrox.JspVariableView");
								} catch (PartInitException e) {
									WideDebugger.log(e);
								}
							}
						};
                        IPerspectiveDescriptor descriptor = page.getPerspective();
                        // If the page is already in the Debug perspective, the runnable is posted
                        // at once and no listener is added.
                        if(IDebugUIConstants.ID_DEBUG_PERSPECTIVE.equals(descriptor.getId())){
							Helper.getDisplay().asyncExec(runnable);
                        }
                        else {
						  window.addPerspectiveListener(new IPerspectiveListener() {
							public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
								if (IDebugUIConstants.ID_DEBUG_PERSPECTIVE.equals(perspective.getId())) {
									// Run in the context of the Display instead of the current
									// thread, in order to be sure that it runs in the GUI thread.
									// Use asyncExec in order to not lock the perspective listener
									Helper.getDisplay().asyncExec(runnable);
									// The listener removes itself after the first activation of
									// the Debug perspective, so the runnable is posted at most
									// once through it.
									window.removePerspectiveListener(this);
								}
							}

							public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {
							}
						  });
                        }

					}
				}
			}
		}
		mFisrtTime = false;
	}

}
