/*
 * Action that empties the streams view. It resets the view's stored output and then clears the
 * viewer's document, with a busy cursor shown on the viewer's display while this runs.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.jstudio.Plugin;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.custom.BusyIndicator;

public class ClearOutputAction extends Action {
	private StreamsView mStreamsView;
	
	public ClearOutputAction(StreamsView viewer) {
		super(StreamsMessages.getString("ClearOutputAction.title")); //$NON-NLS-1$
		mStreamsView = viewer;
		setToolTipText(StreamsMessages.getString("ClearOutputAction.toolTipText")); //$NON-NLS-1$
		setHoverImageDescriptor(Plugin.getImageDescriptor("full/clcl16/clear_co.gif"));
		setDisabledImageDescriptor(Plugin.getImageDescriptor("full/dlcl16/clear_co.gif")); //$NON-NLS-1$
		setImageDescriptor(Plugin.getImageDescriptor("full/elcl16/clear_co.gif")); //$NON-NLS-1$
	}
	
	public void run() {
		BusyIndicator.showWhile(mStreamsView.getViewer().getControl().getDisplay(),
				new Runnable() {
					public void run() {
						// cleanOutput clears the stored text and frame first. The next collected
						// output is then shown in full rather than compared against the old text.
						mStreamsView.cleanOutput();
						((StreamsViewer)mStreamsView.getViewer()).clearDocument();
					}
		});
	}			
}
