/*
 * Sets up the Ant publishing launch so the JVM gets -Duser.install.root pointing at the runtime's
 * wasProfile property. When no profile is set, it points at wasHome instead.
 */
package com.bea.wstudio.debugger.websphere;

import com.bea.wstudio.debugger.WebAppAntPublisher;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

public class AntPublisher extends WebAppAntPublisher{

	protected void setupAntLaunchConfiguration(ILaunchConfigurationWorkingCopy wc) {
		// A profile takes precedence over the home, and the VM arguments attribute is replaced
		// rather than appended to.
		String wasProfile = (String)getServerRuntime().getServerInstanceProperties().get("wasProfile");
		if(wasProfile != null){
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
				"-Duser.install.root=" + wasProfile);
		}
		else{
			String wasHome = (String)getServerRuntime().getServerInstanceProperties().get("wasHome");
			wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS,
				"-Duser.install.root=" + wasHome);
		}
	}
}
