/*
 * Holds a lazily created singleton that owns an ImageDescriptorRegistry, plus static helpers for
 * getting a Display and finding the Debug view. Callers reach the registry only through
 * getImageDescriptorRegistry, which creates the singleton and then the registry on first use and
 * returns the same instance afterwards. getView searches the workbench's pages for the Debug view.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.eclipse.jstudio.Plugin;

import org.eclipse.debug.internal.ui.ImageDescriptorRegistry;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;

public class JspDebugUiManager
{
	/**
	 * Created on the first request and reused after that; no code here disposes it.
	 */
	private ImageDescriptorRegistry mImageDescriptorRegistry;

	private static JspDebugUiManager mInstance;

	public static ImageDescriptorRegistry getImageDescriptorRegistry() {
		if (getDefault().mImageDescriptorRegistry == null)
			getDefault().mImageDescriptorRegistry = new ImageDescriptorRegistry();

		return getDefault().mImageDescriptorRegistry;
	}

	private static JspDebugUiManager getDefault() {
		if (mInstance == null)
			mInstance = new JspDebugUiManager();

		return mInstance;
	}
	/**
	 * getCurrent is non-null only on a thread that owns a display, so other threads fall back to
	 * the default display.
	 */
	public static Display getStandardDisplay() {
		Display display;

		display = Display.getCurrent();
		if (display == null)
			display = Display.getDefault();

		return display;
	}
	/**
	 * Checks the active window's active page first, then each window's active page in array order,
	 * returning the first match. It returns null if the workbench is null or no page has the Debug
	 * view.
	 */
	public static IDebugView getView() {
		IWorkbench workbench = Plugin.getDefault().getWorkbench();
		IDebugView view = null;
		if (workbench != null) {
			IWorkbenchWindow workbenchWindow = workbench.getActiveWorkbenchWindow();
			if (workbenchWindow != null) {
				IWorkbenchPage activePage = workbenchWindow.getActivePage();
				if (activePage != null) {
					IWorkbenchPart viewPart = activePage.findView(IDebugUIConstants.ID_DEBUG_VIEW);
					if (viewPart != null) {
						// If the part does not adapt to IDebugView, this returns null at once
						// without searching the other windows.
						view = (IDebugView) viewPart.getAdapter(IDebugView.class);
						return view;
					}
				} 

			}
			IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
			if (windows != null) {
				int length = windows.length;
				for (int i = 0; i < length; i++) {
					IWorkbenchPage activePage = windows[i].getActivePage();
					if (activePage != null) {
						IWorkbenchPart viewPart = activePage.findView(IDebugUIConstants.ID_DEBUG_VIEW);
						if (viewPart != null) {
							view = (IDebugView) viewPart.getAdapter(IDebugView.class);
							return view;
						}
					}
				}
			}
		}
		return null;
	}

}
