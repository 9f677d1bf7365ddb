/*
 * Toolbar and menu action that empties the advisor viewer's document, showing a busy cursor on the
 * viewer's display while it runs.
 */
package com.m7.wide.eclipse.debugger.ui.views.advisor;

import com.m7.wide.eclipse.jstudio.Plugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class ClearOutputAction extends Action {
	private AdvisorViewer mAdvisorViewer;

    public ClearOutputAction(AdvisorViewer viewer) {
        super(AdvisorMessages.getString("ClearOutputAction.title")); //$NON-NLS-1$
        mAdvisorViewer=viewer;

        setToolTipText(AdvisorMessages.getString("ClearOutputAction.toolTipText")); //$NON-NLS-1$
        // Hover, disabled and enabled images use the same file name from three folders, loaded
        // through the plugin.
        setHoverImageDescriptor(Plugin.getImageDescriptor("full/clcl16/clear_co.gif")); //$NON-NLS-1$
        setDisabledImageDescriptor(Plugin.getImageDescriptor("full/dlcl16/clear_co.gif")); //$NON-NLS-1$
        setImageDescriptor(Plugin.getImageDescriptor("full/elcl16/clear_co.gif")); //$NON-NLS-1$
   }

    @Override
	public void run()
    {
		// clearDocument also resets the text selection, so the view's selection-dependent actions
		// refresh.
		BusyIndicator.showWhile(mAdvisorViewer.getControl().getDisplay(),new Runnable() {
            public void run() {
        	    mAdvisorViewer.clearDocument();
            }
        });
    }
}
