/*
 * Keeps JSP source breakpoints in step with the Java breakpoints that actually suspend the
 * generated servlet code. A JSP breakpoint whose line map is known becomes one Java line
 * breakpoint per mapped Java line. Otherwise it is deferred behind an entry breakpoint on the page
 * entry method (or doTag for tag files) and installed when that entry is hit. The class listens to
 * platform breakpoint events, JDT debug events and breakpoint-manager enablement. It also creates
 * thread-filtered temporary breakpoints for step over, step into and method traps; these stay in
 * mTempBreakpointMap until clearTempBreakpoints removes them. User and deferred maps are mostly
 * accessed under a lock on mUserBreakpointMap, and temp maps under a lock on this.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.MethodFilterAttribute;
import com.m7.wide.appserver.VariableAttribute;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.core.JavaLinesCallback;
import com.m7.wide.eclipse.debugger.core.JspBreakpoint;
import com.m7.wide.eclipse.debugger.core.JspLineBreakpoint;
import com.m7.wide.webapp.WebApp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.IBreakpointManagerListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.core.search.SearchMatch;
import org.eclipse.jdt.core.search.SearchParticipant;
import org.eclipse.jdt.core.search.SearchPattern;
import org.eclipse.jdt.core.search.SearchRequestor;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaExceptionBreakpoint;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.internal.core.BinaryType;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Implements both the platform and JDT breakpoint listener contracts so the JSP layer sees user
 * edits as well as VM-side install, hit and removal events for one JspDebugTarget.
 */
