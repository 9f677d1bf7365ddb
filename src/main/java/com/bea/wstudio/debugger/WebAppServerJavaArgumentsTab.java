/*
 * Extends the standard Java arguments launch tab with a "Use Default Arguments" checkbox whose
 * state is kept in bUseDefaultJavaArgument and saved as the USE_DEFAULT_ARGUMENTS attribute. While
 * the box is checked, the program-argument text, the buttons beside it and the VM arguments block
 * are disabled. Checking it asks the dialog's first tab to restore default arguments.
 * createControl must run before initializeFrom, which uses the checkbox.
 */
package com.bea.wstudio.debugger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.internal.debug.ui.JDIDebugUIPlugin;
import org.eclipse.jdt.internal.debug.ui.launcher.LauncherMessages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class WebAppServerJavaArgumentsTab extends JavaArgumentsTab {
    protected Button fUseDefaultArgumentButton;
	protected boolean bUseDefaultJavaArgument = true;
    /**
     * True only while resetJavaArguments runs; performApply checks it and skips writing anything
     * meanwhile.
     */
    private boolean bResetingDefaultJavaArgument = false;

    public void createControl(Composite parent) {
		super.createControl(parent);

		Font font = parent.getFont();
		Composite comp = (Composite) getControl();
        fUseDefaultArgumentButton = new Button(comp, SWT.CHECK);
		fUseDefaultArgumentButton.setText("Use Default Arguments");
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        fUseDefaultArgumentButton.setLayoutData(gd);
		fUseDefaultArgumentButton.setFont(font);
        fUseDefaultArgumentButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// Flips the stored flag rather than reading the checkbox, so the two match only
				// because initializeFrom sets both from the same value.
				bUseDefaultJavaArgument = !bUseDefaultJavaArgument;
				setControlsState();
				setDirty(true);
				updateLaunchConfigurationDialog();

				if (bUseDefaultJavaArgument)
					resetJavaArguments();
			}
		});
	}

	/**
	 * Restores the default Java arguments through the first tab of the
	 * launch configuration dialog, without applying this tab meanwhile.
	 */
    private void resetJavaArguments()
    {
        // Raised before calling the first tab so that an apply reaching this tab during the reset
        // writes nothing; cleared afterwards.
        bResetingDefaultJavaArgument = true;
        ILaunchConfigurationTab[] tabs = getLaunchConfigurationDialog().getTabs();
		// Assumes the first tab of the dialog is a WebAppServerLaunchConfigurationTab; any other
		// tab type fails this cast.
		WebAppServerLaunchConfigurationTab tab0 = (WebAppServerLaunchConfigurationTab) tabs[0];

		tab0.resetJavaArguments();
		tab0.updateWithNewServer();
        bResetingDefaultJavaArgument = false;
    }

    protected boolean isDirty()
    {
        return super.isDirty() ;
    }

    public void initializeFrom(ILaunchConfiguration configuration) {
		super.initializeFrom(configuration);
		try {
			// A configuration without the attribute yields true, so it opens with the checkbox
			// ticked and the argument fields disabled.
			bUseDefaultJavaArgument = configuration.getAttribute("USE_DEFAULT_ARGUMENTS", true);
			fUseDefaultArgumentButton.setSelection(bUseDefaultJavaArgument);
			setControlsState();
		} catch (CoreException e) {
            setErrorMessage(LauncherMessages.JavaArgumentsTab_Exception_occurred_reading_configuration___15 + e.getStatus().getMessage()); 
			JDIDebugUIPlugin.log(e);						
		}
	}

	
	private void setControlsState() {
		fPrgmArgumentsText.setEnabled(!bUseDefaultJavaArgument);
		// Every Button sharing the program-argument text's parent is switched together with the
		// text.
		Control[] controls = fPrgmArgumentsText.getParent().getChildren();
		for (int i = 0; i < controls.length; i++) {
			Control c = controls[i];
			if (c instanceof Button)
				c.setEnabled(!bUseDefaultJavaArgument);
		}
		
		fVMArgumentsBlock.setEnabled(!bUseDefaultJavaArgument);
	}
	
	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        // Returns before super.performApply, so no attribute from this tab is written during a
        // reset.
        if (bResetingDefaultJavaArgument)
            return;

		super.performApply(configuration);		
		if (bUseDefaultJavaArgument) {
			configuration.setAttribute("USE_DEFAULT_ARGUMENTS", true);
		} else {
			configuration.setAttribute("USE_DEFAULT_ARGUMENTS", false);
		}		
	}
}
