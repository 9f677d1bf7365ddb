/*
 * Classpath tab for launch configurations whose initializeFrom clears the inherited
 * fLaunchConfiguration field before the superclass initializes from the given configuration.
 */
package com.bea.wstudio.debugger;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;

public class WebAppServerJavaClasspathTab extends JavaClasspathTab { 

	public WebAppServerJavaClasspathTab() {
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		fLaunchConfiguration = null;
		super.initializeFrom(configuration);
	}
}
