/*
 * Toggle action for word wrap in the streams view; its checked state is stored under its own
 * preference key and defaults to on.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.views.JspViewToggleAction;

import org.eclipse.jface.action.IAction;

public class WordWrapAction extends JspViewToggleAction {
    
    public static final String PREF_ADVISOR_VIEW_WORD_WRAP = WideDebugger.getUniqueIdentifier() + ".ADVISOR_VIEW_WORD_WRAP"; //$NON-NLS-1$
    
    protected String getPreferenceKey() {
        return PREF_ADVISOR_VIEW_WORD_WRAP;
    }
    
    public void run(IAction action) {
        // The superclass handles the toggle first; the view is then given the action's checked
        // state.
        super.run(action);
        ((StreamsView)getView()).toggleWordWrap(action.isChecked());
    }

    protected boolean getDefaultValue() {
        return true;
    }
}
