/*
 * Keeps a toggle action's checked state in the plug-in preference store. The workbench calls
 * init(IAction) and then init(IViewPart); the second sets the check from getPreferenceValue and
 * runs the action once, so the store and the view agree from the start. Every later click goes
 * through runWithEvent to run, which writes and saves the state. Subclasses supply the key and the
 * default, and extend run.
 */
package com.m7.wide.eclipse.debugger.ui.views;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;

/**
 * Check-box view action whose state is kept in the plug-in preferences under getPreferenceKey.
 * Subclasses apply the state to their view in run, after calling super.run.
 */
public abstract class JspViewToggleAction implements IViewActionDelegate, IActionDelegate2 {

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
	 * @see IActionDelegate2#init(IAction)
	 */
	public void init(IAction action) {
		// init(IViewPart) uses this field, so it would fail had this not been called first.
		mAction = action;
	}

	/**
	 * Checks the action as stored in the preferences, or as getDefaultValue says when nothing is
	 * stored yet, and runs it once so the view starts in that state.
	 * 
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	public void init(IViewPart view) {
		mView = view;
		mAction.setChecked(getPreferenceValue());
		// This first run also writes the starting value to the store and saves it, so a default
		// value becomes a stored one.
		run(mAction);
	}

	/**
	 * Stores the checked state of the action and saves the preferences.
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		getPreferenceStore().setValue(getPreferenceKey(), action.isChecked());
		// Saved on every change of the toggle.
		WideDebugger.savePreferences();
	}

	/**
	 * @see IActionDelegate2#runWithEvent(IAction, Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		// The event is not used, so a click behaves exactly as run.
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
	 * The stored state, or getDefaultValue when the key has never been stored.
	 * 
	 * @return the state the action starts with
	 */
	protected boolean getPreferenceValue() {
		IPreferenceStore store = getPreferenceStore();
		// contains tells a value that was never stored apart from a stored false. Example: with
		// nothing stored and a default of true the result is true; a stored false gives false
		// whatever the default.
		if (store.contains(getPreferenceKey())) {
			return store.getBoolean(getPreferenceKey());
		}
		return getDefaultValue();
	}

	/**
	 * Returns the plug-in preference store.
	 * 
	 * @return the preference store holding the toggle state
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
	 * Returns the preference key the state is stored under.
	 * 
	 * @return the preference key
	 */
	protected abstract String getPreferenceKey();

	/**
	 * Returns the state used while none is stored.
	 * 
	 * @return the default state
	 */
	protected abstract boolean getDefaultValue();
}
