/*
 * Makes the six tabs of a server launch configuration dialog in a fixed order and binds each one
 * to the dialog before handing the array to the group.
 */
package com.bea.wstudio.debugger;

import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.EnvironmentTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;

/**
 * The tabs of a server launch: the server and project, the Java arguments, the class path, the
 * source lookup, the environment and the common settings. The server tab must come first: the
 * arguments tab restores the default arguments through it.
 */
public class WebAppServerLaunchConfigurationTabGroup extends AbstractLaunchConfigurationTabGroup {

    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        ILaunchConfigurationTab[] tabs = new ILaunchConfigurationTab[] {
                new WebAppServerLaunchConfigurationTab(),
                new WebAppServerJavaArgumentsTab(),
                new WebAppServerJavaClasspathTab(),
                new SourceLookupTab(),
                new EnvironmentTab(),
                new CommonTab() };
        // Each tab is given the dialog before setTabs, so every tab can reach the dialog as soon
        // as the group starts using it.
        for (int i = 0; i < tabs.length; i++)
            tabs[i].setLaunchConfigurationDialog(dialog);
        setTabs(tabs);
    }
}
