package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.WideDebugModel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IBreakpoint;

/**
 * Static helpers that create JSP line breakpoints and look them up in the platform breakpoint
 * manager.
 */
public class JspDebugModel {
	
	/**
	 * Adds a JSP line breakpoint to the given resource at the given line number
	 * 
	 * @param resource
	 *            the resource on which the breakpoint marker is created
	 * @param sourceName
	 *            full path of the JSP source of the breakpoint
	 * @param lineNumber
	 *            line number of the breakpoint
	 * @param charStart
	 *            character range start, 0-based, inclusive, or -1 if unspecified
	 * @param charEnd
	 *            character range end, 0-based, exclusive, or -1 if unspecified
	 * @param hitCount
	 *            the hit count for the breakpoint or -1 if unspecified
	 * @param register
	 *            whether to add this breakpoint to the breakpoint manager
	 * @param attributes
	 *            a map of breakpoint attributes, or <code>null</code> if
	 *            unspecified
	 * @return a line breakpoint
	 * @exception CoreException
	 *                if unable to create the breakpoint. Reasons include:
	 *                <ul>
	 *                <li>Lookup of breakpoint type id failed. The reason will
	 *                be contained in the exception's status.
	 *                <li>breakpoint marker creation failed. The reason will be
	 *                contained in the exception's status.
	 *                </ul>
	 */
	public static JspLineBreakpoint createLineBreakpoint(IResource resource,
			String sourceName, int lineNumber, int charStart, int charEnd,
			int hitCount, boolean register, Map attributes)
			throws CoreException {
		// A null map is replaced so that the constructor can always put attributes into it. A map
		// passed in by the caller is filled in place and so is changed.
		if (attributes == null) {
			attributes = new HashMap(10);
		}
		// The hit count is written only when it is positive; 0 and -1 both leave it out.
		return new JspLineBreakpointImpl(resource, sourceName, lineNumber,
				charStart, charEnd, hitCount, register, attributes);
	}

	/**
	 * Searches the breakpoint manager for a JSP line breakpoint on the given
	 * resource and line. Returns a matching breakpoint, or
	 * <code>null</code>.
	 * 
	 * @param resource the resource of the breakpoint
	 * @param lineNumber the line number of the breakpoint
	 * 
	 * @return a matching breakpoint, or <code>null</code> if none
	 */
	public static JspLineBreakpoint lineBreakpointExists(IResource resource, int lineNumber) {
		// Only breakpoints registered under the model identifier are searched, so one created with
		// register false is never found here.
		IBreakpoint[] breakpoints = DebugPlugin.getDefault()
				.getBreakpointManager().getBreakpoints(
						JspDebugModel.getIdentifier());
		for (int i = 0; i < breakpoints.length; i++) {
			// Other breakpoint kinds under the same model identifier are skipped.
			if (breakpoints[i] instanceof JspLineBreakpoint) {
				try {
					JspLineBreakpoint breakpoint = (JspLineBreakpoint) breakpoints[i];
					// The first match is returned; duplicates on the same resource and line are
					// not detected. A breakpoint whose marker cannot be read is skipped silently.
					if (breakpoint.getMarker().getResource().equals(resource)
							&& breakpoint.getLineNumber() == lineNumber) {
						return breakpoint;
					}
				} catch (CoreException e) {
				}
			}
		}
		return null;
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpoint#getModelIdentifier()
	 */
	public static String getIdentifier() {
		// JSP breakpoints share the Wide model identifier instead of having one of their own.
		return WideDebugModel.getModelIdentifier();
	}
}
