/*
 * Toggle action that keeps the checked state under the server-internal-classes preference key,
 * stores and saves it, then refreshes the viewer. Its filter accepts every element, so it hides
 * nothing itself; the preference only matters to code that reads it during the refresh.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * Toggles whether server internal classes are shown
 *
 */
public class ShowServerInternalClassesAction extends VariableFilterAction
{	
	protected String getPreferenceKey ( )
	{
		return WideDebugger.PREF_SHOW_SERVER_INTERNAL_CLASSES;
	}
	
	/**
	 * Returns true for each element, so this filter never removes anything from the view.
	 */
	public boolean select (Viewer viewer, Object parentElement, Object element)
	{
		return true;
	}
	
	public void run (IAction action)
	{
		setValue(action.isChecked());
		final StructuredViewer viewer = getStructuredViewer();
		IDebugView view = (IDebugView)getView().getAdapter(IDebugView.class);
		// Storing, saving and refreshing happen only when the part adapts to IDebugView; otherwise
		// only the inherited value is updated.
		if (view != null) {
			BusyIndicator.showWhile(viewer.getControl().getDisplay(), new Runnable() {
				public void run ()
				{
					IPreferenceStore p = getPreferenceStore(); 
					// The value is stored and saved before the refresh, so anything reading the
					// preference during the refresh sees the new setting.
					p.setValue(getPreferenceKey(), getValue());
					WideDebugger.savePreferences();
					viewer.refresh();
				}
			});
		}
	}
}
