package com.m7.wide.eclipse.debugger.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.model.ILineBreakpoint;

/**
 * <p>
 * <code>JspLineBreakpoint</code> is aimed at representing Java-like breakpoints for JSP code.
 * </p>
 * <p>
 * This interface has been derived from <code>org.eclipse.jdt.debug.core.IJavaLineBreakpoint</code>,
 * along with <code>JspBreakpoint</code>, the superinterface that replaces <code>IJavaLineBreakpoint</code>
 * </p>
 */
public interface JspLineBreakpoint extends JspBreakpoint, ILineBreakpoint {

	/**
	 * The marker type used when storing JSP line breakpoints on Eclipse.
	 */
	String JSP_LINE_BREAKPOINT = "com.m7.nitrox.debugger.jspLineBreakpointMarker"; //$NON-NLS-1$
	/**
	 * Breakpoint marker attribute (type <code>String</code>) storing the
	 * source name attribute of a breakpoint.
	 */
	String SOURCE_NAME= "com.m7.wide.eclipse.debugger.sourceName"; //$NON-NLS-1$

	/**
	 * Returns the line number of this Jsp line breakpoint. (the one understood by Wide)
	 *
	 * @return the line number this breakpoint is set at
	 */
	int getLineNumber() throws CoreException;

	/**
	 * JspLineBreakpointImpl always returns null, because conditions are not supported.
	 */
	public String getCondition() throws CoreException;

	/**
	 * Always false in JspLineBreakpointImpl, so any stored condition is ignored.
	 */
	public boolean isConditionEnabled();

	/**
	 * Returns the file name for the JSP file of this line breakpoint
	 * @return the JSP file name of this line breakpoint
	 */
	public String getFileName() throws CoreException;

	/**
	 * Return the source path from the breakpoint marker
	 * @return the source path, or null if none is stored
	 * @throws CoreException
	 */
	public String getSourcePath() throws CoreException;
}
