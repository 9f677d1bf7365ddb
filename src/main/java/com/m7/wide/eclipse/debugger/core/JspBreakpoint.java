package com.m7.wide.eclipse.debugger.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * <p>
 * This interface mirrors <code>org.eclipse.jdt.debug.core.IJavaBreakpoint</code>, mainly because
 * Java breakpoints works different from other kind of breakpoints in Eclipse.
 * </p>
 * <p>
 * Normal preconditions apply.
 * </p>
 */
public interface JspBreakpoint extends IBreakpoint {

	/**
	 * Values returned by getSuspendPolicy(). JspBreakpointImpl falls back to SUSPEND_THREAD when
	 * the marker stores no policy.
	 */
	int SUSPEND_VM = 1;
	int SUSPEND_THREAD = 2;

	/**
	 * Returns the number of times this line breakpoint has been hit or 0 if the
	 * breakpoint has not been hit.
	 */
	public int getHitCount() throws CoreException;

	/**
	 * The implementations shown return null, not an empty array, so callers must check for null.
	 */
	public IJavaObject[] getInstanceFilters();

	/**
	 * As with instance filters, the implementations shown return null.
	 */
	public IJavaThread[] getThreadFilters() throws CoreException;

	public int getSuspendPolicy() throws CoreException;

	/**
	 * Determines if the breakpoint is installed in specific targets.
	 * 
	 * @return Returns whether the breakpoint is installed.
	 */
	public boolean isInstalled();

	/**
	 * Sets the breakpoint's installed status.
	 * 
	 * @param installed
	 *            The installation status of this breakpoint.
	 */
	public void setInstalled(boolean installed);
}