public class JspBreakpointManager implements IBreakpointListener,
		IJavaBreakpointListener, IBreakpointManagerListener {

	/**
	 * Boolean marker attribute key; a temp method breakpoint carrying it as true no longer makes
	 * breakpointHit suspend when it is hit.
	 */
	private static final String IGNORE_BREAKPOINT = WideDebugger.getUniqueIdentifier() + ".IGNORE_BREAKPOINT";

	// Used for patterns matching type filter by interface
	private Set mTagInterfaceFilter;
	/**
	 * Wrapping debug target; it supplies the line map manager, JspServices, the web app
	 * configuration and the underlying JDT target, and it receives every Java breakpoint created
	 * here through breakpointAdded.
	 */
	private JspDebugTarget mJspDebugTarget;
	/**
	 * Entry method breakpoint mapped to the list of JSP breakpoints waiting for that entry to be
	 * hit; an entry is dropped when its list empties or once its deferred breakpoints are
	 * installed.
	 */
	private Map mEntryBreakpoints = new HashMap();
	/**
	 * Registered JSP breakpoints and their Java line breakpoints, in both directions; locked on
	 * itself by most callers.
	 */
	private JspBreakpointMap mUserBreakpointMap = new JspBreakpointMap();
	/**
	 * Temp Java breakpoint mapped to a project-relative JSP file name; the value is "" for an
	 * entry breakpoint turned into an ignored temp, and null for bean or custom tag entries.
	 */
	private Map mTempBreakpointMap = new HashMap();
	/**
	 * Snapshot of the temp map taken at each clearTempBreakpoints call, so isTempBreakpoint still
	 * recognises a breakpoint that was just cleared but whose hit event arrives later.
	 */
	private Map mOldTempBreakpointMap = new HashMap();
	/**
	 * Pages keyed by File, so lookups compare paths through File.equals; a page becomes dirty in
	 * resetBreakpoint and stops being dirty when one of its breakpoints is installed or hit.
	 */
	private Set mDirtyPages = Collections.synchronizedSet(new HashSet());
	private static Log mLog = LogMgr.getLog("debugger.core");

	/**
	 * Package-private; only JspDebugTarget code is expected to build it.
	 */
	JspBreakpointManager(JspDebugTarget target) {
		mJspDebugTarget = target;

		JDIDebugModel.addJavaBreakpointListener(this);

		// Every existing platform breakpoint goes through breakpointAdded once here; the
		// enablement listener is added only after this first pass.
		initializeBreakpoints();

		DebugPlugin.getDefault().getBreakpointManager()
				.addBreakpointManagerListener(this);
	}

	// jdt.debug callbacks
	public void addingBreakpoint(IJavaDebugTarget target,
			IJavaBreakpoint breakpoint) {

		// Events from other debug targets are not logged, because the JDT listener is global.
		if (mLog.isDebugEnabled()
				&& target.equals(mJspDebugTarget.getOriginalDebugTarget())) {
			reportBreakpointEvent(breakpoint, "ADDING");
		}
	}

	protected boolean handleInstallingBreakpoint(IJavaDebugTarget target,
			IJavaBreakpoint breakpoint, IJavaType type) {

		// this always returns true; no filtering is done here, the event is
		// only reported.
		if (mLog.isDebugEnabled()
				&& target.equals(mJspDebugTarget.getOriginalDebugTarget())) {
			reportBreakpointEvent(breakpoint, "INSTALLING");
		}

		return true;
	}

	public void breakpointInstalled(IJavaDebugTarget target,
			IJavaBreakpoint breakpoint) {

		if (mLog.isDebugEnabled()
				&& target.equals(mJspDebugTarget.getOriginalDebugTarget())) {
			reportBreakpointEvent(breakpoint, "INSTALLED");
		}
	}

	private void adjustJavaBreakpoints(IJavaBreakpoint breakpoint,
			JspBreakpoint jspBreakpoint) {

		// Only line breakpoints reach here, because breakpointHit calls this just for
		// IJavaLineBreakpoint hits that are mapped in the user map.
		assert (breakpoint.getAdapter(IJavaMethodBreakpoint.class) == null);

		try {
			// All java breakpoints of the group with a line number greater
			// than the breakpoint just hit are removed.
			List clearList = new ArrayList();
			synchronized (mUserBreakpointMap) {
				SortedSet breakpointGroup = mUserBreakpointMap
						.getJavaBreakpoints(jspBreakpoint);
				// tailSet is a live view that starts at the first member whose line is not lower,
				// so removing through its iterator also shrinks the group in the user map.
				SortedSet tailSet = breakpointGroup.tailSet(breakpoint);
				IJavaLineBreakpoint lineBreakpoint = (IJavaLineBreakpoint) breakpoint
						.getAdapter(IJavaLineBreakpoint.class);
				int line = lineBreakpoint.getLineNumber();
				if (mLog.isDebugEnabled()) {
					mLog.debug("Hit USER breakpoint at line: " + line);
				}

				Iterator iter = tailSet.iterator();
				while (iter.hasNext()) {
					IJavaLineBreakpoint currentBreakpoint = (IJavaLineBreakpoint) iter
							.next();
					// The strict comparison keeps the hit breakpoint itself and any other member
					// on the same line.
					if (currentBreakpoint.getLineNumber() > line) {
						iter.remove();
						clearList.add(currentBreakpoint);
					}
				}
			}

			// Clearing runs after the lock is released, so target and marker calls are not made
			// while mUserBreakpointMap is held.
			Iterator iter = clearList.iterator();
			while (iter.hasNext()) {
				IJavaLineBreakpoint currentBreakpoint = (IJavaLineBreakpoint) iter
						.next();
				clearTempBreakpoint(currentBreakpoint);
			}
		} catch (CoreException e) {
			mLog.debug(e.getMessage());
		} finally {
			// Runs even after a CoreException, so a JSP breakpoint is always shown as installed
			// once one of its Java breakpoints has been hit.
			if (!jspBreakpoint.isInstalled()) {
				jspBreakpoint.setInstalled(true);
				DebugPlugin.getDefault().getBreakpointManager()
						.fireBreakpointChanged(jspBreakpoint);
			}
		}

	}

	/**
	 * Logs the hit for this target and asks the UI to switch to debugging; it always returns true
	 * and never changes suspension.
	 */
	public boolean handleBreakpointHit(IJavaThread thread,
			IJavaBreakpoint breakpoint) {
		if (mLog.isDebugEnabled()
				&& thread.getDebugTarget().equals(
						mJspDebugTarget.getOriginalDebugTarget())) {
			reportBreakpointEvent(breakpoint, "HIT");
		}
		revealDebugPerspective();

		return true;
	}


	/**
	 * Posted to the display thread because workbench UI calls must run there; it shows the debug
	 * perspective in the active window and then the Debug view, and only prints a
	 * WorkbenchException.
	 */
	private static void revealDebugPerspective() {
        Helper.getDisplay().asyncExec(new Runnable(){
        	public void run(){
				IWorkbench workbench = PlatformUI.getWorkbench();
				try{		
					String ID_DEBUG_PERSPECTIVE = "org.eclipse.debug.ui.DebugPerspective";//$NON-NLS-1$
					workbench.showPerspective(ID_DEBUG_PERSPECTIVE, workbench.getActiveWorkbenchWindow());
		            IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		            page.showView("org.eclipse.debug.ui.DebugView");
				}catch(WorkbenchException e){
					e.printStackTrace();
				}
	        }
        });
	}

	/**
	 * Decides how a suspended thread is handled. It starts at 2. A method breakpoint that is a
	 * temp or has deferred JSP breakpoints sets 1, and any user breakpoint forces 2 again. For
	 * example, a single entry hit whose deferred breakpoints all install returns 1; if none
	 * install it returns 2. A list with nothing relevant also returns 2.
	 */
	public int breakpointHit(DebuggerThread thread, List breakpoints) {
		int action = 2;
		boolean userBreakpoint = false;

		Iterator iter = breakpoints.iterator();
		String frameJspFileName = null;
		while (iter.hasNext()) {
			IJavaBreakpoint breakpoint = (IJavaBreakpoint) iter.next();

			if (breakpoint instanceof IJavaMethodBreakpoint) {
				IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) breakpoint
						.getAdapter(IJavaMethodBreakpoint.class);
				// Sync so that a used breakpoint cannot be removed before any
				// manipulation is done.
				List list;
				synchronized (mUserBreakpointMap) {
					// Copied under the lock so the list can be walked after the lock is released
					// while other threads change the deferred lists.
					list = new ArrayList(getDeferred(methodBreakpoint));
				}
				// Also true for breakpoints that were in the temp map before the most recent
				// clearTempBreakpoints.
				boolean isTempBreakpoint = isTempBreakpoint(methodBreakpoint);
				boolean isDeferBreakpoint = list.size() > 0;
				if (isDeferBreakpoint || isTempBreakpoint) {
					if (isTempBreakpoint) {
						String jspFile;
						synchronized (this) {
							jspFile = (String) mTempBreakpointMap
									.get(breakpoint);
						}

						// Breakpoints marked to be ignored do not suspend.
						if (!breakpoint.getMarker()
								.getAttribute(IGNORE_BREAKPOINT, false)) {
							// A null or empty file name, such as the "" stored for ignored
							// entries, leaves the dirty set unchanged.
							clearDirty(jspFile);
							userBreakpoint = true;
						}
					} else {
						// Installs the deferred JSP breakpoints now that the page class is
						// running; suspension happens here only if none could be installed.
						if (!regularBreakpointHit(methodBreakpoint, list)) {
							// Nothing could be installed, so suspend here.
							userBreakpoint = true;
						}
					}
					action = 1;
				}
			} else if (breakpoint instanceof IJavaLineBreakpoint) {
				// Registered user breakpoint or just registered temp
				// breakpoint.
				JspBreakpoint jspBreakpoint;
				// Only registered JSP breakpoints are in this map; step breakpoints are temps and
				// fall through without setting userBreakpoint.
				synchronized (mUserBreakpointMap) {
					jspBreakpoint = mUserBreakpointMap
							.getJspBreakpoint(breakpoint);
				}
				if (jspBreakpoint != null) {
					adjustJavaBreakpoints(breakpoint, jspBreakpoint);
					userBreakpoint = true;
				}
			}
		}

		// A user breakpoint always suspends.
		if (userBreakpoint) {
			action = 2;
		}
		return action;
	}

	/**
	 * Installs each deferred JSP breakpoint with no active-frame limit and without deferring
	 * again, and returns true if any installed. On success the whole deferred list for the entry
	 * is dropped, including entries that did not install. The entry breakpoint is marked ignored
	 * and moved into the temp map, so its later hits do not suspend and the next temp clear
	 * deletes it.
	 */
	private boolean regularBreakpointHit(
			IJavaMethodBreakpoint methodBreakpoint, List list) {
	    boolean installed = false;
	    String jspFileName = null;
	    for (int i = 0, size = list.size(); i < size; i++) {
	        final JspBreakpoint jspBreakpoint = (JspBreakpoint) list.get(i);
	        boolean wasInstalled = installJspBreakpoint(jspBreakpoint, null, false);
	        if (wasInstalled) {
	            installed = true;
	        }
	        // Only the file of the first installed breakpoint is kept; it is used to clear the
	        // dirty flag below.
	        if (installed && jspFileName == null) {
	            jspFileName = getJspFileName(jspBreakpoint);
	        }				
		}
		
		// If any of the deferred breakpoints was installed, remove the defer
		// breakpoints and turn the method breakpoint into an ignored temp
		// breakpoint.
		if (jspFileName != null) {
			clearDirty(jspFileName);
			synchronized (mUserBreakpointMap) {
			    removeAllDeferred(methodBreakpoint);
			}
			synchronized (this) {
				try {
					methodBreakpoint.getMarker().setAttribute(IGNORE_BREAKPOINT, true);
				} catch (CoreException e) {
					mLog.debug(e);
				}
				// The empty file name marks it as a temp without a page; jspFileFromBreakpoints
				// skips empty values.
				mTempBreakpointMap.put(methodBreakpoint, "");
			}
		}

		return installed;
	}

	// jdt.debug callbacks
	public void breakpointRemoved(IJavaDebugTarget target,
			IJavaBreakpoint breakpoint) {

		if (mLog.isDebugEnabled()
				&& target.equals(mJspDebugTarget.getOriginalDebugTarget())) {
			reportBreakpointEvent(breakpoint, "REMOVED");
		}

		// this is a java breakpoint that has been unresolved; make the
		// JspBreakpoint uninstalled if no other java breakpoint of its group
		// is still installed.
		synchronized (mUserBreakpointMap) {
			// Only Java breakpoints that belong to a registered JSP group affect JSP state.
			JspBreakpoint jspBreakpoint = mUserBreakpointMap
					.getJspBreakpoint(breakpoint);

			if (jspBreakpoint != null) {
				SortedSet breakpointGroup = mUserBreakpointMap
						.getJavaBreakpoints(jspBreakpoint);

				// Iterate through the breakpoint group for this line and
				// determine whether any other java breakpoints are installed
				// and enabled. If any are, then do not change the
				// jspBreakpoint at all. If none are, then make the
				// jspBreakpoint uninstalled.
				Iterator iter = breakpointGroup.iterator();
				while (iter.hasNext()) {
					IJavaBreakpoint javaBreakpoint = (IJavaBreakpoint) iter
							.next();
					try {
						// The JSP breakpoint stays installed as soon as any other member is
						// installed and enabled; the removed breakpoint itself and inactive
						// members are skipped.
						if (breakpoint == javaBreakpoint
								|| !javaBreakpoint.isInstalled()
								|| !javaBreakpoint.isEnabled()) {
							continue;
						} else {
							return;
						}
					} catch (CoreException e) {
						// This breakpoint is unresolved, so remove it from the
						// breakpoint map and check the next.
						iter.remove();
					}
				}

				// Also reached when the group is empty or every remaining member was skipped or
				// dropped.
				jspBreakpoint.setInstalled(false);
				DebugPlugin.getDefault().getBreakpointManager()
						.fireBreakpointChanged(jspBreakpoint);
			}
		}
	}

	// jdt.debug callbacks
	public void breakpointHasRuntimeException(IJavaLineBreakpoint breakpoint,
			DebugException exception) {
		if (mLog.isDebugEnabled()) {
			reportBreakpointEvent(breakpoint, "HAS RUNTIME EXCEPTION");
		}
	}

	// jdt.debug callbacks
	public void breakpointHasCompilationErrors(IJavaLineBreakpoint breakpoint,
			Message[] errors) {
		if (mLog.isDebugEnabled()) {
			reportBreakpointEvent(breakpoint, "HAS COMPILATION ERRORS");
		}
	}

	/**
	 * Handles platform additions. Nothing happens after termination or while the breakpoint
	 * manager is disabled, and only JSP breakpoints for files in the running web app are
	 * considered. A dirty page, or one with no active-line information, defers the breakpoint.
	 * Otherwise it is installed at once, limited by the active frames.
	 */
	public void breakpointAdded(IBreakpoint breakpoint) {

		if (mJspDebugTarget.isTerminated()) {
			return;
		}

		if (!isEnabled()) {
			return;
		}

		if (breakpoint instanceof JspBreakpoint) {
			JspBreakpoint jspBreakpoint = (JspBreakpoint) breakpoint;
			if (isSameProject(breakpoint)) {
				String jspFileName = getJspFileName(jspBreakpoint);
				Set activeLines = null;
				// Thanks to short-circuit evaluation, activeLines is fetched only for a page that
				// is not dirty; a null result means the page is not yet known to the target.
				if (isDirty(jspFileName)
						|| ((activeLines = mJspDebugTarget
								.getActiveJavaLines(jspFileName)) == null)) {
					deferJspBreakpoint(jspBreakpoint);
				} else {
					installJspBreakpoint(jspBreakpoint, activeLines, true);
				}
			}
		}
	}

	/**
	 * Returns true only when the breakpoint has a source path and its marker file lies inside the
	 * running web app's folders; a CoreException gives false.
	 */
	private boolean isSameProject(IBreakpoint breakpoint) {
		try {
			WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();			
			String sourcePath = ((JspLineBreakpoint)breakpoint).getSourcePath();			
			if (sourcePath == null) {
				return false;
			}			
			File file = ((JspLineBreakpoint)breakpoint).getMarker().getResource().getLocation().toFile();
			if (!webApp.getFolderMapper().isInWebApp(FileUtil.getFileUrl(file))) {
				// This breakpoint was not set for a source file in the running web application
				return false;
			}
		} catch (CoreException e) {
			mLog.debug(e);
			return false;
		}
		return true;
	}

	/**
	 * Only JSP line breakpoints are handled; the delta is not used, so internal callers pass null.
	 */
	public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
		if (mJspDebugTarget.isTerminated()) {
			return;
		}

		if (breakpoint instanceof JspLineBreakpoint) {
			removeJspBreakpoint((JspBreakpoint) breakpoint);
		}
	}

	/**
	 * Re-creates the breakpoint when its enablement flips or its line moves. The work runs later
	 * on the display thread. A breakpoint that is now disabled is only removed, because
	 * deferJspBreakpoint returns at once for disabled breakpoints.
	 */
	public void breakpointChanged(final IBreakpoint breakpoint,
			IMarkerDelta delta) {

		if (mJspDebugTarget.isTerminated()) {
			return;
		}

		if (breakpoint instanceof JspLineBreakpoint) {
			if (isBreakpointChanged(breakpoint, delta)) {
        		Helper.getDisplay().asyncExec(new Runnable(){
        			public void run() {	        	
		        		final JspBreakpoint jspBreakpoint = (JspBreakpoint) breakpoint;
		        		removeJspBreakpoint(jspBreakpoint);
		        		deferJspBreakpoint(jspBreakpoint);
        			}
        		});
			}
		}
	}

	/**
	 * Expects the same project-relative path form that getProjectRelative produces. It marks the
	 * page dirty so later additions defer, then resets each registered breakpoint of that page:
	 * uninstalled, Java breakpoints removed, deferred again, and its change fired.
	 */
	public void resetBreakpoint(String jspFileName) {	    
	    WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();
		// mark dirty and add all referenced breakpoints to the deferred list
		makeDirty(jspFileName);
		Collection breakpoints;
		synchronized (mUserBreakpointMap) {
			// Copied because breakpointRemoved below changes the user map while this loop is
			// running.
			breakpoints = new ArrayList(mUserBreakpointMap.getJspBreakpoints());
		}
		Iterator iter = breakpoints.iterator();

		while (iter.hasNext()) {
			JspBreakpoint jspBreakpoint = (JspBreakpoint) iter.next();
			try {
			    String breakpointSource = Helper.getProjectRelative(webApp, ((JspLineBreakpoint)jspBreakpoint).getSourcePath());
			    // Compared as File paths rather than raw strings, in the same way the dirty set
			    // keys pages.
			    if (new File(jspFileName).equals(new File(breakpointSource))) {
					jspBreakpoint.setInstalled(false);
					// Do this to remove the java breakpoints.
					breakpointRemoved(jspBreakpoint, null); 
					deferJspBreakpoint(jspBreakpoint);
					DebugPlugin.getDefault().getBreakpointManager().fireBreakpointChanged(jspBreakpoint);
				}
			} catch (CoreException e) {
				mLog.debug(e);
			}
		}
	}

	/**
	 * Suspension removes this thread's temp breakpoints and any unfiltered ones, which ends the
	 * current step.
	 */
	public void suspendThread(DebuggerThread thread) {
		clearTempBreakpoints(thread);
	}

	/**
	 * For a mapped registered breakpoint, returns its project-relative source path, or null for
	 * JSP breakpoints that are not line breakpoints. For anything else it returns the temp map
	 * value, which may be null, or "" for ignored entries.
	 */
	public String getJspFile(IJavaBreakpoint javaBreakpoint)
			throws CoreException {

		JspBreakpoint jspBreakpoint;
		synchronized (mUserBreakpointMap) {
			jspBreakpoint = mUserBreakpointMap.getJspBreakpoint(javaBreakpoint);
		}

		if (jspBreakpoint != null) {
			if (jspBreakpoint instanceof JspLineBreakpoint) {
			    WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();
			    String jspFileName = Helper.getProjectRelative(webApp, ((JspLineBreakpoint)jspBreakpoint).getSourcePath());			    
				return jspFileName;
			} else {
				return null;
			}
		} else {
			String jspFileName;
			synchronized (this) {
				jspFileName = (String) mTempBreakpointMap.get(javaBreakpoint);
			}
			return jspFileName;
		}
	}


	/**
	 * Returns the first non-empty page name recorded for any of the given breakpoints, or null; ""
	 * values from ignored entries are skipped.
	 */
	public String jspFileFromBreakpoints(IBreakpoint[] breakpoints) {
		for (int i = 0, n = breakpoints.length; i < n; i++) {
			String jspFile;
			synchronized (this) {
				jspFile = (String) mTempBreakpointMap.get(breakpoints[i]);
			}
			if (jspFile != null && jspFile.length() > 0) {
				return jspFile;
			}
		}

		return null;
	}

	/**
	 * breakpointAdded does the filtering, so breakpoints of other kinds or other projects are
	 * ignored there.
	 */
	private void initializeBreakpoints() {
		IBreakpoint[] breakpoints = DebugPlugin.getDefault()
				.getBreakpointManager().getBreakpoints();
		for (int i = 0; i < breakpoints.length; i++) {
			breakpointAdded(breakpoints[i]);
		}
	}

	/**
	 * Resolves the page name and hands off; a null name from getJspFileName is passed on
	 * unchanged.
	 */
	private void deferJspBreakpoint(JspBreakpoint breakpoint) {
		if (mJspDebugTarget.isTerminated()) {
			return;
		}

		// defer the breakpoint
		String jspFileName = getJspFileName(breakpoint);
		deferJspBreakpoint(breakpoint, jspFileName);
	}


	/**
	 * Maps the breakpoint's absolute source path to a web-app relative one; it returns null if a
	 * CoreException occurs.
	 */
	private String getJspFileName(JspBreakpoint breakpoint) {
		String jspFileName = null;
		try {
		    jspFileName = Helper.getProjectRelative(mJspDebugTarget.getDebugConfig().getWebApp(), ((JspLineBreakpoint)breakpoint).getSourcePath());		
		} catch (CoreException e) {
			mLog.debug(e);
		}
		return jspFileName;
	}

	/**
	 * Returns true only when the page's line map is known; the Java breakpoints are then created
	 * even if canActivate rejects all of them. The dirty flag is cleared before that decision in
	 * both cases.
	 */
	private boolean installJspBreakpoint(final JspBreakpoint breakpoint,
			Set activeLines, boolean canDefer) {
		if (mJspDebugTarget.isTerminated()) {
			return false;
		}

		// Clear the dirty flag and create the breakpoint if the line map is
		// known; otherwise defer the breakpoint if allowed.
		String jspFileName = getJspFileName(breakpoint);
		clearDirty(jspFileName);
		JspLineMapManager lineMapManager = mJspDebugTarget.getJspLineMapManager();
		// No line map means the generated class is not known yet, so the only option is to wait
		// for its entry method.
		if(lineMapManager.getLineMap(jspFileName) != null){
			createJspBreakpoint(breakpoint, jspFileName, activeLines);
			return true;
		}
		else{
			if(canDefer){
				deferJspBreakpoint(breakpoint, jspFileName);
			}
			return false;
		}
	}

	/**
	 * Picks the generated class and its entry method: a class name ending in "_tag" uses doTag
	 * with signature ()V, and other pages use the JspServices properties. An existing entry
	 * breakpoint for the same method and page is reused. Otherwise a new non-persisted entry
	 * breakpoint is created, added to the target and given the JSP breakpoint.
	 */
	private void deferJspBreakpoint(JspBreakpoint breakpoint,
			String jspFileName) {
		// Disabled breakpoints are not deferred. Otherwise a method breakpoint
		// on the page entry method is used to install the breakpoint later.

		try {
			boolean enable = breakpoint.isEnabled();
			// Disabled breakpoints are dropped here, which makes disabling through
			// breakpointChanged effectively remove them.
			if (!enable) {
			    return;
			}

			IMarker marker = breakpoint.getMarker();
			IResource resource = marker.getResource();
			JspServices jspServices = mJspDebugTarget.getJspServices();
			String javaFileName = jspServices.toJavaFilePath(jspFileName);
			// No generated Java file can be found for the page, so nothing can be deferred.
			if (javaFileName == null) {
				return;
			}
			String className = jspServices.getClassName(javaFileName);
			boolean isTagFile = className.endsWith("_tag");
			String methodName = isTagFile ? "doTag"
					: (String) jspServices
							.getProperty("PAGE_ENTRY_METHOD_NAME");
			String methodSignature = isTagFile ? "()V"
					: (String) jspServices
							.getProperty("PAGE_EMTRY_METHOD_SIGNATURE");
			// For optimization, check to see if a method breakpoint already
			// exists for this. If so, add a defer breakpoint to the list and
			// just return.
			synchronized (mUserBreakpointMap) {
			    Iterator iter = new ArrayList(mEntryBreakpoints.entrySet()).iterator();
			    while (iter.hasNext()) {
			        Map.Entry entry = (Map.Entry) iter.next();
			        IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) entry.getKey();
			        List list = (List) entry.getValue();
					// Lists built here only ever hold breakpoints of one page, so checking the
					// first element identifies the page of the whole list.
					if (list != null && list.size() > 0) {
						JspLineBreakpoint jspBreakpoint = (JspLineBreakpoint) list.get(0);
						// map from absolute paths to web app relative paths to allow for consistent file operations
						String existingSourcePath = Helper.getProjectRelative(mJspDebugTarget.getDebugConfig().getWebApp(), jspBreakpoint.getSourcePath());
						if (methodName.equals(methodBreakpoint
								.getMethodName())
								&& methodSignature.equals(methodBreakpoint
										.getMethodSignature())
								&& new File(existingSourcePath).equals(new File(jspFileName))){
							addToDeferred(methodBreakpoint, breakpoint);
							return;
						}
					}
				}
			}
			// Entry only, no exit; -1 means no line or character range on the marker.
			IJavaMethodBreakpoint javaBreakpoint = createTempMethodBreakpoint(
					resource, className, methodName, methodSignature, true,
					false, -1, -1, -1);
			if (javaBreakpoint != null) {
				javaBreakpoint.setEnabled(true);
				// Added to the wrapping target so it is installed in the VM; the deferred mapping
				// is recorded afterwards under the map lock.
				mJspDebugTarget.breakpointAdded(javaBreakpoint);
				synchronized (mUserBreakpointMap) {
					addToDeferred(javaBreakpoint, breakpoint);
				}
			}
		} catch (CoreException e) {
			mLog.debug(e);
		}
	}

	/**
	 * Builds one Java line breakpoint per mapped Java line and keeps only those allowed by
	 * canActivate. Each kept one gets the JSP breakpoint's enablement, is added to the target, and
	 * is recorded in the user map if the JSP breakpoint is registered, or else in the temp map.
	 * Rejected Java breakpoints are not added or recorded.
	 */
	private void createJspBreakpoint(final JspBreakpoint breakpoint,
			final String jspFileName, Set activeLines) {
		try {
			List breakpointList = buildBreakpointList(breakpoint, jspFileName);
			boolean enable = breakpoint.isEnabled();
			for (int i = 0, n = breakpointList.size(); i < n; i++) {
				IJavaLineBreakpoint javaBreakpoint = (IJavaLineBreakpoint) breakpointList
						.get(i);
				if (canActivate(breakpoint, javaBreakpoint, activeLines)) {
					try {
						javaBreakpoint.setEnabled(enable);
					} catch (CoreException e) {
					    mLog.debug(e);
					}
				    mJspDebugTarget.breakpointAdded(javaBreakpoint);

					if (breakpoint.isRegistered()) {
						// Registered breakpoints go to the user breakpoint
						// map, others are kept as temp breakpoints.
						synchronized (mUserBreakpointMap) {
							mUserBreakpointMap.putJspBreakpoint(breakpoint, javaBreakpoint);
						}
					} else {
						synchronized (this) {
							mTempBreakpointMap.put(javaBreakpoint, jspFileName);
						}
					}

					// Update the marker state once a java breakpoint is
					// installed.
					if (javaBreakpoint.isInstalled()
							&& !breakpoint.isInstalled()) {
						breakpoint.setInstalled(true);
						DebugPlugin.getDefault().getBreakpointManager()
								.fireBreakpointChanged(breakpoint);
					}
				}
			}
		} catch (CoreException e) {
		mLog.debug(e);
		}
	}

	private boolean canActivate(JspBreakpoint jspBreakpoint,
			IJavaLineBreakpoint javaBreakpoint, Set activeFrames)
			throws CoreException {

		if (activeFrames != null && activeFrames.size() > 0) {
			int currentLine = javaBreakpoint.getLineNumber();
			JspLineBreakpoint jspLineBreakpoint = (JspLineBreakpoint) jspBreakpoint;
			Iterator iter = activeFrames.iterator();
			while (iter.hasNext()) {
				JspStackFrame frame = (JspStackFrame) iter.next();
				// A java line after the current position of an active frame
				// on the same jsp line is not activated.
				if (jspLineBreakpoint.getLineNumber() == frame.getLineNumber()) {
					if (currentLine > frame.getOriginalLineNumber()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Copies the marker's line, character range and the breakpoint's hit count to a stratum
	 * breakpoint for each Java line mapped to that JSP line. The callback returns true so the line
	 * map goes on to the next mapped line.
	 */
	private List buildBreakpointList(JspBreakpoint breakpoint,
			String jspFileName) throws CoreException {
		List breakpointList = new ArrayList();
		IMarker marker = breakpoint.getMarker();
		IResource resource = marker.getResource();
		int line = MarkerUtilities.getLineNumber(marker);
		int start = MarkerUtilities.getCharStart(marker);
		int end = MarkerUtilities.getCharEnd(marker);
		int hitcount = breakpoint.getHitCount();

		JspLineMapManager lineMapManager = mJspDebugTarget.getJspLineMapManager();

		lineMapManager.linesForFile(jspFileName, line,
				new JavaLinesCallback2() {
					public boolean line(String className, String sourceName,
							String sourcePath, int jspLine, int javaLine) {
						IBreakpoint javaBreakpoint = createTempJavaLineBreakpoint(
								resource, sourceName, sourcePath, className,
								javaLine, hitcount, start, end);
						breakpointList.add(javaBreakpoint);
						if (mLog.isDebugEnabled()) {
							mLog.debug("USER breakpoint at " + jspFileName
									+ " line: " + jspLine);
						}
						return true;
					}
				});
		
		// Exit lines are computed only for the debug log and do not affect the result.
		if (mLog.isDebugEnabled()) {
			int[] exits = lineMapManager.getExitsForLine(jspFileName, line);
			StringBuffer buffer = new StringBuffer();
			for (int i = 0, n = exits.length; i < n; i++) {
				buffer.append(exits[i]).append(", ");
			}
			mLog.debug("Exits for line " + line + ": " + buffer.toString());
		}

		return breakpointList;
	}

	/**
	 * Creates a non-persisted "Java" stratum line breakpoint that is not registered with the
	 * manager; it returns null when creation fails, and that null is still added to the caller's
	 * list.
	 */
	private IJavaBreakpoint createTempJavaLineBreakpoint(IResource resource,
			String sourceName, String sourcePath, String className,
			int javaLine, int hitCount, int start, int end) {
		IJavaLineBreakpoint breakpoint = null;

		try {
			Map attributes = new HashMap();
			breakpoint = JDIDebugModel.createStratumBreakpoint(resource,
					"Java", sourceName, sourcePath, className, javaLine, start,
					end, hitCount, false, attributes);
			breakpoint.setPersisted(false); 
		} catch (CoreException e) {
			LogMgr.getUnhandledExceptionLogger().debug(e.getMessage());
		}
		return breakpoint;
	}

	/**
	 * Same as the full form with no extra marker attributes.
	 */
	private IJavaBreakpoint createTempLineBreakpoint(IResource resource,
			String className, int javaLine, int hitCount, int start, int end) {
		return createTempLineBreakpoint(resource, className, javaLine,
				hitCount, start, end, null);
	}

	/**
	 * Creates an unregistered, non-persisted line breakpoint on the class; it returns null on
	 * CoreException.
	 */
	private IJavaBreakpoint createTempLineBreakpoint(IResource resource,
			String className, int javaLine, int hitCount, int start, int end,
			Map attributes) {
		IJavaLineBreakpoint breakpoint = null;

		try {
			breakpoint = JDIDebugModel.createLineBreakpoint(resource,
					className, javaLine, start, end, hitCount, false,
					attributes);
			breakpoint.setPersisted(false); 
		} catch (CoreException e) {
			LogMgr.getUnhandledExceptionLogger().debug(e.getMessage());
		}
		return breakpoint;
	}

	/**
	 * Arguments in order: not native-only, hit count 0, not registered and no attributes. It
	 * returns null on CoreException.
	 */
	private IJavaMethodBreakpoint createTempMethodBreakpoint(
			IResource resource, String typePattern, String methodName,
			String methodSignature, boolean entry, boolean exit,
			int lineNumber, int charStart, int charEnd) {
		IJavaMethodBreakpoint breakpoint = null;

		try {
			breakpoint = JDIDebugModel.createMethodBreakpoint(resource,
					typePattern, methodName, methodSignature, entry, exit,
					false, lineNumber, charStart, charEnd, 0, false, null);
			breakpoint.setPersisted(false);
		} catch (CoreException e) {
			LogMgr.getUnhandledExceptionLogger().debug(e.getMessage());
		}
		return breakpoint;
	}

	/**
	 * Removes a JSP breakpoint completely: it empties its Java group, drops its user mappings and
	 * takes it out of every deferred list. The entry breakpoint whose list becomes empty is also
	 * cleared. The Java deletions happen after the lock is released.
	 */
	private void removeJspBreakpoint(JspBreakpoint breakpoint) {
	    List clearList = new ArrayList();
		// Remove the mapping from the JspStratum file to the breakpoint
		// and from the element to the JspStratum file
		synchronized (mUserBreakpointMap) {
		    Collection javaBreakpoints = mUserBreakpointMap.getJavaBreakpoints(breakpoint);
		    Iterator iter = javaBreakpoints.iterator();
			while (iter.hasNext()) {
				IJavaBreakpoint javaBreakpoint = (IJavaBreakpoint)iter.next();
				if (mLog.isDebugEnabled()) {
				    try {
						mLog.debug("Clear USER breakpoint from " + javaBreakpoint.getTypeName() + " line: " + ((IJavaLineBreakpoint)javaBreakpoint).getLineNumber());
					} catch (CoreException e) {
					}
				}
				iter.remove();
			    clearList.add(javaBreakpoint);
			}
			mUserBreakpointMap.removeJspBreakpoint(breakpoint);
			// Returns an entry breakpoint only when this removal left its list empty; entries
			// still serving other JSP breakpoints stay.
			IJavaMethodBreakpoint methodBreakpoint = removeFromDeferred(breakpoint);
			if (methodBreakpoint != null) {
				clearList.add(methodBreakpoint);
			}
		}

		Iterator iter = clearList.iterator();
		while (iter.hasNext()) {
			IJavaLineBreakpoint currentBreakpoint = (IJavaLineBreakpoint) iter
					.next();
			clearTempBreakpoint(currentBreakpoint);
		}
	}

	/**
	 * Removes the breakpoint from the target before deleting its marker; a failed delete is only
	 * logged.
	 */
	private void clearTempBreakpoint(IJavaBreakpoint javaBreakpoint) {
		
		mJspDebugTarget.breakpointRemoved(javaBreakpoint, null);
		if (mLog.isDebugEnabled()) {
			reportClearBreakpoint(javaBreakpoint);
		}

		try {
			javaBreakpoint.delete();
		} catch (CoreException e) {
			LogMgr.getUnhandledExceptionLogger().debug(e.getMessage());
		}
	}


	private boolean isBreakpointChanged(IBreakpoint breakpoint,
			IMarkerDelta delta) {
		if (delta == null) {
			return false;
		}

		IMarker marker = breakpoint.getMarker();
		boolean isEnabled = marker.getAttribute(IBreakpoint.ENABLED, true);
		boolean hasBeenEnabled = delta.getAttribute(IBreakpoint.ENABLED, true);
		if (isEnabled != hasBeenEnabled) {
			return true;
		}

		int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, -1);
		int oldLineNumber = delta.getAttribute(IMarker.LINE_NUMBER, -1);
		return (lineNumber != -1 && lineNumber != oldLineNumber);
	}

	/**
	 * Debug logging only; the page name comes from the temp map and prints as "" when it is
	 * absent.
	 */
	private void reportClearBreakpoint(IJavaBreakpoint breakpoint) {
		try {
			String jspFile = (String) mTempBreakpointMap.get(breakpoint);
			if (breakpoint instanceof IJavaMethodBreakpoint) {
				IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) breakpoint;
				mLog.debug("Clear breakpoint from " + (jspFile == null ? "" : jspFile) + " method: "
						+ methodBreakpoint.getTypeName() + "."
						+ methodBreakpoint.getMethodName()
						+ methodBreakpoint.getMethodSignature());
			} else {
				mLog.debug("Clear breakpoint from " + (jspFile == null ? "" : jspFile) + " line: "
						+ ((IJavaLineBreakpoint) breakpoint).getLineNumber());
			}
		} catch (CoreException e) {
		}
	}

	/**
	 * Builds one debug line describing the breakpoint kind and, for mapped user breakpoints, the
	 * JSP line as well.
	 */
	private void reportBreakpointEvent(IJavaBreakpoint breakpoint,
			String eventName) {
		if (breakpoint instanceof IJavaMethodBreakpoint) {
			try {
				StringBuffer buffer = new StringBuffer();
				IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) breakpoint;
				buffer.append("Breakpoint " + eventName + " : Java method: "
						+ methodBreakpoint.getTypeName() + "."
						+ methodBreakpoint.getMethodName()
						+ methodBreakpoint.getMethodSignature());
				synchronized (mUserBreakpointMap) {
					JspLineBreakpoint jspBreakpoint = (JspLineBreakpoint) mUserBreakpointMap
							.getJspBreakpoint(breakpoint);
					if (jspBreakpoint != null) {
						buffer.append(" JSP line: "
								+ jspBreakpoint.getLineNumber());
					}
					mLog.debug(buffer.toString());
				}
			} catch (CoreException e) {
			    mLog.debug(e);
			}
		} else if (breakpoint instanceof IJavaExceptionBreakpoint) {
			StringBuffer buffer = new StringBuffer();
			buffer.append("Breakpoint " + eventName + " : Java exception: ");
			IJavaExceptionBreakpoint exceptionBreakpoint = (IJavaExceptionBreakpoint) breakpoint;
			String exceptionTypeName = exceptionBreakpoint
					.getExceptionTypeName();
			if (exceptionTypeName != null) {
				buffer.append(exceptionTypeName);
				buffer.append(" : ");
			}
			try {
				String typeName = exceptionBreakpoint.getTypeName();
				if (typeName != null) {
					buffer.append(typeName);
				}
			} catch (CoreException e) {
			}
			mLog.debug(buffer.toString());
		} else if (breakpoint instanceof IJavaLineBreakpoint) {
			try {
				StringBuffer buffer = new StringBuffer();
				buffer.append("Breakpoint " + eventName + " : Java line: "
						+ ((IJavaLineBreakpoint) breakpoint).getLineNumber());
				synchronized (mUserBreakpointMap) {
					JspLineBreakpoint jspBreakpoint = (JspLineBreakpoint) mUserBreakpointMap
							.getJspBreakpoint(breakpoint);
					if (jspBreakpoint != null) {
						buffer.append(" JSP line: "
								+ jspBreakpoint.getLineNumber());
					}
					mLog.debug(buffer.toString());
				}
			} catch (CoreException e) {
			    mLog.debug(e);
			}
		} else {
			mLog.debug("Breakpoint " + eventName + " :" + breakpoint);
		}
	}

	/**
	 * Turns a source-form method signature into a resolved one using the declaring type's imports,
	 * for example "(QString;I)V" into "(Ljava/lang/String;I)V". It returns null if any parameter
	 * or the return type cannot be resolved to exactly one type.
	 */
	public static String resolveMethodSignature(IType type, String methodSignature)
	    throws JavaModelException
	{
	    String[] parameterTypes = Signature.getParameterTypes(methodSignature);
	    int length = parameterTypes.length;
	    String[] resolvedParameterTypes = new String[length];
	    for (int i = 0; i < length; i++) {
	        resolvedParameterTypes[i] = resolveType(type, parameterTypes[i]);
	        if (resolvedParameterTypes[i] == null) {
	            return null;
	        }
	    }
	    String resolvedReturnType = resolveType(type, Signature
	        .getReturnType(methodSignature));
	    if (resolvedReturnType == null) {
	        return null;
	    }
	    return Signature.createMethodSignature(resolvedParameterTypes,
	        resolvedReturnType);
	}

	private static String resolveType(IType type, String typeSignature)
	    throws JavaModelException
	{
	    if (typeSignature.startsWith("L")) {
	        // already resolved
	        return typeSignature;
	    }
	    int count = Signature.getArrayCount(typeSignature);
	    String elementTypeSignature = Signature.getElementType(typeSignature);
	    if (elementTypeSignature.length() == 1) {
	        // leave primitive
	        return typeSignature;
	    }
	    String elementTypeName = Signature.toString(elementTypeSignature);
	    String[][] resolvedElementTypeNames = type.resolveType(elementTypeName);
	    if (resolvedElementTypeNames == null) {
	        return null;
	    }
	    if (resolvedElementTypeNames.length == 1) {
	        String resolvedElementTypeName = Signature
	            .toQualifiedName(resolvedElementTypeNames[0]);
	        // The dotted name is turned into slash form to match what the VM reports for methods.
	        String resolvedElementTypeSignature = Signature
	            .createTypeSignature(resolvedElementTypeName, true).replace('.',
	                '/');
	        return Signature.createArraySignature(resolvedElementTypeSignature,
	            count);
	    } else {

	        return null;
	    }
	}

	/**
	 * Puts a one-shot breakpoint (hit count 1) on each Java code line of the JSP line, filtered to
	 * the stepping thread and tagged with action 5, and records it as a temp for the page. Its
	 * only caller is a synchronized method, which covers the unlocked temp map write.
	 */
	private void installCodeLineBreakpoints(final IJavaThread thread, final IResource resource, final String jspFileName, int line) {
		JspLineMapManager lineMapManager = mJspDebugTarget.getJspLineMapManager();
		lineMapManager.getJavaCodeLines(jspFileName, line, new JavaLinesCallback() {
			public boolean line(String className, int jspLine, int javaLine) {
				Map attributes = new HashMap();
				attributes.put(DebuggerThread.ACTION_ATTR, new Integer(5));
				IJavaBreakpoint javaBreakpoint = createTempLineBreakpoint(
						resource, className, javaLine,
						1, -1, -1, attributes);
				mTempBreakpointMap.put(javaBreakpoint, jspFileName);
				try {
				    javaBreakpoint.setThreadFilter(thread);
					javaBreakpoint.setEnabled(true);
				    mJspDebugTarget.breakpointAdded(javaBreakpoint);
				} catch (CoreException e) {
				    mLog.debug(e);
				}
				return true;
			}
		});
	}

	/**
	 * Places entry breakpoints on every method trap the line map lists for this JSP line. They are
	 * tagged with action 3, filtered to the frame's thread, not persisted and recorded as temps
	 * for the page. Nothing is done when the page URI does not resolve to a workspace resource.
	 */
	public synchronized void installMethodTraps(JspStackFrame jspFrame, int line) throws CoreException {
		String jspFileName = jspFrame.getSourceName();
		IJavaThread thread = ((DebuggerThread)jspFrame.getThread()).getOriginalThread();
		JspLineMapManager lineMapManager = mJspDebugTarget.getJspLineMapManager();

		WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();
		URL url = webApp.getFolderMapper().resolveUri(jspFileName);
		IResource resource = Util.UrlToResource(null, url);
		assert(resource != null);
		if (resource != null) {
		
		    Collection types = lineMapManager.methodTrapsForLine(jspFileName, line);
			for (Iterator iter = types.iterator(); iter.hasNext();) {
			    MethodFilterAttribute methodFilter = (MethodFilterAttribute)iter.next();
			    String typeName = methodFilter.getTypeName();
			    String methodName = methodFilter.getMethodName();
			    String signature = methodFilter.getSignature();
			    Map attributes = new HashMap();
				attributes.put(DebuggerThread.ACTION_ATTR, new Integer(3));		
				IJavaMethodBreakpoint javaBreakpoint = JDIDebugModel.createMethodBreakpoint(resource, typeName,
						methodName, signature, true, false, false, -1, -1, -1, 0, false, attributes);
			    if (javaBreakpoint != null) {
			        mTempBreakpointMap.put(javaBreakpoint, jspFileName);
					javaBreakpoint.setThreadFilter(thread);
					javaBreakpoint.setEnabled(true);
					javaBreakpoint.setPersisted(false);
					mJspDebugTarget.breakpointAdded(javaBreakpoint);
			    }
			}
		}
	}

	/**
	 * Starts the recursive walk with an empty set of visited JSP lines.
	 */
	public synchronized boolean installStepOverBreakpoints(JspStackFrame jspFrame,
			int line) throws CoreException {
		return installStepOverBreakpoints(jspFrame, line, new HashSet());
	}

	/**
	 * @return true if all exits are covered, false otherwise
	 */
	private boolean installStepOverBreakpoints(final JspStackFrame jspFrame, final int line, Set flag) throws CoreException {
		// A line that was already visited contributes false, which also ends cycles in the exit
		// graph.
		if (flag.contains(new Integer(line))) {
			return false;
		}
		flag.add(new Integer(line));
		final String jspFileName = jspFrame.getSourceName();
		// The temp breakpoints below are filtered to this thread, so other request threads are not
		// stopped by the step.
		final IJavaThread thread = (IJavaThread) jspFrame.getThread().getAdapter(IJavaThread.class);
		final JspLineMapManager lineMapManager = mJspDebugTarget.getJspLineMapManager();
		WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();
		URL url = webApp.getFolderMapper().resolveUri(jspFileName);
		final IResource resource = Util.UrlToResource(null, url);
		final boolean[] installed = new boolean[1];
		boolean exitsCovered = false;
		assert(resource != null);
		if (resource != null) {
			exitsCovered = true;
			int[] exits = lineMapManager.getExitsForLine(jspFileName,
					line);
			for (int i = 0, n = exits.length; i < n; i++) {
				if (exits[i] != line) {
					// A one-element array lets the anonymous callback report back to this loop; it
					// is reset for every exit.
					installed[0] = false;
					lineMapManager.linesForFile(jspFileName, exits[i], 
			new JavaLinesCallback2() {
						public boolean line(String className, String sourceName, String sourcePath, int jspLine, int javaLine) {
							if (mLog.isDebugEnabled()) {
								mLog.debug("Set breakpoint at " + jspFileName + " line: " + jspLine);
							}
			
							IJavaBreakpoint javaBreakpoint = createTempLineBreakpoint(resource, className, javaLine, 1, -1, -1);
							if (javaBreakpoint != null) {
								mTempBreakpointMap.put(javaBreakpoint, jspFileName);
			
								try {
									javaBreakpoint.setThreadFilter(thread);
									javaBreakpoint.setEnabled(true);
									mJspDebugTarget.breakpointAdded(javaBreakpoint);
									if (javaBreakpoint.isInstalled()) {
										installed[0] = true;

										if (lineMapManager.hasEndTag(
												jspFileName, jspLine)) {
										}
									}
								} catch (CoreException e) {
									mLog.debug(e);
								}
							}
							return true;
						}
					});
					if (!installed[0]) {
						// The results of all recursive exits are combined with AND, so any
						// uncovered branch makes the whole call return false.
						exitsCovered &= installStepOverBreakpoints(jspFrame, exits[i], flag);
					}
				}
			}
		}
		return exitsCovered;
	}

	/**
	 * Uses the target's current step-filter setting to decide whether step filters apply.
	 */
	public void installStepIntoBreakpoints(JspStackFrame jspFrame,
			int line) throws CoreException {

		final boolean stepFiltersEnabled = mJspDebugTarget.isStepFiltersEnabled();
		installStepIntoBreakpoints(jspFrame, line, stepFiltersEnabled);
	}

	/**
	 * With filters on, type names matching the JDT step filters are skipped. Method exits that
	 * have a JSP file (include or tag file) get entry breakpoints tied to that file. An exit
	 * without one gets custom tag breakpoints only when it is the only exit. Then bean types found
	 * through page-context attributes, and the line's own code lines, get breakpoints. Step-over
	 * breakpoints are added as well, except when there are several exits and one had a JSP file.
	 */
	public synchronized void installStepIntoBreakpoints(JspStackFrame jspFrame,
			int line, boolean filters) throws CoreException {	    
	    String[] filterList = null;
		if (filters) {
		    IJavaDebugTarget javaTarget = (IJavaDebugTarget)mJspDebugTarget.getAdapter(IJavaDebugTarget.class);
		    filterList = javaTarget.getStepFilters();
		}

	    String jspFileName = jspFrame.getSourceName();
	    IJavaThread thread = ((DebuggerThread)jspFrame.getThread()).getOriginalThread();
	    JspLineMapManager lineMapManager = mJspDebugTarget.getJspLineMapManager();

	    WebApp webApp = mJspDebugTarget.getDebugConfig().getWebApp();
		IJavaProject project = Util.getJavaProjectFromWebApp(webApp);
	    URL url = webApp.getFolderMapper().resolveUri(jspFileName);
	    IResource resource = Util.UrlToResource(null, url);
	    boolean stepIntoIncludeCustomTag = false;
		assert(resource != null);
		if (resource != null) {
			// Look for method traps:
			Collection types = lineMapManager.methodExitsForLine(jspFileName, line);
			for (Iterator iter = types.iterator(); iter.hasNext();) {
			    MethodFilterAttribute methodFilter = (MethodFilterAttribute)iter.next();
			    if (methodFilter.getJspFileName() == null) {
			        // nothing to step into, so if this is the only step,
			        // proceed, otherwise skip
			        if (types.size() == 1) {
			            installCustomTagBreakpoints(filterList, thread, project, methodFilter);
			        }
			        continue;
			    }
			    createResourceBreakpoints(thread, methodFilter.getTypeName(), methodFilter.getMethodName(), methodFilter.getSignature(), methodFilter.getJspFileName(), resource);
			    if (types.size() > 1) {
			        stepIntoIncludeCustomTag = true;
			    }
			}
			// Look for expressions to step into that have JSP attributes:
			List variableClassTypes = new ArrayList();
			Collection variables = lineMapManager.lineVariables(jspFileName, line);
			collectVariableTypes(project, jspFrame, variables, variableClassTypes);
			installBeanBreakpoints(filterList, thread, project, variableClassTypes);
			// Just step over code to avoid getting lost:
			installCodeLineBreakpoints(thread, resource, jspFileName,
					line);			
		}
		if (!stepIntoIncludeCustomTag) {
			installStepOverBreakpoints(jspFrame, line);
		}
	}

	/**
	 * Gives a tag class entry breakpoints. It skips unknown tags, tags without attached source and
	 * the one named Template type. A binary tag with no workspace resource breaks on its first
	 * doStartTag or doTag method, using the workspace root. For source tags, each tag interface in
	 * its hierarchy contributes the methods that pass the filter and exist in an accepted source
	 * type.
	 */
	private void installCustomTagBreakpoints(String[] filterList, IJavaThread thread, IJavaProject project, MethodFilterAttribute methodFilter) throws JavaModelException, CoreException {
	    List classTypes = new ArrayList();
	    IType tagType = project.findType(methodFilter.getTypeName());
	    if (tagType == null) {
	        return;
	    }
	    
	    String fullyQualifiedName = tagType.getFullyQualifiedName();		
		if (tagType != null && tagType.getSource() == null) {
			// Custom tags without attached source are skipped
			CorePlugin.getLevelLog().logDebug("Source not found for Custom Tag: " + tagType + ". Skip setting tag breakpoint.");
			return;
		}
	    
		if ("org.apache.beehive.netui.tags.template.Template".equals(fullyQualifiedName)) {
	        return;
		}
		
	    IResource breakpointResource = tagType.getResource();
	    if (breakpointResource == null) {
	        // can happen if the tag impl is in a jar on the classpath
	        if (tagType instanceof BinaryType) {
	            // break on the first doStartTag or doTag method of the tag
	            BinaryType binType = (BinaryType)tagType;
	            IMethod[] currentMethod = binType.getMethods();
	            IMethod method = null;
	            for (int i = 0, n = currentMethod.length; i < n; i++) {	    	    		            
		            String name = currentMethod[i].getElementName();
		            if (name.equals("doStartTag")) {
		                method = currentMethod[i];
		                break;
		            }
		            else if (name.equals("doTag")) {
		                method = currentMethod[i];
		                break;
		            }
	    	    }
	            if (method != null) {		            	
		            createResourceBreakpoints(thread, fullyQualifiedName,
		                    binType, method,
		                    ResourcesPlugin.getWorkspace().getRoot());
	            }
	            else {
	            	// No doStartTag()/doTag() method.  Move on.
	            	CorePlugin.getLevelLog().logInfo("Not able to install Custom Tag Breakpoint for tag: " + tagType);
	            }
	        }
	        return;
	    }
	    
	    collectJavaTypes(project, tagType, classTypes);
	    List sourceTypes = getSourceTypes(classTypes, filterList);
	    
	    // filter tag types from the list
	    Set filteredSet = new HashSet(classTypes);
	    Set interfaceFilters = getTagInterfaceFilter(project);
	    // Only the standard tag interfaces from getTagInterfaceFilter survive here, so the methods
	    // come from those interfaces, while the breakpoints are set on the tag's own class name.
	    filteredSet.retainAll(interfaceFilters);
	    Map filterMethods = buildMethodFilter(filterList, tagType);
	    for (Iterator filterIter = filteredSet.iterator(); filterIter.hasNext();) {
	        IType classType = (IType) filterIter.next();
	        // Check if we should accept the type:
		    if (filterList != null ) {
	            // The test uses the tag's own name, not classType, so either all of the interface
	            // types pass or none do.
	            if (!accept(fullyQualifiedName, filterList)) {
	                continue;
	            }		    
		    }
		            
	        Map methods = new HashMap();	    
		    buildMethods(project, classType, methods, filterMethods);
		    
		    for (Iterator methodIter = methods.values().iterator(); methodIter.hasNext();) {
		        IMethod method = (IMethod) methodIter.next();
	            if (inSourceTypes(method, sourceTypes)) {
	                createResourceBreakpoints(thread, fullyQualifiedName, classType, method, breakpointResource);
	            }
	        }
	    }
	}

	/**
	 * Returns null when there are no step filters, which makes buildMethods keep every method.
	 * Otherwise it builds a map keyed by name plus resolved signature, walking the superclasses
	 * from the far end of the array. Methods of accepted classes are added; an excluded class
	 * removes those keys again. The tag type itself is not included.
	 */
	private Map buildMethodFilter(String[] filterList, IType tagType) throws JavaModelException {
	    Map result = null;
	    if (filterList != null) {
	        result = new HashMap();
		    // Check supertypes as well to see which methods are overriden
		    ITypeHierarchy hierarchy = tagType.newSupertypeHierarchy(new NullProgressMonitor());
		    IType[] allSuperclasses = hierarchy.getAllSuperclasses(tagType);
		    
		    // Traverse superclass to the base class
		    // and each time just add to the map
		    // shadow with the subclass version of method
		    
		    for (int i = allSuperclasses.length-1; i >= 0; i--) {
		        IType classType = allSuperclasses[i];
		        String typeName = classType.getFullyQualifiedName();		        
		        boolean filter = accept(typeName, filterList);
		        IMethod[] currentMethod = classType.getMethods();		        
			    for (int j = 0, n = currentMethod.length; j < n; j++) {
			        String key = currentMethod[j].getElementName() + resolveMethodSignature(classType, currentMethod[j].getSignature());		            		            
			        if (filter) {
			            result.put(key, currentMethod[j]);
			        }
			        else {
			            result.remove(key);
			        }
			    }
		    }
	    }
	    return result;
    }

	/**
	 * For each collected bean type that passes the step filter and has a workspace resource, puts
	 * thread-filtered entry breakpoints on all of its declared methods; binary types are skipped.
	 */
	private void installBeanBreakpoints(String[] filterList, IJavaThread thread, IJavaProject project, List
            variableClassTypes) throws JavaModelException, CoreException {
        for (Iterator iter = variableClassTypes.iterator(); iter.hasNext();) {
            IType classType = (IType) iter.next();
		    String fullyQualifiedName = classType.getFullyQualifiedName();
		    
		    // Check if we should accept the type:
		    if (filterList != null && !accept(fullyQualifiedName, filterList)) {
		        continue;
		    }		    
		    
		    
		    IResource breakpointResource = classType.getResource();
		    if (breakpointResource != null) {
			    Map methods = new HashMap();					        
			    buildMethods(project, classType, methods, null);
			    			    
			    for (Iterator methodIter = methods.values().iterator(); methodIter.hasNext();) {
			        IMethod method = (IMethod) methodIter.next();
			        createResourceBreakpoints(thread, fullyQualifiedName, classType, method, breakpointResource);
			    }			    
		    }
		}
	    
	}

	/**
	 * True when some accepted source type declares a method that matches; JDT returns null from
	 * findMethods when there is none.
	 */
	private boolean inSourceTypes(IMethod method, List sourceTypes) {
        for (int i = 0, n = sourceTypes.size(); i < n; i++) {
            IType type = (IType) sourceTypes.get(i);
            if (type.findMethods(method) != null) {
		        return true;
		    }
        }
        return false;
    }

    /**
     * Keeps the types that pass the step filter (or all of them when there is no filter) and that
     * have a workspace resource, which means their source is in the workspace.
     */
    private List getSourceTypes(List classTypes, String[] filterList) {
        List types = new ArrayList();
        for (int i = 0, n = classTypes.size(); i < n; i++) {
            IType type = (IType) classTypes.get(i);
            String typeName = type.getFullyQualifiedName();
            if (filterList == null || accept(typeName, filterList)) {
                if (type.getResource() != null) {
                    types.add(type);
                }
            }
        }
        return types;
    }

    /**
     * Returns true only when the name matches none of the patterns. Each pattern is anchored, dots
     * are literal and "*" matches any run. For example, the filter "java.*" becomes "^java\..*$",
     * which matches "java.lang.String", so that name is rejected.
     */
    private boolean accept(String typeName, String[] filterList) {
      for (int i = 0, n = filterList.length; i < n; i++) {
          String pattern = "^" + filterList[i] + "$";
          // Dots are escaped before stars are expanded, so the dot added in ".*" stays a wildcard.
          pattern = StringUtil.strReplaceAll(pattern, ".", "\\.");
          pattern = StringUtil.strReplaceAll(pattern, "*", ".*");
          Pattern p = Pattern.compile(pattern);
          Matcher m = p.matcher(typeName);
          if (m.matches()) {
              return false;
          }
      }
      return true;
    }

    /**
     * Adds the type's declared methods under name plus resolved signature, keeping only keys found
     * in the filter when a filter is given; later entries with the same key overwrite earlier
     * ones.
     */
    private void buildMethods(IJavaProject project, IType classType, Map methods, Map filter) throws JavaModelException {	    	
	    IMethod[] currentMethod = classType.getMethods();
	    for (int j = 0, n = currentMethod.length; j < n; j++) {
	        String key = currentMethod[j].getElementName() + resolveMethodSignature(classType, currentMethod[j].getSignature());
	        if (filter == null || filter.containsKey(key)) {
	            methods.put(key, currentMethod[j]);
	        }
	    }
	}

	/**
	 * For each variable, calls pageContext.getAttribute(name, scope) inside the debugged VM on the
	 * frame's thread. If the runtime class of the result is found in the project, that type and
	 * its member types are added. A missing page-context variable skips that variable, and a
	 * CoreException stops the rest of the loop.
	 */
	private void collectVariableTypes(IJavaProject project, JspStackFrame jspFrame,
            Collection variables, List classTypes) {
        try {
            Iterator iter = variables.iterator();
            while (iter.hasNext()) {
                VariableAttribute variable = (VariableAttribute)iter.next();
                IJavaDebugTarget target = (IJavaDebugTarget) mJspDebugTarget.getOriginalDebugTarget();
                // The page-context variable name depends on the server, so it is read from
                // JspServices.
                String pageContextVariableName = (String)mJspDebugTarget.getJspServices().
    		     getProperty("PAGE_CONTEXT_VARIABLE_NAME");
                IJavaVariable pageContextVariable = (IJavaVariable) jspFrame.getOriginalFrame().findVariable(
                        pageContextVariableName);
                if (pageContextVariable == null) {
                    continue; // nothing more we can do
                }
                IValue pageContext = (IValue) pageContextVariable.getValue();
                if (pageContext instanceof IJavaObject) {
                    IJavaValue scope = target.newValue(variable.getScope());
                    IJavaValue name = target.newValue(variable.getName());
                    IJavaValue temp = ((IJavaObject) pageContext).sendMessage("getAttribute",    
                            "(Ljava/lang/String;I)Ljava/lang/Object;", 
                            new IJavaValue[] {name, scope}, 
                            (IJavaThread)jspFrame.getThread().getAdapter(IJavaThread.class), false);                            
                    // A null attribute or a primitive result adds nothing.
                    if (temp instanceof IJavaObject) {
                        IJavaObject attribute = (IJavaObject)temp;
                        String typeName = attribute.getReferenceTypeName();
                        IType type = project.findType(typeName);
                        if (type != null) {
	    	                classTypes.add(type);
	    	                IType[] types = type.getTypes();
	    	                classTypes.addAll(Arrays.asList(types));
	                    }
                    }
                }
            }
        } catch (CoreException e) {
            mLog.debug(e);
        }
    }
	
	/**
	 * Constructors are looked up in the VM as <init>, and the signature is resolved against the
	 * declaring type. A JavaModelException is only logged and no breakpoint is created.
	 */
	private void createResourceBreakpoints(IJavaThread thread, String typeName, IType methodType, IMethod method, IResource resource) throws CoreException {
		try {
		    if (method.isConstructor()) {
		        // constructors are named <init> in the VM
		        createResourceBreakpoints(thread, typeName, "<init>", resolveMethodSignature(methodType, method
		                .getSignature()), null, resource);
		    } else {
		        createResourceBreakpoints(thread, typeName, method
		                .getElementName(), resolveMethodSignature(methodType,
		                method.getSignature()), null, resource);
		    }
		} catch (JavaModelException jme) {
		    mLog.debug(jme);
		}
	}

	/**
	 * Creates a thread-filtered entry breakpoint, adds it to the target and records it as a temp
	 * for jspFileName, which is null for bean and custom tag methods.
	 */
	private void createResourceBreakpoints(IJavaThread thread, String typeName, String methodName, String signature, String jspFileName, IResource resource) 
	throws CoreException {		
		assert(resource != null);
	    IJavaMethodBreakpoint javaBreakpoint = createTempMethodBreakpoint(resource, typeName, methodName, signature, true, false, -1, -1, -1);
	    if (javaBreakpoint != null) {
	        mTempBreakpointMap.put(javaBreakpoint, jspFileName);
			javaBreakpoint.setThreadFilter(thread);
			javaBreakpoint.setEnabled(true);			
			mJspDebugTarget.breakpointAdded(javaBreakpoint);
	    }
	}

	/**
	 * An interface with implementors in the workspace is replaced by each implementor plus its
	 * supertypes, and the interface itself is not added. Any other type adds itself and its
	 * supertypes. Duplicates can end up in the list.
	 */
	private void collectJavaTypes(IJavaProject project, IType type,
            List types) throws JavaModelException {
	    if (type != null) {
	        if (type.isInterface()) {
                final Collection implementors = findImplementors(type);
                if (implementors.size() > 0) {
                    // Going down the type hierarchy
                    for (Iterator iter = implementors.iterator(); iter.hasNext();) {
                        IType element = (IType)iter.next();
                        types.add(element);
                        types.addAll(getAllSuperTypes(project, element));
                    }
                    return;
                }                
            }
            types.add(type);	        
	        types.addAll(getAllSuperTypes(project, type));	        
	    }
	}

	/**
	 * Collects the supertypes from each type's hierarchy and recursively from each supertype's own
	 * hierarchy, then adds java.lang.Object, which may be null when the project cannot find it.
	 * After a JavaModelException it returns whatever was collected so far.
	 */
	public static Set getAllSuperTypes(IJavaProject project, IType type) {
        Set types = new HashSet();
        try {
            ITypeHierarchy hierarchy = type.newSupertypeHierarchy(new NullProgressMonitor());
            List typeList = Arrays.asList(hierarchy.getAllSupertypes(type));
            types.addAll(typeList);                
            for (Iterator iter = typeList.iterator(); iter.hasNext();) {
                IType superType = (IType)iter.next();
                Set superTypes = getAllSuperTypes(project, superType);
                types.addAll(superTypes);
            }
            // Add Object to the list in case it wasn't already
            types.add(type.getJavaProject().findType("java.lang.Object"));
        } catch (JavaModelException e) {
            mLog.debug(e);
        }
        return types;
	}

	/**
	 * Snapshots the temp map first so isTempBreakpoint still knows what is being cleared. Temps
	 * filtered to this thread, or not filtered at all, are then cleared and removed through the
	 * iterator. Temps of other threads stay, and so does a breakpoint whose filter lookup throws.
	 */
	public synchronized void clearTempBreakpoints(DebuggerThread thread) {
		mOldTempBreakpointMap = new HashMap(mTempBreakpointMap);
		for (Iterator iter = mTempBreakpointMap.keySet().iterator(); iter.hasNext();) {
			IJavaBreakpoint breakpoint = (IJavaBreakpoint)iter.next();
            try {
			    IJavaThread breakpointThread = breakpoint.getThreadFilter((IJavaDebugTarget)mJspDebugTarget
                    .getOriginalDebugTarget().getAdapter(IJavaDebugTarget.class));
    			if (breakpointThread != null) {
                    if (breakpointThread.equals(thread.getOriginalThread())) {
                        clearTempBreakpoint(breakpoint);	
                        iter.remove();
                    }
    			} else {
    			    // Temps without a thread filter are always cleared
    			    clearTempBreakpoint(breakpoint);
                    iter.remove();
    			}
            } catch (CoreException e) {
                mLog.debug(e);
            }
        }
	}

	/**
	 * Checks both the current temp map and the snapshot from the last clear.
	 */
	public synchronized boolean isTempBreakpoint(IJavaBreakpoint breakpoint) {
	    return mOldTempBreakpointMap.containsKey(breakpoint) || mTempBreakpointMap.containsKey(breakpoint);
	}
	
	/**
	 * Detaches both listeners that the constructor registered; the maps and any remaining
	 * breakpoints are left unchanged.
	 */
	public void cleanUp() {
		JDIDebugModel.removeJavaBreakpointListener(this);
		DebugPlugin.getDefault().getBreakpointManager().removeBreakpointManagerListener(this);
	}

	/**
	 * Searches the whole workspace, including working copies, for implementors of the type. A
	 * CoreException is logged and whatever was found so far is returned.
	 */
	private Collection findImplementors(IType type){
		final Collection types = new ArrayList();
        SearchEngine engine = new SearchEngine(JavaCore.getWorkingCopies(null));
        try {
            engine.search(SearchPattern.createPattern(type,IJavaSearchConstants.IMPLEMENTORS),
                    new SearchParticipant[] {SearchEngine.getDefaultSearchParticipant()}, SearchEngine.createWorkspaceScope(),
                    new SearchRequestor() {
                        public void acceptSearchMatch(SearchMatch match) throws CoreException {
                            types.add(match.getElement());
                        }
                    }, null);
        } catch (CoreException e) {            
            mLog.debug(e);
        }
        return types;
    }

//*********
//jdt.debug interface handlers
//*********
public int installingBreakpoint(IJavaDebugTarget target,
	IJavaBreakpoint breakpoint, IJavaType type) {
// Returns the constant 4 for every breakpoint, whatever the target or type.
return 4;
}

public int breakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint) {
// Logs the hit and shows the debug perspective, then returns the same constant 4 for every hit.
handleBreakpointHit(thread, breakpoint);
return 4;
}

//BreakpointManagerListener Interface APIs.
//Responds when the state of the breakpointManager changes
//from enabled to disabled and vice versa
public void breakpointManagerEnablementChanged(boolean isEnabled){
	// Re-enabling runs every JSP breakpoint through breakpointAdded, which now sees the manager as
	// enabled. Disabling removes each one with a null delta.
	IBreakpoint[] breakpoints = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints();
	for(int i=0; i<breakpoints.length; i++){
		if(breakpoints[i] instanceof JspBreakpoint){
			if(isEnabled){
				breakpointAdded(breakpoints[i]);
			}
			else{
				breakpointRemoved(breakpoints[i], null);
			}
		}
	}
}

/**
 * Reflects the global breakpoint manager switch, not the state of any single breakpoint.
 */
public boolean isEnabled(){
	return DebugPlugin.getDefault().getBreakpointManager().isEnabled();
}

//*********
//Dirty Page Management
//*********
public boolean isDirty(String jspFile){
	// A null or empty name is never dirty; the assert only fires when assertions are enabled.
	assert(jspFile != null);
	if(jspFile != null && jspFile.length() > 0)
		return mDirtyPages.contains(new File(jspFile));
	else
		return false;
}

private void clearDirty(String jspFile){
	if(jspFile != null && jspFile.length() > 0)
		this.mDirtyPages.remove(new File(jspFile));
}

/**
 * Ignores null or empty names when assertions are off.
 */
private void makeDirty(String jspFile){
	assert(jspFile != null);
	if(jspFile != null && jspFile.length() > 0)
		this.mDirtyPages.add(new File(jspFile));
}

/**
 * Maps JSP breakpoints to their Java breakpoints, which are kept sorted by
 * line number, and Java breakpoints back to their JSP breakpoint.
 */
private static class JspBreakpointMap {

	/**
	 * Orders Java breakpoints by line. Two members on the same line compare as equal, so the
	 * TreeSet keeps only the first, although the reverse map still records both. A CoreException
	 * makes the two compare as equal.
	 */
	private static final Comparator mBreakpointComparator = new Comparator() {

		public int compare(Object o1, Object o2) {
			try {
				return ((IJavaLineBreakpoint) o1).getLineNumber()
						- ((IJavaLineBreakpoint) o2).getLineNumber();
			} catch (CoreException e) {
				LogMgr.getUnhandledExceptionLogger().debug(e.getMessage(), e);
				return 0;
			}
		}
	};

	/**
	 * Shared result for JSP breakpoints with no group; callers only read from it or remove from
	 * it, which leaves it empty.
	 */
	private static final SortedSet EMPTY_SORTED_SET = new TreeSet(
			mBreakpointComparator);

	private Map mJspToJavaMap = new HashMap();

	private Map mJavaToJspMap = new HashMap();

	/**
	 * Creates the sorted group on first use and records the reverse link for the Java breakpoint.
	 */
	public void putJspBreakpoint(JspBreakpoint jspBreakpoint,
			IJavaBreakpoint javaBreakpoint) {

		SortedSet breakpoints = (SortedSet) mJspToJavaMap.get(jspBreakpoint);
		if (breakpoints == null) {
			breakpoints = new TreeSet(mBreakpointComparator);
			mJspToJavaMap.put(jspBreakpoint, breakpoints);
		}
		breakpoints.add(javaBreakpoint);

		mJavaToJspMap.put(javaBreakpoint, jspBreakpoint);
	}

	/**
	 * Live key view; resetBreakpoint copies it before changing the map.
	 */
	public Collection getJspBreakpoints() {
		return mJspToJavaMap.keySet();
	}

	public JspBreakpoint getJspBreakpoint(IJavaBreakpoint javaBreakpoint) {
		JspBreakpoint jspBreakpoint = (JspBreakpoint) mJavaToJspMap
				.get(javaBreakpoint);
		return jspBreakpoint;
	}

	/**
	 * Removes only the mapping from the java breakpoint to its JSP breakpoint;
	 * the java breakpoint stays in the group of the JSP breakpoint.
	 */
	public void removeJavaBreakpoint(IJavaBreakpoint breakpoint) {
		mJavaToJspMap.remove(breakpoint);
	}

	/**
	 * Returns the members of the breakpoint's group that report themselves installed; a member
	 * whose state cannot be read is left out.
	 */
	public Collection getInstalledBreakpointGroup(IJavaBreakpoint breakpoint) {
		Collection breakpoints = getBreakpointGroup(breakpoint);
		Iterator iter = breakpoints.iterator();
		List result = new ArrayList();
		while (iter.hasNext()) {
			IJavaBreakpoint element = (IJavaBreakpoint) iter.next();
			try {
				if (element.isInstalled()) {
					result.add(element);
				}
			} catch (CoreException e) {
			}
		}
		return result;
	}

	/**
	 * Drops the group and the reverse link of every member still in the group.
	 */
	public void removeJspBreakpoint(JspBreakpoint jspBreakpoint) {
		SortedSet breakpoints = (SortedSet) mJspToJavaMap.get(jspBreakpoint);
		if (breakpoints != null) {
			mJspToJavaMap.remove(jspBreakpoint);
			Iterator iter = breakpoints.iterator();
			while (iter.hasNext()) {
				Object breakpoint = iter.next();
				mJavaToJspMap.remove(breakpoint);
			}
		}
	}

	/**
	 * Returns the live group, so removing through it changes the map.
	 */
	public SortedSet getJavaBreakpoints(JspBreakpoint jspBreakpoint) {
		SortedSet breakpoints = (SortedSet) mJspToJavaMap.get(jspBreakpoint);
		if (breakpoints == null) {
			return EMPTY_SORTED_SET;
		} else {
			return breakpoints;
		}
	}

	/**
	 * Finds the group through the Java breakpoint's JSP owner, or the shared empty set when it has
	 * none.
	 */
	public SortedSet getBreakpointGroup(IJavaBreakpoint breakpoint) {
		JspBreakpoint jspBreakpoint = (JspBreakpoint) mJavaToJspMap
				.get(breakpoint);
		if (jspBreakpoint != null) {
			return getJavaBreakpoints(jspBreakpoint);
		}
		return EMPTY_SORTED_SET;
	}
}

/**
 * Built lazily on the first call from the given project and then cached, even when some interfaces
 * are missing or lookup fails; later calls ignore their project argument.
 */
private Set getTagInterfaceFilter(IJavaProject project) {
    if (mTagInterfaceFilter == null) {
        mTagInterfaceFilter = new HashSet();

        try {
            IType type = project
                    .findType("javax.servlet.jsp.tagext.Tag");

            if (type != null) {
                mTagInterfaceFilter.add(type);
            }

            type = project.findType("javax.servlet.jsp.tagext.BodyTag");
            if (type != null) {
                mTagInterfaceFilter.add(type);
            }

            type = project
                    .findType("javax.servlet.jsp.tagext.IterationTag");
            if (type != null) {
                mTagInterfaceFilter.add(type);
            }
            type = project.findType("javax.servlet.jsp.tagext.SimpleTag");
            if (type != null) {
                mTagInterfaceFilter.add(type);
            }
            type = project
                    .findType("javax.servlet.jsp.tagext.TryCatchFinally");
            if (type != null) {
                mTagInterfaceFilter.add(type);
            }
        } catch (JavaModelException e) {
            mLog.debug(e);
        }
    }

    return mTagInterfaceFilter;
}

/**
 * Callers hold the mUserBreakpointMap lock; the list is created on first use.
 */
private void addToDeferred(IJavaMethodBreakpoint methodBreakpoint, JspBreakpoint jspBreakpoint) {
    List list = (List) mEntryBreakpoints.get(methodBreakpoint);
    if (list == null) {
        list = new ArrayList();
        mEntryBreakpoints.put(methodBreakpoint, list);
    }
    list.add(jspBreakpoint);
}

/**
 * Removes one JSP breakpoint from one entry's list and drops the entry once the list is empty.
 */
private void removeFromDeferred(IJavaBreakpoint methodBreakpoint, JspBreakpoint jspBreakpoint) {
    List list = (List) mEntryBreakpoints.get(methodBreakpoint); 
    if (list != null) {
        list.remove(jspBreakpoint);
        if (list.size() == 0) {
            mEntryBreakpoints.remove(methodBreakpoint);
        }
    }
}

/**
 * Removes the breakpoint from each list in turn. As soon as one list becomes empty, that entry is
 * removed and returned at once, so the iteration never continues after the map has changed. Lists
 * after that entry are not visited.
 */
private IJavaMethodBreakpoint removeFromDeferred(JspBreakpoint breakpoint) {
    Iterator iter = mEntryBreakpoints.entrySet().iterator();            
    while (iter.hasNext()) {
        Map.Entry entry = (Map.Entry) iter.next();
        IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) entry.getKey();
        List list = (List) entry.getValue();
        if (list != null && list.size() > 0) {
            list.remove(breakpoint);
            if (list.size() == 0) {
                mEntryBreakpoints.remove(methodBreakpoint);
                return methodBreakpoint;
            }
        }
    }
    return null;
}

