/*
 * Callbacks that a server properties control delegates to for spacers, push buttons and refreshing
 * the launch configuration dialog.
 */
package com.m7.wide.eclipse.debugger.launch;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public interface ServerPropertiesAdapter {
    void createVerticalSpacer(Composite comp, int colSpan);
    Button createPushButton(Composite parent, String label, Object data);
    void updateLaunchConfigurationDialog();
}
