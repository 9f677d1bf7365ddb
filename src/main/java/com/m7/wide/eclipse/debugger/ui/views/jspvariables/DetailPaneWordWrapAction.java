/*
 * Toggle action that stores a word-wrap setting for the JSP variables detail pane under its own
 * preference key, off by default, and applies the checked state to the view when run.
 */
package com.m7.wide.eclipse.debugger.ui.views.jspvariables;

import com.m7.wide.eclipse.debugger.ui.views.JspViewToggleAction;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.IAction;

public class DetailPaneWordWrapAction extends JspViewToggleAction {
	public static final String PREF_JSP_DETAIL_PANE_WORD_WRAP= IDebugUIConstants.PLUGIN_ID + ".jsp_detail_pane_word_wrap"; //$NON-NLS-1$

    protected String getPreferenceKey() {
		return PREF_JSP_DETAIL_PANE_WORD_WRAP;
	}

	public void run(IAction action) {
		// The superclass handles the toggle first, then the view gets the action's checked state.
		super.run(action);
		((JspVariablesView)getView()).toggleDetailPaneWordWrap(action.isChecked());
	}

	@Override
	protected boolean getDefaultValue() {
		return false;
	}
}