/**
 * Drops the entry breakpoint together with all of its waiting JSP breakpoints.
 */
private void removeAllDeferred(IJavaMethodBreakpoint methodBreakpoint) {
    mEntryBreakpoints.remove(methodBreakpoint);
}

/**
 * Returns the live list, or an immutable empty list; breakpointHit copies the result before using
 * it.
 */
private List getDeferred(IJavaMethodBreakpoint methodBreakpoint) {
    List list = (List) mEntryBreakpoints.get(methodBreakpoint);
    if (list == null) {
        return Collections.EMPTY_LIST;
    }
    return list;
}

/**
 * Lists what the thread is stopped at, as the user should see it. With showJspBreakpoints set,
 * mapped user Java breakpoints are shown as their JSP breakpoint, and the set keeps one JSP entry
 * when several of its Java lines match. Temps and, when JSP display is off, mapped user
 * breakpoints are hidden.
 */
public IBreakpoint[] getBreakpoints(DebuggerThread thread, boolean showJspBreakpoints) {
	IBreakpoint[] breakpoints = thread.getOriginalThread().getBreakpoints();
	Set breakpointSet = new HashSet();
	
	for (int i = 0, m = breakpoints.length; i < m; i++) {
	    IJavaBreakpoint breakpoint = (IJavaBreakpoint) breakpoints[i].getAdapter(IJavaBreakpoint.class);
        JspBreakpoint jspBreakpoint;
	    if(showJspBreakpoints && ((jspBreakpoint = mUserBreakpointMap.getJspBreakpoint(breakpoint)) != null) ) {
		    // This is a user breakpoint so return the source breakpoint
		    breakpointSet.add(jspBreakpoint);
		}
	    else if (!isTempBreakpoint(breakpoint) && mUserBreakpointMap.getJspBreakpoint(breakpoint) == null) {
	        // Only return a java breakpoint if it is not a current temp breakpoint and is not mapped
	        breakpointSet.add(breakpoint);
	    }			    
	}
	return (IBreakpoint[]) breakpointSet.toArray((IBreakpoint[])new IBreakpoint[breakpointSet.size()]);
}
}
