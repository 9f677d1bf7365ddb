package com.m7.wide.eclipse.debugger.core;

import org.eclipse.debug.core.ILaunchConfiguration;

/**
 * By implementing this interface, source locators are able to use Wide's
 * debug target when retrieving stack frames and so not requiring Wide to
 * access them
 */
public interface JspSourceLocator {

	/**
	 * Set the DebugTarget and the associated launch configuration where Wide
	 * resides. This way the source locator will be able to asociate a frame to
	 * its JSP source file
	 * 
	 * @param dbgTarget
	 *            The debug target that runs Wide
	 * @param config
	 *            The configuration for the debug target
	 */
	public void setDebugTarget(DebugTarget dbgTarget,
			ILaunchConfiguration config);

}
