package com.m7.wide.eclipse.debugger.core;

import java.io.File;
import java.util.Map;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * <code>JspLineBreakpointImpl<code> is a
 * <code>JspLineBreakpoint</code> representing a logical
 * breakpoint on a JSP source line. Its data is stored in the
 * <code>IMarker</code> it represents.
 * 
 * @see JspLineBreakpoint
 */
public class JspLineBreakpointImpl extends JspBreakpointImpl implements
		JspLineBreakpoint {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.eclipse.debugger.core.JspLineBreakpoint#getLineNumber()
	 */
	public int getLineNumber() throws CoreException {
		// Returns -1 when the marker has no line number attribute.
		return ensureMarker().getAttribute(IMarker.LINE_NUMBER, -1);
	}

	/**
	 * Default empty contructor.
	 */
	public JspLineBreakpointImpl() {
		// The platform needs a no-argument constructor to recreate breakpoints from persisted
		// markers. No marker is created here; one is attached later.
		super();
	}

	/**
	 * Creates a new JSP line breakpoint on the provided JSP line
	 * 
	 * @param resource
	 *            The underlying resource for the line breakpoint
	 * @param fullPath
	 *            The path of the JSP file the breakpoint will target
	 * @param lineNumber
	 *            The JSP line number where the breakpoint will be register
	 * @param charStart
	 *            Begining of a range inside the specified line. This value is
	 *            meant to be negative when the reference of a range is not
	 *            desired.
	 * @param charEnd
	 *            End of a range inside the specified line. This value is meant
	 *            to be negative when the reference of a range is not desired.
	 * @param hitCount
	 *            The Eclipse-specific hit count. Only higher than zero will be
	 *            considered. A zero value won't appear in the attributes at
	 *            all.
	 * @param add
	 *            Determines if the breakpoint should be added to Platform's breakpoints
	 * @param attributes
	 *            The attributes that specific breakpoints would like to add to
	 *            this method (e.g. Hits, etc.)
	 */
	public JspLineBreakpointImpl(IResource resource, String fullPath,
			int lineNumber, int charStart, int charEnd, int hitCount,
			boolean add, Map attributes) throws DebugException {
		// Uses the JSP line breakpoint marker type. Subclasses pass their own type through the
		// protected constructor.
		this(resource, fullPath, lineNumber, charStart, charEnd, hitCount, add,
				attributes, JspLineBreakpoint.JSP_LINE_BREAKPOINT);
	}

	/**
	 * Performs the actual creation of line breakpoint with the given marker
	 * type.
	 * 
	 * @param resource
	 * @param fullPath
	 * @param lineNumber
	 * @param charStart
	 * @param charEnd
	 * @param hitCount
	 * @param add
	 * @param attributes
	 * @param markerType
	 * @throws DebugException
	 */
	protected JspLineBreakpointImpl(IResource resource, String fullPath,
			int lineNumber, int charStart, int charEnd, int hitCount,
			boolean add, Map attributes, String markerType)
			throws DebugException {
		// Creating the marker, filling its attributes and registering all run as one workspace
		// operation, so listeners never see a half-populated marker.
		IWorkspaceRunnable wr = new IWorkspaceRunnable() {
			public void run(IProgressMonitor monitor) throws CoreException {
				// The marker must be set first, because ensureMarker() below fails without one.
				setMarker(resource.createMarker(markerType));
				// The marker HAS to have a position on it according to Eclipse
				// developers
				addLineBreakpointAttributes(attributes, fullPath, // file name
						getModelIdentifier(), true, lineNumber, charStart,
						charEnd);
				// With hitCount at 0 or below, the map is left untouched.
				addHitCount(attributes, hitCount);
				// All attributes are applied in one call. Caller-supplied entries under the same
				// keys were already overwritten by the puts above.
				ensureMarker().setAttributes(attributes);
				// Registration comes last, so the manager only ever sees a complete marker.
				register(add);
			}
		};
		// Any CoreException from the runnable surfaces here as a DebugException.
		run(wr);
	}

	/**
	 * Adds the attributs common to all line breakpoints to the given map.
	 * 
	 * @param attributes
	 * @param sourceName
	 * @param modelID
	 * @param enabled
	 * @param lineNumber
	 * @param charStart
	 * @param charEnd
	 */
	public void addLineBreakpointAttributes(Map attributes,
			String sourceName, String modelID, boolean enabled, int lineNumber,
			int charStart, int charEnd) {
		// The ID attribute ties the marker to the model identifier that the manager queries filter
		// on.
		attributes.put(IBreakpoint.ID, modelID);
		attributes.put(SOURCE_NAME, sourceName);
		attributes.put(IBreakpoint.ENABLED, Boolean.valueOf(enabled));
		attributes.put(IMarker.LINE_NUMBER, new Integer(lineNumber));
		// Negative char positions are stored as given and read back as "unspecified".
		attributes.put(IMarker.CHAR_START, new Integer(charStart));
		attributes.put(IMarker.CHAR_END, new Integer(charEnd));
	}

	/**
	 * Conditional breakpoints are not supported by Wide
	 * 
	 * @return No condition as it is not supported
	 */
	public String getCondition() throws CoreException {
		return null;
	}

	/**
	 * Conditional breakpoints are not supported by Wide
	 * 
	 * @return Conditional breakpoints are not enabled. If they are present,
	 *         they will be ignored
	 */
	public boolean isConditionEnabled() {
		return false;
	}

	/**
	 * Returns the file name for the JSP file of this line breakpoint
	 * 
	 * @return The JSP file name of this line breakpoint
	 */
	public String getFileName() throws CoreException {
		// SOURCE_NAME holds the full path. Only its last segment is returned, so "a/b/page.jsp"
		// gives "page.jsp".
		String fullPath = (String) ensureMarker().getAttribute(SOURCE_NAME,
				null);
		if (fullPath != null) {
			//extract the name from the path
			File file = new File(fullPath);
			return file.getName();
		} else {
			// Null when the marker stores no source name.
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#getHitCount()
	 */
	public int getHitCount() {
		// TODO: Implement Hit Counts
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#getInstanceFilters()
	 */
	public IJavaObject[] getInstanceFilters() {
		// TODO: Implement InstanceFilters
		return null;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#getThreadFilters()
	 */
	public IJavaThread[] getThreadFilters() throws CoreException {
		// TODO: Implement ThreadFilters
		return null;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#getSuspendPolicy()
	 */
	public int getSuspendPolicy() throws CoreException {
		// TODO Define the correct value for this
		return 0;
	}

	/**
	 * Returns the start of the character range for this breakpoint.
	 * 
	 * @return the character range start, or -1 if unspecified
	 * @exception CoreException
	 *                if unable to retrieve associated markers.
	 */
	public int getCharStart() throws CoreException {
		// -1 means no character range was given.
		return ensureMarker().getAttribute(IMarker.CHAR_START, -1);
	}

	/**
	 * Same convention as getCharStart: -1 when unspecified.
	 */
	public int getCharEnd() throws CoreException {
		return ensureMarker().getAttribute(IMarker.CHAR_END, -1);
	}

	/**
	 * Returns the path of the source file associated with this JSP line 
	 * breakpoint.
	 */
	public String getSourcePath() throws CoreException {
		//The SOURCE_NAME attribute contains the original JSP file path
		String fileName = (String) ensureMarker().getAttribute(SOURCE_NAME,
				null);
		if (fileName != null) {
			File jspFile = new File(fileName);
			// Passing the path through File returns it in the platform's normalized form, not
			// necessarily exactly as stored.
			return jspFile.getPath();
		} else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		String result;
		try {
			// getFileName may return null, which prints as "null".
			result = "JSP Line Breakpoint: " + getFileName() + ":"
					+ getLineNumber();
		} catch (CoreException e) {
			// Falls back to the inherited text when the marker cannot be read.
			result = super.toString();
		}
		return result;
	}

	/**
	 * @param attributes
	 * @param hitCount
	 */
	public void addHitCount(Map attributes, int hitCount) {
		// if hitCount == -1 (UNSPIFIED_HIT_COUNT) 
		// it won't be set at all
		if (hitCount > 0) {
			// Only positive counts are stored; -1 or 0 leaves the marker without a hit count.
			attributes.put(HIT_COUNT, new Integer(hitCount));
			// The expired flag is written together with the count, so a counted breakpoint starts
			// out not expired.
			attributes.put(EXPIRED, Boolean.FALSE);
		}
	}

}
