/*
 * Toggles whether the variables view shows source types. It records the checked state, writes and
 * saves it as a preference, refreshes the viewer, and then reselects the top frame of the thread
 * that was selected before. The thread is resolved before the busy indicator runs: a frame maps to
 * its thread, and anything that is not a DebuggerJavaThread becomes null, which skips reselection.
 * Reselection and the resume/suspend event pair are queued with asyncExec, so they run on the UI
 * thread after the refresh runnable has finished.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebuggerJavaThread;
import com.m7.wide.eclipse.debugger.core.JavaFrame;
import com.m7.wide.eclipse.debugger.core.WideJavaStackFrame;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Toggles whether the source type is to be shown in variables view
 *
 */
public class ShowSourceTypeAction extends VariableFilterAction
{	
	protected String getPreferenceKey ( )
	{
		return WideDebugger.PREF_SHOW_SOURCE_TYPE;
	}

	public boolean select (Viewer viewer, Object parentElement, Object element)
	{
		return true;
	}
	
	public void run (IAction action)
	{			
		setValue(action.isChecked());
		final StructuredViewer viewer = getStructuredViewer();
		final IDebugView view = (IDebugView)getView().getAdapter(IDebugView.class);
		if (view != null) {
			IStructuredSelection selection = getSelection();
			// getView() was already used above, so getSelection returns a non-null selection here;
			// an empty one gives a null first element.
			Object element = selection.getFirstElement();
			// A selected stack frame stands for its thread, so either a frame or a thread can be
			// re-selected after the refresh; an exception frame's stub stands for its JSP thread.
			if (element instanceof WideJavaStackFrame) {
				element = ((WideJavaStackFrame)element).getWideThread();
			} else if (element instanceof JavaFrame) {
				element = ((JavaFrame)element).getThread();
			}
			// A null element or any other type ends up as null, which turns off the reselection
			// step below.
			if (!(element instanceof DebuggerJavaThread)) {
				element = null;
			}
			
			final DebuggerJavaThread thread = (DebuggerJavaThread)element;
			
			BusyIndicator.showWhile(viewer.getControl().getDisplay(), new Runnable() {
				public void run ()
				{
					IPreferenceStore p = getPreferenceStore(); 
					p.setValue(getPreferenceKey(), getValue());
					WideDebugger.savePreferences();
					viewer.refresh();	
						
					if (thread != null) {
						try {
							// If getTopStackFrame throws, the error is only logged; the preference
							// is already saved and the viewer refreshed.
							final Object frame = thread.getTopStackFrame();
							if (frame != null) {
								Shell s = view.getSite().getShell();
								if (s != null) {
									Display d = s.getDisplay();
									if (d != null) {
										// Deferred so the selection change runs after this
										// runnable and the refresh complete.
										d.asyncExec(new Runnable() {
											public void run() {
												// Passing true also reveals the frame, scrolling it
												// into view.
												viewer.setSelection(new StructuredSelection(frame), true);
												
												//fire a resume followed by a suspend so the views refresh the thread
												thread.fireEvent(new DebugEvent(thread, DebugEvent.RESUME, DebugEvent.STEP_OVER));
												thread.fireEvent(new DebugEvent(thread, DebugEvent.SUSPEND, DebugEvent.STEP_OVER));
											}
										});
									}
								}
							}
						} catch (DebugException e) {
							WideDebugger.log(e);
						}
					}
				}
			});
		}
	}
	
	
	/**
	 * Reads the selection from the view site's selection provider. A non-structured selection
	 * becomes StructuredSelection.EMPTY, and null is returned only when no view is set.
	 */
	protected IStructuredSelection getSelection()
	{
		if (getView() != null) {
			ISelection s = getView().getViewSite().getSelectionProvider().getSelection();
			if (s instanceof IStructuredSelection) {
				return (IStructuredSelection)s;
			}
			return StructuredSelection.EMPTY;
		}
		
		return null;
	}
}
