/*
 * Reuses the superclass's lookup of the clicked line's breakpoints but replaces both update and
 * run, so the superclass's add and remove paths are never taken here. update caches one breakpoint
 * and sets the label, and run toggles that cached breakpoint. run therefore relies on update
 * having been called for the current click.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Ruler action of a JSP editor that enables or disables the JSP line breakpoint of the clicked
 * line; disabled when the line has none.
 */
public class EnableDisableJspBreakpointRulerAction extends ManageJspBreakpointRulerAction {

	/**
	 * The breakpoint of the clicked line, as found by the last update; null when there is none.
	 */
	private IBreakpoint mBreakpoint;

	/**
	 * Creates the action for the ruler of the given editor.
	 * 
	 * @param editor the JSP editor
	 * @param rulerInfo its vertical ruler
	 */
	public EnableDisableJspBreakpointRulerAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
		super(editor, rulerInfo);
		setText(ActionMessages.getString("EnableDisableJspBreakpointRulerAction.enable.label")); //$NON-NLS-1$
	}

	/**
	 * Takes the first breakpoint of the clicked line; the label offers to disable it when it is
	 * enabled and to enable it otherwise.
	 * 
	 * @see org.eclipse.ui.texteditor.IUpdate#update()
	 */
	public void update() {
		List breakpoints = getBreakpoints();
		// Only the first breakpoint counts; if the line holds several, the others keep their
		// state.
		mBreakpoint = breakpoints.isEmpty() ? null : (IBreakpoint)breakpoints.get(0);
		// Enablement depends only on whether a breakpoint was found; reading its state below can
		// still fail.
		setEnabled(mBreakpoint != null);
		boolean enabled = false;
		if (mBreakpoint != null) {
			try {
				enabled = mBreakpoint.isEnabled();
			} catch (CoreException e) {
				// A state that cannot be read shows the enable label.
				enabled = false;
			}
		}
		if (enabled) {
			setText(ActionMessages.getString("EnableDisableJspBreakpointRulerAction.disable.label")); //$NON-NLS-1$
		} else {
			setText(ActionMessages.getString("EnableDisableJspBreakpointRulerAction.enable.label")); //$NON-NLS-1$
		}
	}

	/**
	 * Flips the enabled state of the breakpoint found by the last update.
	 * 
	 * @see org.eclipse.jface.action.IAction#run()
	 */
	public void run() {
		if (mBreakpoint == null) {
			return;
		}
		try {
			// The state is read again here rather than taken from update, so the toggle follows
			// any change made since the label was set.
			mBreakpoint.setEnabled(!mBreakpoint.isEnabled());
		} catch (CoreException e) {
			ErrorDialog.openError(getEditor().getSite().getShell(),
					ActionMessages.getString("EnableDisableJspBreakpointRulerAction.error.title"), //$NON-NLS-1$
					ActionMessages.getString("EnableDisableJspBreakpointRulerAction.error.message"), //$NON-NLS-1$
					e.getStatus());
		}
	}
}
