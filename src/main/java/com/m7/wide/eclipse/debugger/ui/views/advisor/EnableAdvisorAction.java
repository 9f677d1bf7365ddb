/*
 * Check-box action that turns the advisor on or off by storing its state in the debugger
 * preferences under the ENABLE_ADVISOR key. The constructor reads the stored value, and every
 * later change through run or setChecked writes the new value and saves the preferences at once.
 */
package com.m7.wide.eclipse.debugger.ui.views.advisor;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.JspDebuggerImages;

import org.eclipse.jface.action.Action;

public class EnableAdvisorAction extends Action
{
	private AdvisorView mAdvisorView;

    public EnableAdvisorAction(AdvisorView view)
    {
        super(AdvisorMessages.getString("EnableAdvisorAction.Enable_&Struts_Exceptions"),AS_CHECK_BOX); //$NON-NLS-1$
        setAdvisorView(view);
        // super.setChecked is called here so that setting the initial state from preferences does
        // not write the same value straight back.
        super.setChecked(WideDebugger.getPreferences().getBoolean(WideDebugger.ENABLE_ADVISOR));
        setToolTipText(AdvisorMessages.getString("EnableAdvisorAction.Enable_Struts_Exceptions_Tooltip")); //$NON-NLS-1$
        setImageDescriptor(JspDebuggerImages.getImageDescriptor("IMG_ELCL_ENABLE_ADVISOR"));
        setDisabledImageDescriptor(JspDebuggerImages.getImageDescriptor("IMG_DLCL_ENABLE_ADVISOR"));
        setHoverImageDescriptor(JspDebuggerImages.getImageDescriptor("IMG_LCL_ENABLE_ADVISOR"));
        // AdvisorView.initActionState compares against this id to skip the default state
        // initialisation for this action.
        setId(WideDebugger.getUniqueIdentifier()+".EnableAdvisorAction"); //$NON-NLS-1$
    }

    @Override
	public void run()
    {
    	// For a check-box action the framework flips the check state before run, so isChecked
    	// already holds the new value.
    	toggleEnableAdvisor(isChecked());
    }
    
    private void toggleEnableAdvisor(boolean checked) {
    	WideDebugger.getPreferences().setValue(WideDebugger.ENABLE_ADVISOR,checked);
    	WideDebugger.savePreferences();
    }

    @Override
	public void setChecked(boolean checked) {
    	super.setChecked(checked);
    	toggleEnableAdvisor(checked);
    }
    
    protected AdvisorView getVariablesView() {
		return mAdvisorView;
	}

	protected void setAdvisorView(AdvisorView advisorView) {
		mAdvisorView=advisorView;
	}

}
