/*
 * Toggle action that supplies its own preference key and a default of true to the inherited toggle
 * handling, then applies the checked state to the advisor view's word wrap after that handling
 * runs.
 */
package com.m7.wide.eclipse.debugger.ui.views.advisor;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.views.JspViewToggleAction;

import org.eclipse.jface.action.IAction;

public class WordWrapAction extends JspViewToggleAction
{
    public final static String PREF_ADVISOR_VIEW_WORD_WRAP=WideDebugger.getUniqueIdentifier()+".ADVISOR_VIEW_WORD_WRAP"; //$NON-NLS-1$

    @Override
	protected String getPreferenceKey()
    {
        return PREF_ADVISOR_VIEW_WORD_WRAP;
    }

    @Override
	public void run(IAction action)
    {
        super.run(action);
        
        ((AdvisorView)getView()).toggleWordWrap(action.isChecked());
    }

    @Override
	protected boolean getDefaultValue()
    {
        return true;
    }
}
