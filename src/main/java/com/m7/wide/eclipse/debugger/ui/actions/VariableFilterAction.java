/*
 * Ties a view toggle to a ViewerFilter: the same object is both the action delegate and the
 * filter. The viewer asks it through select which elements to show, while the action changes
 * mValue. init(IViewPart) loads the stored state, checks the proxy action to match and installs
 * the filter. Each run copies the action's checked state in, stores and saves it, and refreshes
 * the viewer so that select runs again with the new value.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.debug.ui.IDebugView;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Check-box view action that is also a filter of its view's viewer. The checked state is kept
 * in the plug-in preferences under getPreferenceKey; subclasses decide in select what the state
 * hides.
 */
public abstract class VariableFilterAction extends ViewerFilter implements IViewActionDelegate, IActionDelegate2 {

	/**
	 * The view this action belongs to.
	 */
	private IViewPart mView;

	/**
	 * The proxy action of the workbench; set by init(IAction), which the workbench calls before
	 * init(IViewPart).
	 */
	private IAction mAction;

	/**
	 * The current state of the toggle.
	 */
	private boolean mValue;

	/**
	 * @see IActionDelegate2#init(IAction)
	 */
	public void init(IAction action) {
		mAction = action;
	}

	/**
	 * Starts from the stored preference and installs this filter on the view's viewer.
	 * 
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	public void init(IViewPart view) {
		mView = view;
		// A key with no stored and no default value reads as false, so the toggle then starts off.
		setValue(getPreferenceStore().getBoolean(getPreferenceKey()));
		// The check mark is set from the loaded preference, so the button and the filter agree
		// from the start.
		mAction.setChecked(getValue());
		StructuredViewer viewer = getStructuredViewer();
		if (viewer != null) {
			// When the view has no structured viewer, the filter is not installed here; each run
			// tries again.
			viewer.addFilter(this);
		}
	}

	/**
	 * Takes the new state, stores and saves it, and filters the viewer again (installing this
	 * filter if it is not installed yet).
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// The state is taken before the viewer check, so it changes even when there is no viewer,
		// although nothing is stored then.
		setValue(action.isChecked());
		final StructuredViewer viewer = getStructuredViewer();
		if (viewer == null) {
			return;
		}
		BusyIndicator.showWhile(viewer.getControl().getDisplay(), new Runnable() {
			public void run() {
				IPreferenceStore store = getPreferenceStore();
				store.setValue(getPreferenceKey(), getValue());
				// Saved at once, so the choice outlives the current session.
				WideDebugger.savePreferences();
				if (isInstalled(viewer)) {
					// refresh makes the viewer call select again on every element, using the new
					// value.
					viewer.refresh();
				} else {
					// StructuredViewer.addFilter refreshes the viewer itself, so this path needs
					// no separate refresh.
					viewer.addFilter(VariableFilterAction.this);
				}
			}
		});
	}

	/**
	 * Whether this filter is among the viewer's filters.
	 */
	private boolean isInstalled(StructuredViewer viewer) {
		ViewerFilter[] filters = viewer.getFilters();
		for (int i = 0; i < filters.length; i++) {
			// Compared by identity, since this very instance is the filter that init added.
			if (filters[i] == this) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see IActionDelegate2#runWithEvent(IAction, Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		// The event is ignored, so running with and without an event behaves the same.
		run(action);
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * @see IActionDelegate2#dispose()
	 */
	public void dispose() {
	}

	/**
	 * Returns the plug-in preference store.
	 * 
	 * @return the preference store holding the filter state
	 */
	protected IPreferenceStore getPreferenceStore() {
		return WideDebugger.getPreferenceStore();
	}

	/**
	 * Returns the view this action belongs to.
	 * 
	 * @return the view
	 */
	protected IViewPart getView() {
		return mView;
	}

	/**
	 * The viewer of the view when the view is a debug view with a structured viewer, otherwise
	 * null.
	 * 
	 * @return the viewer to filter, or null
	 */
	protected StructuredViewer getStructuredViewer() {
		// The view is reached through an adapter; a view that yields no IDebugView leads to null.
		IDebugView view = (IDebugView)getView().getAdapter(IDebugView.class);
		if (view != null) {
			Viewer viewer = view.getViewer();
			if (viewer instanceof StructuredViewer) {
				return (StructuredViewer)viewer;
			}
		}
		return null;
	}

	/**
	 * Returns the current state of the toggle.
	 * 
	 * @return whether the toggle is on
	 */
	protected boolean getValue() {
		return mValue;
	}

	/**
	 * Sets the current state of the toggle.
	 * 
	 * @param value whether the toggle is on
	 */
	protected void setValue(boolean value) {
		mValue = value;
	}

	/**
	 * Returns the preference key the state is stored under.
	 * 
	 * @return the preference key
	 */
	protected abstract String getPreferenceKey();
}
