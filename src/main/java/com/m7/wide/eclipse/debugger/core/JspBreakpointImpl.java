package com.m7.wide.eclipse.debugger.core;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.Breakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * <code>JspBreakpointImpl<code> is an <code>IBreakpoint</code>
 * representing JSP-based breakpoints. In order to achieve this, it
 * implements the methods specified by the <code>JspBreakpoint<code> interface.
 * 
 * @see IBreakpoint
 * @see JspBreakpoint
 */
public class JspBreakpointImpl extends Breakpoint implements JspBreakpoint {

	/**
	 * <code>EXPIRED</code> is used for retrieving the expired status of the breakpoint.
	 * <p>
	 * The value of this attribute is a <code>Boolean</code>.
	 */
	protected static final String EXPIRED = "org.eclipse.jdt.debug.core.expired"; //$NON-NLS-1$
	/**
	 *  The number of times this breakpoint has been hit during the
	 * lifetime of the debug target it belongs to.
	 *  <p>This attribute is used in Java breakpoint markers.
	 * The value of this attribute is an integer.
	 */
	protected static final String HIT_COUNT = "org.eclipse.jdt.debug.core.hitCount"; //$NON-NLS-1$
	/**
	 * Visibility and scope of this breakpoint. 
	 * <p>
	 * This attribute is used in Java breakpoint markers. The value of this
	 * attribute is an integer.
	 *
	 * @see #SUSPEND_VM
	 * @see #SUSPEND_THREAD
	 */
	protected static final String SUSPEND_POLICY = "org.eclipse.jdt.debug.core.suspendPolicy"; //$NON-NLS-1$

	//TODO: Find a better way to deal with installed status
	/**
	 * Whether the breakpoint is installed.
	 */
	private boolean mInstalled = false;

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.debug.core.model.IBreakpoint#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		// This is the same identifier that lineBreakpointExists uses to query the breakpoint
		// manager, so the two must stay in step.
		return JspDebugModel.getIdentifier();
	}

	/**
	 * Adds this breakpoint to the breakpoint manager, or marks it as not
	 * registered.
	 */
	protected void register(boolean register) throws CoreException {
		// Only true hands the breakpoint to the platform manager. False only marks it
		// unregistered, so the marker exists but the manager does not list it.
		if (register) {
			DebugPlugin.getDefault().getBreakpointManager().addBreakpoint(this);
		} else {
			setRegistered(false);
		}
	}

	/**
	 * Runs the given runnable in the workspace.
	 * 
	 * @param wr
	 *            The runnable to execute
	 */
	protected void run(IWorkspaceRunnable wr) throws DebugException {
		try {
			// Running as one workspace operation batches the marker changes into a single
			// resource-change notification. Null means there is no progress monitor.
			ResourcesPlugin.getWorkspace().run(wr, null);
		} catch (CoreException e) {
			// The CoreException is rewrapped with its original status, so callers only have to
			// handle DebugException.
			throw new DebugException(e.getStatus());
		}
	}

	/*
	 * (non Javadoc)
	 * 
	 * @see org.eclipse.jdt.debug.core.IJavaBreakpoint#getHitCount()
	 */
	public int getHitCount() throws CoreException {
		// Returns -1 when the marker has no hit count attribute. ensureMarker fails with a
		// CoreException when no marker is attached.
		return ensureMarker().getAttribute(HIT_COUNT, -1);
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#getInstanceFilters()
	 */
	public IJavaObject[] getInstanceFilters() {
		//TODO: Define what includes a breakpoint in instance filters
		// This object should be defined in terms of limiting the scope of the
		// breakpoint somehow
		// Should be achieved ist by executing an expression on the java_thread
		// TODO: think about how to execute expressions automatically
		return null;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#getThreadFilters()
	 */
	public IJavaThread[] getThreadFilters() throws CoreException {
		//TODO: Define what includes a breakpoint in thread filters
		// This object should be defined in terms of limiting the scope of the
		// breakpoint somehow.
		// Should be achieved by executing an expression on the java_thread
		// TODO: think about how to execute expressions automatically
		return null;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#getSuspendPolicy()
	 */
	public int getSuspendPolicy() throws CoreException {
		// Defaults to SUSPEND_THREAD when the marker stores no policy.
		return ensureMarker().getAttribute(SUSPEND_POLICY,
				JspBreakpoint.SUSPEND_THREAD);
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#isInstalled()
	 */
	public boolean isInstalled() {
		// The installed status lives only in this field and is never written to the marker, so a
		// breakpoint recreated from its marker starts as not installed.
		return mInstalled;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JspBreakpoint#setInstalled(boolean)
	 */
	public void setInstalled(boolean installed) {
		mInstalled = installed;
	}
}
