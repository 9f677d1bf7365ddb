/*
 * Keeps JSP breakpoints in step with the Java breakpoints that the debugged web application
 * actually runs, and plants short-lived Java breakpoints that drive JSP stepping. A JSP breakpoint
 * whose page has a line map becomes one Java line breakpoint per mapped Java line, recorded in a
 * two-way JspBreakpointMap. Otherwise it is deferred behind an entry method breakpoint on the
 * page's generated class, kept in mEntryBreakpoints, and installed when breakpointHit sees that
 * entry breakpoint fire. Step into, step over and method traps create unpersisted, thread-filtered
 * breakpoints recorded in mTempBreakpointMap with their JSP file, and clearTempBreakpoints deletes
 * them when the thread suspends. Listener callbacks, hit handling and stepping may run on
 * different threads, so the maps are guarded by their own monitors (mUserBreakpointMap and this)
 * and dirty pages sit in a synchronized set; cleanUp unregisters the JDT listener and deletes the
 * helper marker.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.util.FileUtil;
import com.m7.util.StringUtil;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.LineMap;
import com.m7.wide.appserver.MethodFilterAttribute;
import com.m7.wide.appserver.VariableAttribute;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.jstudio.Plugin;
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
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointListener;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.Message;
import org.eclipse.jdt.core.search.IJavaSearchConstants;
import org.eclipse.jdt.core.search.IJavaSearchResultCollector;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaExceptionBreakpoint;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaMethodBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.texteditor.MarkerUtilities;

/**
 * Receives platform breakpoint events through the IBreakpointListener methods and JDT events
 * through the Java breakpoint listener that the constructor registers.
 */
public abstract class WideBreakpointManager implements IBreakpointListener,
        IJavaBreakpointListener {

    /**
     * Generic marker created on the web app's Java project resource. clearTempBreakpoints
     * re-points deleted temp breakpoints that the thread still lists at it, and cleanUp deletes
     * it. It stays null when marker creation fails, and both uses check for that.
     */
    private IMarker mBreakpointMarker = null;

    /**
     * Boolean marker attribute, namespaced by the debugger's identifier. regularBreakpointHit sets
     * it on an entry method breakpoint after installing that breakpoint's deferred JSP
     * breakpoints, and from then on breakpointHit no longer counts a hit on that breakpoint as a
     * user stop.
     */
    private static final String IGNORE_BREAKPOINT = WideDebugger
            .getUniqueIdentifier()
            + ".IGNORE_BREAKPOINT";

    private WideDebugTarget mWideDebugTarget;

    /**
     * Maps each entry method breakpoint on a page's generated class to the list of JSP breakpoints
     * waiting for that page to load. Every access shown here happens under the mUserBreakpointMap
     * lock, and the removal helpers drop an entry once its list empties.
     */
    private Map mEntryBreakpoints = new HashMap();

    /**
     * Two-way map between registered JSP breakpoints and their Java line breakpoints; its instance
     * is also the lock for mEntryBreakpoints.
     */
    private JspBreakpointMap mUserBreakpointMap = new JspBreakpointMap();

    /**
     * Java breakpoints created by this manager and hidden from the user, each mapped to the
     * project-relative JSP file it belongs to. The value is null for bean, tag and fragment
     * methods, and the empty string once an entry breakpoint has served a page reload. Where
     * threads share it, code synchronizes on this.
     */
    private Map mTempBreakpointMap = new HashMap();

    /**
     * Snapshot of mTempBreakpointMap taken by clearTempBreakpoints just before it deletes a
     * thread's temp breakpoints, so isTempBreakpoint still recognises breakpoints from the
     * previous stepping round.
     */
    private Map mOldTempBreakpointMap = new HashMap();

    /**
     * Pages known to be out of date in the server, stored as File objects so that names compare
     * through File.equals. A JSP breakpoint on a dirty page is deferred rather than installed. The
     * set is synchronized because listener callbacks and hit handling both change it.
     */
    private Set mDirtyPages = Collections.synchronizedSet(new HashSet());

    /**
     * Filled lazily by getTagInterfaceFilter with the JSP tag handler interfaces that can be
     * found; null until first use.
     */
    private Set mTagInterfaceFilter;

    private static Log mLog = LogMgr.getLog("debugger.core");
    
    /**
     * Stays true until verifyTarget has either found the validation property off or inspected a
     * Jasper wrapper frame; after that the check never runs again for this manager.
     */
    private boolean mValidateTarget = true;

    /**
     * Registers with JDT first, then creates the helper marker, and finally calls
     * initializeBreakpoints so that every breakpoint already in the workspace passes through
     * breakpointAdded. A CoreException from marker creation is only logged and leaves
     * mBreakpointMarker null.
     */
    WideBreakpointManager(WideDebugTarget target) {
        mWideDebugTarget = target;
        JDIDebugModel.addJavaBreakpointListener(this);
        WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();
        IJavaProject project = Util.getJavaProjectFromWebApp(webApp);
        try {
            // The marker type is the platform's base marker type.
            mBreakpointMarker = project.getResource().createMarker(
                    "org.eclipse.core.resources.marker");
        } catch (CoreException e) {
            mLog.debug(e);
        }
        initializeBreakpoints();
    }

    /**
     * The JDT callbacks here only log, and only when debug logging is on and the event concerns
     * the wrapped original debug target.
     */
    public void addingBreakpoint(IJavaDebugTarget target,
            IJavaBreakpoint breakpoint) {
        if (mLog.isDebugEnabled()
                && target.equals(mWideDebugTarget.getOriginalDebugTarget())) {
            reportBreakpointEvent(breakpoint, "ADDING");
        }
    }

    /**
     * Always answers true, so this manager never vetoes installing a breakpoint in the original
     * target.
     */
    protected boolean handleInstallingBreakpoint(IJavaDebugTarget target,
            IJavaBreakpoint breakpoint, IJavaType type) {
        if (mLog.isDebugEnabled()
                && target.equals(mWideDebugTarget.getOriginalDebugTarget())) {
            reportBreakpointEvent(breakpoint, "INSTALLING");
        }
        return true;
    }

    public void breakpointInstalled(IJavaDebugTarget target,
            IJavaBreakpoint breakpoint) {
        if (mLog.isDebugEnabled()
                && target.equals(mWideDebugTarget.getOriginalDebugTarget())) {
            reportBreakpointEvent(breakpoint, "INSTALLED");
        }
    }

    /**
     * While looking at jsp breakpoint we need to adjust breakpoints. Those
     * breakpoints that are after the jsp line should be listed and cleared as
     * temp breakpoints. Those that are before the jsp line should remain
     * intact.
     * 
     * @param breakpoint
     * @param jspBreakpoint
     */
    private void adjustJavaBreakpoints(IJavaBreakpoint breakpoint,
            JspBreakpoint jspBreakpoint) {
        assert (breakpoint.getAdapter(IJavaMethodBreakpoint.class) == null);

        try {
            List clearList = new ArrayList();
            synchronized (mUserBreakpointMap) {
                SortedSet breakpointGroup = mUserBreakpointMap
                        .getJavaBreakpoints(jspBreakpoint);
                SortedSet tailSet = breakpointGroup.tailSet(breakpoint);
                IJavaLineBreakpoint lineBreakpoint = (IJavaLineBreakpoint) breakpoint
                        .getAdapter(IJavaLineBreakpoint.class);
                int line = lineBreakpoint.getLineNumber();
                if (mLog.isDebugEnabled()) {
                    mLog.debug("Hit USER breakpoint at line: " + line);
                }
                // Removing through the tailSet iterator also removes from the group held in
                // mUserBreakpointMap, because a TreeSet tail set is a view of it.
                for (Iterator iter = tailSet.iterator(); iter.hasNext();) {
                    IJavaLineBreakpoint currentBreakpoint = (IJavaLineBreakpoint) iter
                            .next();
                    if (currentBreakpoint.getLineNumber() > line) {
                        iter.remove();
                        clearList.add(currentBreakpoint);
                    }
                }
            }

            // Deletion runs outside the mUserBreakpointMap lock, so calls into the debug target
            // and marker deletion do not hold it.
            for (Iterator iter = clearList.iterator(); iter.hasNext();) {
                IJavaLineBreakpoint currentBreakpoint = (IJavaLineBreakpoint) iter
                        .next();
                clearTempBreakpoint(currentBreakpoint);
            }
        } catch (CoreException e) {
            mLog.debug(e.getMessage());
        } finally {
            // Runs even after a CoreException, so a JSP breakpoint whose Java breakpoint was hit
            // ends up shown as installed. The change event fires only when the flag actually
            // flips.
            if (!jspBreakpoint.isInstalled()) {
                jspBreakpoint.setInstalled(true);
                DebugPlugin.getDefault().getBreakpointManager()
                        .fireBreakpointChanged(jspBreakpoint);
            }
        }
    }

    /**
     * Logs the hit, asks the UI thread to bring up the debug perspective and view, and always
     * returns true.
     */
    public boolean handleBreakpointHit(IJavaThread thread,
            IJavaBreakpoint breakpoint) {
        if (mLog.isDebugEnabled()
                && thread.getDebugTarget().equals(
                        mWideDebugTarget.getOriginalDebugTarget())) {
            reportBreakpointEvent(breakpoint, "HIT");
        }
        revealDebugPerspective();
        return true;
    }

    /**
     * asyncExec returns at once; the perspective switch happens later on the display thread, and a
     * WorkbenchException there is only printed.
     */
    private static void revealDebugPerspective() {
        // Switch to the debug perspective and show the debug view
        // on the UI thread.
        Helper.getDisplay().asyncExec(new Runnable() {
            public void run() {
                IWorkbench workbench = PlatformUI.getWorkbench();
                try {
                    String ID_DEBUG_PERSPECTIVE = "org.eclipse.debug.ui.DebugPerspective";
                    workbench.showPerspective(ID_DEBUG_PERSPECTIVE, workbench
                            .getActiveWorkbenchWindow());
                    IWorkbenchPage page = PlatformUI.getWorkbench()
                            .getActiveWorkbenchWindow().getActivePage();
                    page.showView("org.eclipse.debug.ui.DebugView");
                } catch (WorkbenchException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Decides what to do for the set of breakpoints that the wrapped thread hit and returns an
     * action code. The code starts at 2, becomes 1 when a temp or deferred method breakpoint is
     * processed or a line breakpoint is passed over, and is forced back to 2 when any breakpoint
     * counts as a user stop. Example: a plain user method breakpoint that is neither deferred nor
     * temp is skipped, so 2 comes back; an entry breakpoint whose deferred JSP breakpoints all
     * install yields 1. The caller's list may be shortened in place.
     */
    public int breakpointHit(WideThread thread, List breakpoints) {
        int action = 2;
        
        boolean userBreakpoint = false;
        String frameJspFileName = null;
        // verifyTarget runs before any breakpoint is examined, and does real work only until its
        // one-time check is done.
        verifyTarget(thread);
        for (Iterator iter = breakpoints.iterator(); iter.hasNext();) {
            // Get next breakpoint to be processed
            IJavaBreakpoint breakpoint = (IJavaBreakpoint) iter.next();

            // Method breakpoints handled here are entry breakpoints that carry deferred JSP
            // breakpoints, or temp breakpoints from stepping; any other method breakpoint is
            // skipped below.
            if (breakpoint instanceof IJavaMethodBreakpoint) {

                // Get the breakpoint for which we just hit.
                IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) breakpoint
                        .getAdapter(IJavaMethodBreakpoint.class);

                // Make copy of deferred list in case server reloads
                // while we process the breakpoint.
                List list;
                synchronized (mUserBreakpointMap) {
                    list = new ArrayList(getDeferred(methodBreakpoint));
                }

                // Only deferred or temp breakpoints are handled here.
                boolean isTempBreakpoint = isTempBreakpoint(methodBreakpoint);
                boolean isDeferBreakpoint = list.size() > 0;
                if (!isDeferBreakpoint && !isTempBreakpoint) {
                    continue;
                }

                // For a same package server we first have to make sure this
                // is the file that the user wants us to break on. To do this
                // we grab the jsp line map that is available to us from the
                // stack frame.

                if (mWideDebugTarget.isSamePackageServer()) {
                    if (frameJspFileName == null) {
                        // We'll only do this once.
                        frameJspFileName = getTopSourceName(thread
                                .getOriginalThread());

                        // If we could not find a frame source name
                        // treat this as a user breakpoint.
                        if (frameJspFileName == null) {
                            userBreakpoint = true;
                        }
                    }

                    if (frameJspFileName != null) {

                        // If we hit this page then it's not dirty
                        clearDirty(frameJspFileName);

                        if (isTempBreakpoint) {
                            // See if this is a method breakpoint
                            // on the page that is under our control.
                            String jspFileName;

                            // mTempBreakpointMap is guarded by this, not by mUserBreakpointMap.
                            synchronized (this) {
                                jspFileName = (String) mTempBreakpointMap
                                        .get(methodBreakpoint);
                            }

                            // A temp breakpoint counts as a user stop only when its recorded page
                            // equals the top frame's page as a File. A null or different page
                            // leaves userBreakpoint unchanged.
                            if (jspFileName != null) {
                                if (new File(jspFileName)
                                        .equals(new File(frameJspFileName))) {
                                    userBreakpoint = true;
                                }
                            }
                        } else {
                            // In the case of same package
                            // is the breakpoint in the file in the frame.
                            if (!samePackageBreakpointHit(methodBreakpoint,
                                    list, frameJspFileName)) {
                                userBreakpoint = true;
                            }
                        }
                    }
                } else {
                    // Otherwise the breakpoint we hit
                    // could be the temp breakpoint that we
                    // use to find out exits, or it could be
                    // an actual user breakpoint.
                    if (isTempBreakpoint) {
                        String jspFile;
                        synchronized (this) {
                            jspFile = (String) mTempBreakpointMap
                                    .get(breakpoint);
                        }

                        // If we hit a temp user breakpoint
                        // a method entry for example, then
                        // we suppose that the page is not modified.
                        if (!breakpoint.getMarker().getAttribute(
                                IGNORE_BREAKPOINT, false)) {
                            // Reached only when the breakpoint lacks IGNORE_BREAKPOINT, which
                            // regularBreakpointHit sets on entry breakpoints that already served a
                            // reload. jspFile may be null or empty here, which clearDirty ignores.
                            clearDirty(jspFile);
                            userBreakpoint = true;
                        }
                    } else {
                        // This is a regular method breakpoint deferred into
                        // place. Install the deferred breakpoints.
                        if (!regularBreakpointHit(methodBreakpoint, list)) {
                            userBreakpoint = true;                            
                        }
                    }
                }
                // Every processed method breakpoint sets 1; a user stop found anywhere in the list
                // overrides it after the loop.
                action = 1;
            } else if (breakpoint instanceof IJavaLineBreakpoint) {

                JspBreakpoint jspBreakpoint;
                // Line breakpoints matter only when they belong to a registered JSP breakpoint.
                // Temp line breakpoints from stepping fall through without changing the action.
                synchronized (mUserBreakpointMap) {
                    jspBreakpoint = mUserBreakpointMap
                            .getJspBreakpoint((IJavaBreakpoint) breakpoint);
                }

                if (jspBreakpoint != null) {
                    try {
                        IStackFrame topStackFrame = thread.getOriginalThread()
                                .getTopStackFrame();

                        if (topStackFrame != null
                                && ((IJavaStackFrame) topStackFrame)
                                        .isSynthetic()) {
                            // We don't want to stop in a synthetic frame.
                            action = 1;
                        } else {
                            if (mWideDebugTarget.isSamePackageServer()) {
                                // When the breakpoint's JSP file differs from the top frame's
                                // page, the breakpoint is removed from the caller's list, the
                                // action becomes 1 and the remaining steps for it are skipped.
                                if (!isBreakpointHit(thread.getOriginalThread(),
                                        (IJavaBreakpoint) breakpoint)) {
                                    // The breakpoint belongs to another page
                                    // than the one in the frame, so we do
                                    // not want to stop.
                                    iter.remove();

                                    action = 1;
                                    continue;
                                }

                            }
                            // Otherwise this is a real user breakpoint
                            // so remove
                            // the rest of the temp breakpoints if any
                            // installed.
                            adjustJavaBreakpoints((IJavaBreakpoint) breakpoint,
                                    jspBreakpoint);
                            userBreakpoint = true;
                        }

                    } catch (DebugException e) {
                        // A DebugException from reading the top frame leaves this breakpoint
                        // uncounted.
                        mLog.debug(e);
                    }
                }
            }
        }
        if (userBreakpoint) {
            action = 2;
        }
        return action;
    }

    /**
     * One-time check, switched on by the server configuration property VALIDATE_DEBUG_TARGET
     * (default false). It walks the thread's frames for the Jasper JspServletWrapper, reads its
     * options field and then options.isSmapSuppressed, and shows the SMAP warning when that
     * value's string is false. If the property is off, or a wrapper frame is inspected,
     * mValidateTarget turns false for good. When no wrapper frame is found, or an exception
     * escapes before one is reached, the check runs again on the next hit.
     */
    private void verifyTarget(WideThread thread) {
        if (mValidateTarget) {
            boolean isValidate = ((Boolean) mWideDebugTarget.getServerConfiguration()
                    .getProperty(
                            "VALIDATE_DEBUG_TARGET",
                            Boolean.FALSE)).booleanValue();
            if (isValidate) {
                try {                    
                    IJavaThread originalThread = thread.getOriginalThread();
                    IStackFrame[] stackFrames = originalThread.getStackFrames();
                    if (stackFrames != null) {
                        for (int i = 0; i < stackFrames.length; i++) {
                            IJavaStackFrame javaStackFrame = (IJavaStackFrame) stackFrames[i];
                            if ("org.apache.jasper.servlet.JspServletWrapper".equals(javaStackFrame.getDeclaringTypeName())) {
                                try {
                                    IJavaObject thisObject = javaStackFrame.getThis();
                                    if (thisObject != null) {
                                        IJavaFieldVariable optionsField = thisObject.getField("options", false);
                                        if (optionsField != null) {
                                            IJavaObject optionsObject = (IJavaObject) optionsField.getValue();
                                            if (optionsObject != null) {
                                                IJavaFieldVariable isSmapSuppressedField = optionsObject.getField("isSmapSuppressed", false);
                                                if (isSmapSuppressedField != null) {
                                                    if ("false".equals(isSmapSuppressedField.getValue().getValueString())) {                                                     
                                                        String message = DebuggerCoreMessages.getString("WideBreakpointManager.SmapWarning");
                                                        String title = DebuggerCoreMessages.getString("WideBreakpointManager.SmapWarning.Title");
                                                        
                                                        Helper.notifyUser(message, title);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } finally {
                                    mValidateTarget = false;
                                }
                                return;
                            }
                        }
                    }
                } catch (Exception e) {
                    mLog.debug(e);
                }                
            } else {
                mValidateTarget = false;
            }
        }
    }

    /**
     * Installs every deferred JSP breakpoint of the entry breakpoint that was hit, with deferral
     * not allowed, and returns whether at least one installed. The page name comes from the first
     * breakpoint that installs. Example: with three deferred breakpoints where only the second
     * finds a line map, jspFileName is taken from the second.
     */
    private boolean regularBreakpointHit(IJavaMethodBreakpoint methodBreakpoint,
            List list) {

        String jspFileName = null;
        boolean installed = false;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            JspBreakpoint jspBreakpoint = (JspBreakpoint) list.get(i);
            
            if (installJspBreakpoint(jspBreakpoint, null, false)) {
                installed = true;
            }
            
            if (installed) {
                if (jspFileName == null) {
                    jspFileName = getJspFileName(jspBreakpoint);
                }
            }
        }
                
        // Nothing is cleaned up when no breakpoint installed, so the entry breakpoint keeps its
        // deferred list and can fire again.
        if (jspFileName != null) {
            // Since we have reloaded the page
            // clear it from the dirty set.
            clearDirty(jspFileName);

            synchronized (mUserBreakpointMap) {
                // Remove all the deferred breakpoints
                // otherwise we could keep coming
                // through here.
                removeAllDeferred(methodBreakpoint);
            }

            synchronized (this) {
                try {
                    // Marks the entry breakpoint so that later hits on it are not counted as user
                    // stops. It also keeps the breakpoint in mTempBreakpointMap with an empty page
                    // name, so isTempBreakpoint still recognises it while jspFileFromBreakpoints
                    // skips it.
                    methodBreakpoint.getMarker().setAttribute(
                            IGNORE_BREAKPOINT, true);
                } catch (CoreException e) {
                    mLog.debug(e);
                }

                // Do not remove from the temp breakpoint map but
                // mark that we came through here on page reload.
                mTempBreakpointMap.put(methodBreakpoint, ""); //$NON-NLS-N$
            }
        }
        return installed;
    }

    /**
     * Installs only the deferred JSP breakpoints whose project-relative source file equals the top
     * frame's page. Each one that installs is removed from the entry breakpoint's list, and the
     * method returns true if any installed. Breakpoints for other pages stay deferred for a later
     * hit. With a null frame page it returns true without installing anything.
     */
    private boolean samePackageBreakpointHit(
            IJavaMethodBreakpoint methodBreakpoint, List list, String frameJspFileName) {
        
        WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();

        // For regular user breakpoints we just say we hit
        // the breakpoint
        boolean result = true;
        
        // In the case of samepackage breakpoints, we
        // need to check to see if the file in the frame
        // has a deferred breakpoint in it. If it does we 
        // know this is the one we want to stop on.
        
        if (frameJspFileName != null) {
            result = false;

            // Create file instance for compare.
            File frameJspFile = new File(frameJspFileName);

            for (Iterator iter = list.iterator(); iter.hasNext();) {
                JspBreakpoint jspBreakpoint = (JspBreakpoint) iter.next();
                try {
                    String fileName = Helper.getProjectRelative(webApp, ((JspLineBreakpoint) jspBreakpoint)
                            .getSourcePath());
                    if (new File(fileName).equals(frameJspFile)) {
                        if (installJspBreakpoint(jspBreakpoint, null, false)) {
                            result = true;
                            
                            synchronized (mUserBreakpointMap) {
                                // We've installed the breakpoint
                                // so we do not want to go through
                                // here again.
                                removeFromDeferred(methodBreakpoint,
                                        jspBreakpoint);
                            }
                        }
                    }
                } catch (CoreException e) {
                    mLog.debug(e);
                }

            } 
            // Any deferred breakpoints left over belong to
            // another page than the one in the frame.
            synchronized (mUserBreakpointMap) {
                // Make copy and release the lock.
                list = new ArrayList(getDeferred(methodBreakpoint));
            }
            
            // We've reloaded the page which has the method.
            if (list.size() == 0) {
                // Since we've reloaded the page here
                // it's not dirty.
                clearDirty(frameJspFileName);
                
                // Mark the method breakpoint in the temp breakpoint map.
                synchronized (this) {
                    // Reached when getDeferred yields nothing, because removeFromDeferred dropped
                    // the entry after its last breakpoint installed. The empty page name keeps the
                    // breakpoint temp without tying it to a page.
                    mTempBreakpointMap.put(methodBreakpoint, ""); //$NON-NLS-N$
                }                    
            }
        }
        return result;
    }
    
    /**
     * Check to see if this thread is hitting the breakpoint in the page
     * of its top frame.
     * 
     * @param thread
     * @param breakpoint
     * @return
     */
    public boolean isBreakpointHit(IJavaThread thread,
            IJavaBreakpoint breakpoint) {
        try {
            // Returns false exactly when the breakpoint has a page and the top frame's page is
            // unknown or different. A breakpoint without a page, or a CoreException, counts as
            // hit.
            String jspFileName = getJspFile(breakpoint);
            // An internal breakpoint without a jsp file.
            if (jspFileName == null) {
                return true;
            }
            String frameJspFileName = getTopSourceName(thread);

            if (frameJspFileName != null
                    && new File(jspFileName)
                            .equals(new File(frameJspFileName))) {
                return true;
            }
            return false;
        } catch (CoreException e) {
            mLog.debug(e);
        }
        return true;
    }

    /**
     * Finds the line map of the thread's top frame through the JSP line map manager and returns
     * its JSP_FILE_PATH property. Returns null when the thread has no frame, no line map matches,
     * or a DebugException occurs.
     */
    private String getTopSourceName(IJavaThread thread) {
        String frameJspFileName = null;
        try {
            IStackFrame frame = thread.getTopStackFrame();
            if (frame != null) {
                // Look up the jsp file path from the line map
                // of the top stack frame.
                IJavaStackFrame topStackFrame = (IJavaStackFrame) frame
                        .getAdapter(IJavaStackFrame.class);

                LineMap lineMap = mWideDebugTarget.getJspLineMapManager()
                        .findLineMap(topStackFrame);

                if (lineMap != null) {
                    frameJspFileName = (String) lineMap.getProperty("JSP_FILE_PATH");
                }
            }
        } catch (DebugException e) {
            mLog.debug(e);
        }
        return frameJspFileName;
    }

    /**
     * JDT reports a Java breakpoint leaving the target. The owning JSP breakpoint is shown
     * uninstalled only when no other member of its group is still installed and enabled, and a
     * member whose state cannot be read is dropped from the group. Example: for a group {40, 45}
     * with 45 still installed and enabled, removing 40 returns early and changes nothing.
     */
    public void breakpointRemoved(IJavaDebugTarget target,
            IJavaBreakpoint breakpoint) {
        if (mLog.isDebugEnabled()
                && target.equals(mWideDebugTarget.getOriginalDebugTarget())) {
            reportBreakpointEvent(breakpoint, "REMOVED");
        }

        synchronized (mUserBreakpointMap) {
            JspBreakpoint jspBreakpoint = mUserBreakpointMap
                    .getJspBreakpoint(breakpoint);
            if (jspBreakpoint != null) {
                SortedSet breakpointGroup = mUserBreakpointMap
                        .getJavaBreakpoints(jspBreakpoint);
                for (Iterator iter = breakpointGroup.iterator(); iter.hasNext();) {
                    IJavaBreakpoint javaBreakpoint = (IJavaBreakpoint) iter.next();

                    try {
                        // do not check the breakpoint that's gone.
                        if (breakpoint == javaBreakpoint) {
                            continue;
                        }

                        // if any of the breakpoints in the group are installed
                        // then we cannot assume the jsp breakpoint not installed.
                        if (javaBreakpoint.isInstalled()
                                && javaBreakpoint.isEnabled()) {
                            return;
                        }
                    } catch (CoreException e) {
                        iter.remove();
                    }
                }

                jspBreakpoint.setInstalled(false);
                DebugPlugin.getDefault().getBreakpointManager()
                        .fireBreakpointChanged(jspBreakpoint);
            }
        }
    }

    /**
     * Both problem callbacks only log when debug logging is on; they do not touch breakpoint
     * state.
     */
    public void breakpointHasRuntimeException(IJavaLineBreakpoint breakpoint,
            DebugException exception) {
        if (mLog.isDebugEnabled()) {
            reportBreakpointEvent(breakpoint, "HAS RUNTIME EXCEPTION");
        }
    }

    public void breakpointHasCompilationErrors(IJavaLineBreakpoint breakpoint,
            Message[] errors) {
        if (mLog.isDebugEnabled()) {
            reportBreakpointEvent(breakpoint, "HAS COMPILATION ERRORS");
        }
    }

    /**
     * Platform callback, also driven by initializeBreakpoints for breakpoints that exist at
     * startup. Only JSP breakpoints whose file lies in this target's web app are handled. A dirty
     * page, or one for which the target reports no active Java lines, gets the breakpoint
     * deferred; otherwise it is installed right away with those active lines, and
     * installJspBreakpoint may still defer it if the page has no line map.
     */
    public void breakpointAdded(IBreakpoint breakpoint) {
        if (mWideDebugTarget.isTerminated() || !isEnabled()) {
            return;
        }

        if (breakpoint instanceof JspBreakpoint) {
            JspBreakpoint jspBreakpoint = (JspBreakpoint) breakpoint;

            if (isSameProject(breakpoint)) {
                String jspFileName = getJspFileName(jspBreakpoint);

                Set activeLines = null;

                // Install right away when the page is not dirty and has
                // active lines, otherwise defer the breakpoint.
                if (isDirty(jspFileName)
                        || ((activeLines = mWideDebugTarget
                                .getActiveJavaLines(jspFileName)) == null)) {
                    deferJspBreakpoint(jspBreakpoint);
                } else {
                    // activeLines was assigned inside the condition. Because of the || short
                    // circuit it is fetched only for a page that is not dirty, so here it is never
                    // null.
                    installJspBreakpoint(jspBreakpoint, activeLines, true);
                }
            }
        }
    }

    /**
     * Accepts a breakpoint only if it has a source path and the folder mapper places its marker
     * resource's location, as a file URL, inside this target's web app. Any CoreException rejects
     * it.
     */
    private boolean isSameProject(IBreakpoint breakpoint) {

        try {

            // Do not create a breakpoint destined for another
            // web application.
            WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();

            String sourcePath = ((JspLineBreakpoint) breakpoint).getSourcePath();
            if (sourcePath == null) {
                return false;
            }

            File file = ((JspLineBreakpoint) breakpoint).getMarker()
                    .getResource().getLocation().toFile();

            if (!webApp.getFolderMapper().isInWebApp(FileUtil.getFileUrl(file))) {
                return false;
            }
        } catch (CoreException e) {
            mLog.debug(e);
            return false;
        }
        return true;
    }

    /**
     * Only JSP line breakpoints matter: their Java breakpoints, and an entry breakpoint whose
     * deferred list this empties, are deleted. resetBreakpoint also calls this directly with a
     * null delta.
     */
    public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (mWideDebugTarget.isTerminated()) {
            return;
        }

        if (breakpoint instanceof JspLineBreakpoint) {
            removeJspBreakpoint((JspBreakpoint) breakpoint);
        }
    }

    /**
     * Reacts only when isBreakpointChanged sees the enabled flag flip or the line move. The
     * remove-then-defer pair runs later on the display thread and rebuilds the Java side from the
     * breakpoint's current marker. Deferring a disabled breakpoint does nothing, which is how
     * disabling takes effect.
     */
    public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta) {
        if (mWideDebugTarget.isTerminated()) {
            return;
        }

        if (breakpoint instanceof JspLineBreakpoint) {
            if (isBreakpointChanged(breakpoint, delta)) {
                // Remove the breakpoint and defer it anew
                // asynchronously on the UI thread.
                Helper.getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        JspBreakpoint jspBreakpoint = (JspBreakpoint) breakpoint;
                        removeJspBreakpoint(jspBreakpoint);
                        deferJspBreakpoint(jspBreakpoint);
                    }
                });
            }
        }
    }

    /**
     * Marks the page dirty. Then, for every user JSP breakpoint on that page (compared as Files),
     * it clears the installed flag, removes the breakpoint's Java breakpoints, defers it behind
     * the page's entry breakpoint and fires a breakpoint change event. The key list is copied
     * under the lock because breakpointRemoved and deferJspBreakpoint take that same lock.
     */
    public void resetBreakpoint(String jspFileName) {

        WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();

        // Set the page dirty
        makeDirty(jspFileName);

        // Copy the list of breakpoints so that we
        // do not hold the lock while processing them.
        Collection breakpoints;
        synchronized (mUserBreakpointMap) {
            breakpoints = new ArrayList(mUserBreakpointMap.getJspBreakpoints());
        }

        // Lets act like someone has re-entered
        // the breakpoint.
        for (Iterator iter = breakpoints.iterator(); iter.hasNext();) {
            JspBreakpoint jspBreakpoint = ((JspBreakpoint) iter.next());
            try {
                String breakpointSource = Helper.getProjectRelative(webApp, ((JspLineBreakpoint) jspBreakpoint)
                        .getSourcePath());
                if (new File(jspFileName).equals(new File(breakpointSource))) {
                    jspBreakpoint.setInstalled(false);
                    breakpointRemoved(jspBreakpoint, null);
                    deferJspBreakpoint(jspBreakpoint);
                    DebugPlugin.getDefault().getBreakpointManager()
                            .fireBreakpointChanged(jspBreakpoint);
                }
            } catch (CoreException e) {
                mLog.debug(e);
            }
        }
    }

    /**
     * Each suspension of a wrapped thread deletes the temp breakpoints that belong to that thread
     * or to no thread.
     */
    public void suspendThread(WideThread thread) {
        clearTempBreakpoints(thread);
    }

    /**
     * Get the jsp file name that may be associated with this breakpoint.
     * 
     * @param javaBreakpoint
     * @return the jsp file name or null
     * @throws CoreException
     */
    public String getJspFile(IJavaBreakpoint javaBreakpoint)
            throws CoreException {
        
        
        // User breakpoints resolve to the project-relative source path of their JSP line
        // breakpoint. Other breakpoints return their mTempBreakpointMap value, which may be null
        // or empty. A JSP breakpoint that is not a line breakpoint yields null.
        JspBreakpoint jspBreakpoint;
        synchronized (mUserBreakpointMap) {
            jspBreakpoint = mUserBreakpointMap.getJspBreakpoint(javaBreakpoint);
        }

        if (jspBreakpoint != null) {
            if (jspBreakpoint instanceof JspLineBreakpoint) {

                WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();

                String jspFileName = Helper.getProjectRelative(webApp, ((JspLineBreakpoint) jspBreakpoint)
                        .getSourcePath());
                return jspFileName;
            }
        } else {
            String jspFileName;
            synchronized(this) {
                jspFileName = (String) mTempBreakpointMap.get(javaBreakpoint);
            }
            return jspFileName;
        }
        return null;
    }

    /**
     * For each method that methodTrapsForLine names for this JSP line, creates an entry method
     * breakpoint on the page's workspace resource with ACTION_ATTR set to 3, limited to the
     * stepping thread and not persisted. JDIDebugModel is told not to register it with the
     * platform breakpoint manager, so the debug target is told directly. The breakpoint is
     * recorded in mTempBreakpointMap with the page name, so clearTempBreakpoints can delete it.
     */
    public synchronized void installMethodTraps(JspStackFrame jspFrame, int line)
            throws CoreException {

        String jspFileName = jspFrame.getSourceName();

        IJavaThread thread = ((WideThread) jspFrame.getThread())
                .getOriginalThread();

        JspLineMapManager lineMapManager = mWideDebugTarget
                .getJspLineMapManager();

        WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();
        URL url = webApp.getFolderMapper().resolveUri(jspFileName);
        IResource resource = Util.UrlToResource(null, url);

        assert (resource != null);
        // The page URL is resolved through the web app's folder mapper. With assertions off, an
        // unresolved resource installs nothing.
        if (resource != null) {
            Collection types = lineMapManager.methodTrapsForLine(jspFileName,
                    line);

            for (Iterator iter = types.iterator(); iter.hasNext();) {
                MethodFilterAttribute methodFilter = (MethodFilterAttribute) iter
                        .next();
                String typeName = methodFilter.getTypeName();
                String methodName = methodFilter.getMethodName();
                String signature = methodFilter.getSignature();

                Map attributes = new HashMap();
                attributes.put(WideThread.ACTION_ATTR, new Integer(3));

                IJavaMethodBreakpoint javaBreakpoint = JDIDebugModel
                        .createMethodBreakpoint(resource, typeName, methodName,
                                signature, true, false, false, -1, -1, -1, 0,
                                false, attributes);

                if (javaBreakpoint != null) {
                    mTempBreakpointMap.put(javaBreakpoint, jspFileName); //$NON-NLS-N$
                    // we don't want to stop in other threads beside the one
                    // we're stepping.
                    javaBreakpoint.setThreadFilter(thread);
                    javaBreakpoint.setEnabled(true);
                    javaBreakpoint.setPersisted(false);

                    // Register the breakpoint with the debug target.
                    mWideDebugTarget.breakpointAdded(javaBreakpoint);
                }
            }
        }
    }

    /**
     * Entry point for step over. It starts the recursive search with an empty set of visited JSP
     * lines and returns whether every exit path received a breakpoint.
     */
    public synchronized boolean installStepOverBreakpoints(JspStackFrame jspFrame,
            int line) throws CoreException {

        return installStepOverBreakpoints(jspFrame, line, new HashSet());
    }

    private boolean installStepOverBreakpoints(final JspStackFrame jspFrame,
            final int line, Set flag) throws CoreException {

        if (flag.contains(new Integer(line))) {
            return false;
        }

        flag.add(new Integer(line));

        final String jspFileName = jspFrame.getSourceName();

        final IJavaThread thread = (IJavaThread) jspFrame.getThread()
                .getAdapter(IJavaThread.class);
        final JspLineMapManager lineMapManager = mWideDebugTarget
                .getJspLineMapManager();

        WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();

        final URL url = webApp.getFolderMapper().resolveUri(jspFileName);
        final IResource resource = Util.UrlToResource(null, url);

        // A one-element array lets the anonymous callback report success back to this frame. It is
        // reset before each exit line and read after linesForFile returns.
        final boolean[] installed = new boolean[1];
        boolean exitsCovered = false;

        assert (resource != null);
        if (resource != null) {

            // Assume all exits are covered unless an exit line
            // gets no breakpoint installed.
            exitsCovered = true;

            int[] exits = lineMapManager.getExitsForLine(jspFileName, line);
            final int n = exits.length;
            
            for (int i = 0; i < n; i++) {
                // Skip the line itself.
                if (exits[i] != line) {
                    final int index = i;
                    final Set visited = flag;
                    installed[0] = false;
                    lineMapManager.linesForFile(jspFileName, exits[index],
                            new JavaLinesCallback() {

                                public boolean line(String className,
                                        int jspLine, int javaLine) {

                                    if (mLog.isDebugEnabled()) {
                                        mLog.debug("Set breakpoint at "
                                                + jspFileName + " line: "
                                                + jspLine);
                                    }

                                    IJavaBreakpoint javaBreakpoint = createTempLineBreakpoint(
                                            resource, className, javaLine, 1,
                                            -1, -1);

                                    if (javaBreakpoint != null) {
                                        mTempBreakpointMap.put(javaBreakpoint,
                                                jspFileName);
                                        try {
                                            javaBreakpoint
                                                    .setThreadFilter(thread);
                                            javaBreakpoint.setEnabled(true);
                                            mWideDebugTarget
                                                    .breakpointAdded(javaBreakpoint);
                                            // Only breakpoints that the target actually installed
                                            // count. A created but uninstalled breakpoint stays in
                                            // mTempBreakpointMap for later clearing, and the
                                            // search still moves on to that exit's own exits.
                                            if (javaBreakpoint.isInstalled()) {
                                                installed[0] = true;
                                                if (!lineMapManager.hasEndTag(jspFileName,
                                                        jspLine)) {
                                                }
                                            }
                                        } catch (CoreException e) {
                                            mLog.debug(e);
                                        }
                                    }

                                    // Keep looking for more lines.
                                    return true;
                                }
                            });

                    // If nothing was installed then continue looking until we
                    // find something to install
                    if (!installed[0]) {
                        // The &= keeps false once any branch reports an uncovered path, while the
                        // loop still visits the remaining exits.
                        exitsCovered &= installStepOverBreakpoints(jspFrame,
                                exits[index], visited);
                    }
                }
            }
        }
        return exitsCovered;
    }

    /**
     * Install step into break points according to what is
     * found in the map for the line. Uses the step filters when
     * they are enabled on the debug target.
     * 
     * @param jspFrame
     * @param line
     */
    public void installStepIntoBreakpoints(JspStackFrame jspFrame, int line)
            throws CoreException {
        // Passes the target's step filter setting; the overload below turns it into filter
        // patterns.
        installStepIntoBreakpoints(jspFrame, line, mWideDebugTarget
                .isStepFiltersEnabled());
    }

    /**
     * Install step into break points according to what is
     * found in the map for the line. Use step filters if requested.
     * 
     * @param jspFrame
     * @param line
     * @param filters
     */
    public synchronized void installStepIntoBreakpoints(JspStackFrame jspFrame,
            int line, boolean filters) throws CoreException {
        // Get step filters from the target
        String[] filterList = null;
        // Filters are type name patterns from the JDT target, such as java.*. accept rejects a
        // type that matches any of them, and a null list disables filtering throughout.
        if (filters) {
            IJavaDebugTarget javaTarget = (IJavaDebugTarget) mWideDebugTarget
                    .getAdapter(IJavaDebugTarget.class);
            filterList = javaTarget.getStepFilters();
        }

        String jspFileName = jspFrame.getSourceName();

        IJavaThread thread = ((WideThread) jspFrame.getThread())
                .getOriginalThread();

        JspLineMapManager lineMapManager = mWideDebugTarget
                .getJspLineMapManager();

        WebApp webApp = mWideDebugTarget.getDebugConfig().getWebApp();

        IJavaProject project = Util.getJavaProjectFromWebApp(webApp);
        URL url = webApp.getFolderMapper().resolveUri(jspFileName);
        IResource resource = Util.UrlToResource(null, url);

        assert (resource != null);
        if (resource != null) {
            // Method exits on the line come in two kinds. Attributes without a JSP file name tag
            // handler classes, which get breakpoints on the tag interface methods they implement.
            // The rest get entry breakpoints on the named method, set in the page resource.
            Collection types = lineMapManager.methodExitsForLine(jspFileName,
                    line);
            for (Iterator iter = types.iterator(); iter.hasNext();) {
                MethodFilterAttribute methodFilter = (MethodFilterAttribute) iter
                        .next();

                if (methodFilter.getJspFileName() == null) {
                    // Methods without a jsp file belong to tag handlers,
                    // so look for the tag methods in the tag class.
                    installCustomTagBreakpoints(filterList, thread, project,
                            methodFilter);
                } else {
                    createResourceBreakpoints(thread,
                            methodFilter.getTypeName(),methodFilter.getMethodName(),
                            methodFilter.getSignature(), methodFilter.getJspFileName(), resource);
                }
            }

            // Find the types of the variables used on this line
            // and install breakpoints on their methods.
            List variableClassTypes = new ArrayList();

            // The scoped attributes used on the line are looked up live in the target VM to find
            // their runtime types, whose methods then get entry breakpoints.
            Collection variables = lineMapManager.lineVariables(jspFileName,
                    line);
            collectVariableTypes(project, jspFrame, variables,
                    variableClassTypes);
            installBeanBreakpoints(filterList, thread, project,
                    variableClassTypes);
            installCodeLineBreakpoints(thread, resource, jspFileName, line);
            // Mark the methods of the jsp fragments invoked on this line
            // (jsp:attribute and jsp:body) so that we can step into them.
            installJspInvokeBreakpoints(jspFrame, thread, resource, jspFileName, line);
        }

        // Exit breakpoints from installStepOverBreakpoints are added as well. The call re-enters
        // this object's monitor, which synchronized methods allow.
        installStepOverBreakpoints(jspFrame, line);
    }

    /**
     * For each fragment getter that the line map names, calls it on the page's this object in the
     * target VM and reads the discriminator field of the returned fragment. It then puts entry
     * breakpoints on invoke plus that value in the fragment's class, in both the boolean-returning
     * and the void-returning JspWriter variants. Example: a discriminator of 3 gives breakpoints
     * on invoke3. A CoreException skips only that getter.
     */
    private void installJspInvokeBreakpoints(JspStackFrame jspFrame, IJavaThread thread, IResource resource, String jspFileName,
            int line) {
        JspLineMapManager lineMapManager = mWideDebugTarget.getJspLineMapManager();
        String[] jspInvoke = lineMapManager.getJspInvokeMethods(jspFileName, line);
        for (int i = 0; i < jspInvoke.length; i++) {
            try {
                // Retrieve the jsp fragment to find out which one it is.
                IJavaValue value = jspFrame.getOriginalFrame().getThis().sendMessage(jspInvoke[i], "()Ljavax/servlet/jsp/tagext/JspFragment;", null, thread, false);

                if (value != null) {
                    IVariable[] vars = value.getVariables();
                    if (vars != null){
                        for (int j = 0; j < vars.length; j++) {
                            IVariable var = vars[j];
                            // The break stops at the first discriminator variable, so each
                            // fragment contributes one method name.
                            if ("discriminator".equals(var.getName())) {
                                String discriminator = var.getValue().getValueString();
                                String className = value.getReferenceTypeName();
                                createResourceBreakpoints(thread, className, "invoke" + discriminator, "(Ljavax/servlet/jsp/JspWriter;)Z", null, resource);
                                createResourceBreakpoints(thread, className, "invoke" + discriminator, "(Ljavax/servlet/jsp/JspWriter;)V", null, resource);
                                break;
                            }                        
                        }                    
                    }
                }
            } catch (CoreException e) {
                mLog.debug(e);
            }
        }
    }

    /**
     * Puts a thread-filtered temp line breakpoint, with hit count 1 and ACTION_ATTR 5, on every
     * Java line that the line map lists as code for this JSP line, and records the page name in
     * mTempBreakpointMap.
     */
    private void installCodeLineBreakpoints(IJavaThread thread, IResource resource, String jspFileName,
            int line) {
        
        JspLineMapManager lineMapManager = mWideDebugTarget.getJspLineMapManager();
        lineMapManager.getJavaCodeLines(jspFileName, line, new JavaLinesCallback() {

            
            public boolean line(String className, int jspLine, int lineNumber) {
                
                Map attributes = new HashMap();
                attributes.put(WideThread.ACTION_ATTR, new Integer(5));                                                
                
                IJavaBreakpoint javaBreakpoint = createTempLineBreakpoint(resource,
                        className, lineNumber, 1, -1, -1, attributes);
                
                mTempBreakpointMap.put(javaBreakpoint, jspFileName); //$NON-NLS-N$
                try {
                    javaBreakpoint.setThreadFilter(thread);
                    javaBreakpoint.setEnabled(true);
                    mWideDebugTarget.breakpointAdded(javaBreakpoint);
                } catch (CoreException e) {
                    mLog.debug(e);
                }
                return true;
            }
        });
    }

    /**
     * Finds the tag handler type in the project and gives up unless it has source and a resource.
     * It gathers the handler, or its implementors if it is an interface, with all supertypes, and
     * keeps those that are JSP tag interfaces. Each method of those interfaces that some
     * unfiltered source type declares gets an entry breakpoint on the handler class, set in the
     * handler's resource. With step filters on, buildMethodFilter further limits the methods to
     * those of unfiltered superclasses.
     */
    private void installCustomTagBreakpoints(String[] filterList,
            IJavaThread thread, IJavaProject project,
            MethodFilterAttribute methodFilter) throws JavaModelException,
            CoreException {
        
        List classTypes = new ArrayList();
        
        IType tagType = project.findType(methodFilter.getTypeName());
        if (tagType == null){
            return;
        }
        if (tagType.getSource() == null){
            return;
        }
        
        IResource breakpointResource = tagType.getResource();                
        if (breakpointResource == null){
            return;
        }
        
        collectJavaTypes(project, tagType, classTypes);
        List sourceTypes = getSourceTypes(classTypes, filterList);
        Set filteredSet = new HashSet(classTypes);
        Set interfaceFilters = getTagInterfaceFilter(project);
        // retainAll keeps only the JSP tag interfaces from the collected hierarchy; that set, not
        // the handler class, supplies the methods to breakpoint.
        filteredSet.retainAll(interfaceFilters);
        
        Map filterMethods = buildMethodFilter(filterList, tagType);
        String fullyQualifiedName = tagType.getFullyQualifiedName();
        for (Iterator filterIter = filteredSet.iterator(); filterIter.hasNext();) {

            IType classType = (IType) filterIter.next();

            // The check uses the handler's name, not classType, so a filtered handler skips every
            // interface.
            if (filterList != null && !accept(fullyQualifiedName, filterList)) {
                continue;
            }
            
            Map methods = new HashMap();
            buildMethods(project, classType, methods, filterMethods);
                                    
            for (Iterator methodIter = methods.values().iterator(); methodIter
                    .hasNext();) {

                IMethod method = (IMethod) methodIter.next();

                // We have to be inside a type that is in the
                // user classpath so that we can create breakpoints there.
                if (inSourceTypes(method, sourceTypes)) {
                    createResourceBreakpoints(thread, fullyQualifiedName, classType, method,
                            breakpointResource);
                }
            }
        }            
    }

    /**
     * Returns null when filtering is off, which buildMethods reads as no restriction. Otherwise it
     * walks the tag type's superclasses from the last array element to the first. Methods of
     * unfiltered classes are added under name plus resolved signature, and filtered classes remove
     * those keys, so a class visited later wins. Example: if a filtered class visited after an
     * unfiltered one redeclares doStartTag with the same signature, that key is removed.
     */
    private Map buildMethodFilter(String[] filterList, IType tagType) throws JavaModelException {
        Map result = null;
        if (filterList != null) {
            result = new HashMap();
            ITypeHierarchy hierarchy = tagType.newSupertypeHierarchy(new NullProgressMonitor());
            IType[] allSuperclasses = hierarchy.getAllSuperclasses(tagType);
            for (int i = allSuperclasses.length - 1; i >= 0; i--) {
                IType classType = allSuperclasses[i];
                String typeName = classType.getFullyQualifiedName();
                boolean filter = accept(typeName, filterList);
                IMethod[] currentMethod = classType.getMethods();
                int n = currentMethod.length;
                for (int j = 0; j < n; j++) {
                    String key = currentMethod[j].getElementName() + resolveMethodSignature(classType, currentMethod[j].getSignature());
                    if (filter) {
                        result.put(key, currentMethod[j]);
                    } else {
                        result.remove(key);
                    }
                }
            }
        }
        return result;
    }

    /**
     * For each variable type that the step filters allow and that has a resource, puts entry
     * breakpoints on all of its declared methods, with constructors as <init>.
     */
    private void installBeanBreakpoints(String[] filterList, IJavaThread thread, IJavaProject project, List variableClassTypes)
            throws JavaModelException, CoreException {
        for (Iterator iter = variableClassTypes.iterator(); iter.hasNext();) {
            IType classType = (IType) iter.next();
            String fullyQualifiedName = classType.getFullyQualifiedName();
            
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
     * True when some source type has a method matching this one by name and parameter types;
     * IType.findMethods returns null when none matches.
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
     * Keeps, in order, the types that pass the step filters and have a resource.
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
     * Returns true when the type name matches none of the filter patterns. Each pattern is
     * anchored, its dots are escaped and its stars become .*. Example: java.* becomes ^java\..*$,
     * which matches java.lang.String, so that name is rejected, while javax.Foo is accepted. Dots
     * are escaped before stars are expanded, so the dot in .* stays a wildcard.
     */
    private boolean accept(String typeName, String[] filterList) {
        for (int i = 0, n = filterList.length; i < n; i++) {
            String pattern = "^" + filterList[i] + "$";
            pattern = StringUtil.strReplaceAll(pattern, ".", "\\.");
            pattern = StringUtil.strReplaceAll(pattern, "*", ".*");
            Pattern compiledPattern = Pattern.compile(pattern);
            Matcher matcher = compiledPattern.matcher(typeName);
            if (matcher.matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds each declared method under its name plus resolved signature, for example
     * setName(Ljava/lang/String;)V. When a filter is given, only keys present in it are kept, and
     * a later method with the same key overwrites an earlier one.
     */
    private void buildMethods(IJavaProject project, IType classType,
            Map methods, Map filter) throws JavaModelException {
        IMethod[] currentMethod = classType.getMethods();
        int n = currentMethod.length;
        for (int i = 0; i < n; i++) {
            String key = currentMethod[i].getElementName() + resolveMethodSignature(classType, currentMethod[i].getSignature());
            if (filter == null || filter.containsKey(key)) {
                methods.put(key, currentMethod[i]);
            }
        }
    }

    /**
     * Turns a source method signature with unresolved type names into one with resolved names,
     * resolving each parameter and the return type against the declaring type. If any of them
     * cannot be resolved to exactly one type, the result is null. Example: (QString;I)V becomes
     * (Ljava/lang/String;I)V.
     */
    public static String resolveMethodSignature(IType type, String methodSignature) throws JavaModelException {
        
        String[] parameterTypes = Signature.getParameterTypes(methodSignature);
        int length = parameterTypes.length;
        String[] resolvedParameterTypes = new String[length];
        for (int i = 0; i < length; i++) {
            resolvedParameterTypes[i] = resolveType(type, parameterTypes[i]);
            if (resolvedParameterTypes[i] == null) {
                // Cannot resolve type. Probably missing class.
                return null;
            }
        }
        String resolvedReturnType = resolveType(type, Signature
                .getReturnType(methodSignature));
        if (resolvedReturnType == null) {
            // Cannot resolve return type. Probably missing class.
            return null;
        }
        return Signature.createMethodSignature(resolvedParameterTypes,
                resolvedReturnType);
    }

    /**
     * Signatures starting with L are returned unchanged, and so are primitives and primitive
     * arrays, whose element signature is one character (for example [I). Otherwise the element's
     * simple name is resolved in the context of type, and a single match is rebuilt as a
     * slash-separated signature with the original array depth: [QString; becomes
     * [Ljava/lang/String;. No match, or several matches, gives null.
     */
    private static String resolveType(IType type, String typeSignature)
            throws JavaModelException {
        // We need to be careful here for primitive and array types
        if (typeSignature.startsWith("L")) {
            return typeSignature;
        }
        int count = Signature.getArrayCount(typeSignature);
        String elementTypeSignature = Signature.getElementType(typeSignature);
        // 1 char means java primitive
        if (elementTypeSignature.length() == 1) {
            return typeSignature;
        }
        // we resolve the fully qualified name in the
        // source types.
        String elementTypeName = Signature.toString(elementTypeSignature);
        String[][] resolvedElementTypeNames = type
                .resolveType(elementTypeName);
        if (resolvedElementTypeNames != null
                && resolvedElementTypeNames.length == 1) {
            String resolvedElementTypeName = Signature
                    .toQualifiedName(resolvedElementTypeNames[0]);
            String resolvedElementTypeSignature = Signature
                    .createTypeSignature(resolvedElementTypeName, true)
                    .replace('.', '/');
            return Signature.createArraySignature(resolvedElementTypeSignature,
                    count);
        } else {
            return null;
        }
    }

    /**
     * For each variable, finds the page context local in the original frame under the name that
     * JspServices gives for PAGE_CONTEXT_VARIABLE_NAME. It invokes getAttribute(name, scope) on
     * that object in the target VM on the stepping thread, and when the result is an object whose
     * runtime type is found in the project, it adds that type and its member types. A
     * CoreException ends the whole loop and keeps the types collected so far.
     */
    private void collectVariableTypes(IJavaProject project,
            JspStackFrame jspFrame, Collection variables, List classTypes) {
        try {
            for (Iterator iter = variables.iterator(); iter.hasNext();) {
                VariableAttribute variable = (VariableAttribute) iter
                        .next();
                IJavaDebugTarget target = (IJavaDebugTarget) mWideDebugTarget
                        .getOriginalDebugTarget();
                String pageContextVariableName = (String) mWideDebugTarget
                        .getJspServices().getProperty(
                                "PAGE_CONTEXT_VARIABLE_NAME");
                IJavaVariable pageContextVariable = jspFrame
                        .getOriginalFrame().findVariable(
                                pageContextVariableName);
                if (pageContextVariable != null) {
                    IValue pageContext = pageContextVariable.getValue();
                    if (pageContext instanceof IJavaObject) {                            
                        IJavaValue scope = target.newValue(variable
                                .getScope());
                        IJavaValue name = target.newValue(variable.getName());
                        IJavaValue temp = ((IJavaObject) pageContext)
                                .sendMessage("getAttribute",
                                        "(Ljava/lang/String;I)Ljava/lang/Object;",
                                        new IJavaValue[] { name, scope },
                                        jspFrame.getWideThread()
                                                .getOriginalThread(), false);

                        if (temp instanceof IJavaObject) {
                            // Look up the type of the attribute value
                            IJavaObject attribute = (IJavaObject) temp;
                            String typeName = attribute
                                    .getReferenceTypeName();
                            IType type = project.findType(typeName);
                            if (type != null) {
                                classTypes.add(type);
                                IType[] types = type.getTypes();
                                classTypes.addAll(Arrays.asList(types));
                            }
                        }                                                        
                    }
                }
            } 
        } catch (CoreException e) {
            mLog.debug(e);
        }
    }

    /**
     * Constructors are breakpointed under the JVM name <init>. The signature is resolved against
     * methodType, the type declaring the method, while the breakpoint is set on typeName. A
     * JavaModelException during resolution is logged and creates nothing.
     */
    private void createResourceBreakpoints(IJavaThread thread,
            String typeName, IType methodType, IMethod method,
            IResource resource) throws CoreException {

        // Create a temporary breakpoint for this java type and method.
        try {
            if (method.isConstructor()) {
                createResourceBreakpoints(
                        thread,
                        typeName,
                        "<init>", resolveMethodSignature(methodType, method.getSignature()),
                        null, resource);
            } else {
                createResourceBreakpoints(thread, typeName,
                        method.getElementName(), resolveMethodSignature(methodType, method
                                .getSignature()), null, resource);
            }
        } catch (JavaModelException jme) {
            mLog.debug(jme);
        }
    }

    /**
     * Creates an entry-only, unpersisted method breakpoint, records jspFileName (possibly null) in
     * mTempBreakpointMap, limits it to the thread and registers it with the debug target. If
     * creation failed, nothing is recorded.
     */
    private void createResourceBreakpoints(IJavaThread thread, String typeName,
            String methodName, String signature, String jspFileName,
            IResource resource) throws CoreException {

        assert (resource != null);
        IJavaMethodBreakpoint javaBreakpoint = createTempMethodBreakpoint(resource,
                    typeName, methodName, signature, true, false, -1, -1, -1);

            if (javaBreakpoint != null) {
                mTempBreakpointMap.put(javaBreakpoint, jspFileName); //$NON-NLS-N$
                javaBreakpoint
                        .setThreadFilter(thread);
                javaBreakpoint.setEnabled(true);
                mWideDebugTarget
                        .breakpointAdded(javaBreakpoint);
            }
    }

    /**
     * Collects a type with all its supertypes. An interface that has implementors in the workspace
     * is replaced by those implementors and their supertypes, and an interface without any is kept
     * itself. The list can hold duplicates, since each implementor adds its own supertypes.
     */
    private void collectJavaTypes(IJavaProject project, IType type, List types) throws JavaModelException {
        if (type != null) {
            if (type.isInterface()) {
                // if it is an interface, then find its implementers
                Collection implementors = findImplementors(type);
                // if there are implementors then process only them.
                if (implementors.size() > 0) {
                    for (Iterator iter = implementors.iterator(); iter.hasNext();) {
                        IType element = (IType) iter.next();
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
     * Returns every type in the type's supertype hierarchy, recursing into each supertype's own
     * hierarchy, and then adds java.lang.Object as looked up in the type's project. On a
     * JavaModelException, whatever was gathered so far is returned.
     */
    public static Set getAllSuperTypes(IJavaProject project, IType type) {
        Set types = new HashSet();
        try {
            ITypeHierarchy hierarchy = type.newSupertypeHierarchy(new NullProgressMonitor());
            List typeList = Arrays.asList(hierarchy.getAllSupertypes(type));
            types.addAll(typeList);
            for (Iterator iter = typeList.iterator(); iter.hasNext();) {
                IType superType = (IType) iter.next();
                Set superTypes = getAllSuperTypes(project, superType);
                types.addAll(superTypes);
            }
            // Always include java.lang.Object.
            types.add(type.getJavaProject().findType("java.lang.Object"));
        } catch (JavaModelException e) {
            mLog.debug(e);
        }
        return types;
    }

    /**
     * First copies mTempBreakpointMap into mOldTempBreakpointMap, so hits that arrive for
     * breakpoints deleted here are still seen as temp. It then deletes every temp breakpoint
     * filtered to this thread or to no thread and drops it from the map, leaving other threads'
     * stepping breakpoints in place. Deleted breakpoints that the thread still lists are
     * re-pointed at mBreakpointMarker.
     */
    public synchronized void clearTempBreakpoints(WideThread thread) {
        mOldTempBreakpointMap = new HashMap(mTempBreakpointMap);
        Set current = new HashSet();
        current.addAll(Arrays.asList(thread.getOriginalThread().getBreakpoints()));
        for (Iterator iter = mTempBreakpointMap.keySet().iterator(); iter
                .hasNext();) {
            IJavaBreakpoint breakpoint = (IJavaBreakpoint) iter.next();
            try {
                // Get the thread filter of the breakpoint
                // in the original debug target.
                IJavaThread breakpointThread = breakpoint
                        .getThreadFilter((IJavaDebugTarget) mWideDebugTarget
                                .getOriginalDebugTarget().getAdapter(
                                        IJavaDebugTarget.class));

                if (breakpointThread != null) {
                    if (breakpointThread.equals(thread.getOriginalThread())) {
                        clearTempBreakpoint(breakpoint);
                        iter.remove();
                        if (current.contains(breakpoint) && mBreakpointMarker != null) {
                            breakpoint.setMarker(mBreakpointMarker);
                        }
                    }
                }
                // Not a thread filtered breakpoint, clear it as well.
                else {
                    clearTempBreakpoint(breakpoint);
                    iter.remove();
                    if (current.contains(breakpoint) && mBreakpointMarker != null) {
                        breakpoint.setMarker(mBreakpointMarker);
                    }
                }
            } catch (CoreException e) {
                mLog.debug(e);
            }
        }
    }

    /**
     * Checks both the current map and the snapshot from the last clearTempBreakpoints, so a
     * breakpoint stays temp until the next clearing replaces the snapshot.
     */
    public synchronized boolean isTempBreakpoint(IJavaBreakpoint breakpoint) {
        return mOldTempBreakpointMap.containsKey(breakpoint)
                || mTempBreakpointMap.containsKey(breakpoint);
    }

    /**
     * Undoes the constructor: stops the JDT callbacks and deletes the helper marker.
     */
    public void cleanUp() {
        JDIDebugModel.removeJavaBreakpointListener(this);
        if (mBreakpointMarker != null) {
            try {
                mBreakpointMarker.delete();
            } catch (CoreException e) {
                mLog.debug(e);
            }
        }
    }

    /**
     * Returns the page of the first breakpoint with a non-empty entry in mTempBreakpointMap. Null
     * and empty values, such as those of entry breakpoints that served a reload, are skipped, and
     * null is returned when no breakpoint qualifies.
     */
    public String jspFileFromBreakpoints(IBreakpoint[] breakpoints) {
		for (int i = 0, n = breakpoints.length; i < n; i++) {
			String jspFile;
                
			// The temp breakpoint map is shared with other threads.
			synchronized (this) {
				jspFile = (String) mTempBreakpointMap.get(breakpoints[i]);
			}

			if (jspFile != null) {
				if (jspFile.length() > 0) {
					return jspFile;
				}
			}
		}
		return null;
    }

    /**
     * Searches the whole workspace, using shared working copies, for implementors of the interface
     * and returns the enclosing element of each match. A JavaModelException returns the list as
     * found so far.
     */
    private Collection findImplementors(final IType type) {
        final List types = new ArrayList();
        SearchEngine engine = new SearchEngine(JavaUI
                .getSharedWorkingCopiesOnClasspath());

        try {
            engine.search(Plugin.getWorkspace(), type, IJavaSearchConstants.IMPLEMENTORS,
                    SearchEngine.createWorkspaceScope(),
                    new IJavaSearchResultCollector() {
                        public void aboutToStart() {
                        }

                        public void accept(IResource resource, int start,
                                int end, IJavaElement enclosingElement,
                                int accuracy) throws CoreException {
                            types.add(enclosingElement);
                        }

                        public void done() {
                        }

                        public IProgressMonitor getProgressMonitor() {
                            return null;
                        }

                    });
        } catch (JavaModelException e) {
            mLog.debug(e);
        }
        return types;
    }

    /**
     * Feeds every breakpoint already known to the platform through breakpointAdded, which ignores
     * anything that is not a JSP breakpoint of this web app.
     */
    private void initializeBreakpoints() {
        IBreakpoint[] breakpoints = DebugPlugin.getDefault()
                .getBreakpointManager().getBreakpoints();
        for (int i = 0; i < breakpoints.length; i++) {
            breakpointAdded(breakpoints[i]);
        }
    }

    /**
     * Resolves the project-relative page and then defers; nothing happens once the target has
     * terminated.
     */
    private void deferJspBreakpoint(JspBreakpoint breakpoint) {
        if (mWideDebugTarget.isTerminated()) {
            return;
        }

        String jspFileName = getJspFileName(breakpoint);

        deferJspBreakpoint(breakpoint, jspFileName);
    }

    /**
     * Project-relative path of the breakpoint's source file, or null after a CoreException; the
     * breakpoint is cast to a JSP line breakpoint.
     */
    private String getJspFileName(JspBreakpoint breakpoint) {
        String jspFileName = null;
        try {
            jspFileName = Helper.getProjectRelative(mWideDebugTarget
                    .getDebugConfig().getWebApp(), ((JspLineBreakpoint) breakpoint)
                    .getSourcePath());
        } catch (CoreException e) {
            mLog.debug(e);
        }
        return jspFileName;
    }

    /**
     * Clears the page's dirty flag first. If the line map manager has a map for the page, it
     * builds the Java breakpoints and returns true. Without a map it returns false and defers the
     * breakpoint behind the page's entry breakpoint only when canDefer is set. Hit handling passes
     * false, so a failed install there leaves the breakpoint only in the deferred list it came
     * from.
     */
    private boolean installJspBreakpoint(JspBreakpoint breakpoint,
            Set activeLines, boolean canDefer) {
        if (mWideDebugTarget.isTerminated()) {
            return false;
        }

        String jspFileName = getJspFileName(breakpoint);

        clearDirty(jspFileName);

        JspLineMapManager lineMapManager = mWideDebugTarget
                .getJspLineMapManager();

        if (lineMapManager.getLineMap(jspFileName) != null) {
            createJspBreakpoint(breakpoint, jspFileName, activeLines);
            return true;
        } else if (canDefer) {
            deferJspBreakpoint(breakpoint, jspFileName);
        }
        return false;
    }

    /**
     * Disabled breakpoints are never deferred. The page is mapped to its generated Java file and
     * class through JspServices, and a page without a Java file is dropped. The entry method comes
     * from JspServices properties, with tag names for .tag files and page names otherwise. An
     * existing entry breakpoint with the same method and signature whose first deferred breakpoint
     * is on the same page takes this breakpoint. Otherwise a new enabled entry breakpoint is
     * created on the marker's resource, registered with the target and given a new list.
     */
    private void deferJspBreakpoint(JspBreakpoint breakpoint, String jspFileName) {
        try {
            boolean enable = breakpoint.isEnabled();
            if (!enable) {
                return;
            }

            IMarker marker = breakpoint.getMarker();
            IResource resource = marker.getResource();
            
            JspServices jspServices = mWideDebugTarget.getJspServices();
            String javaFileName = jspServices.toJavaFilePath(jspFileName);            
            String className;
            if (javaFileName == null) {
                return;
            } else {
                className = jspServices.getClassName(javaFileName);                
            }

            boolean isTagFile = jspFileName.endsWith(".tag");
            // Now for a method breakpoint
            String methodName = (String) jspServices.getProperty(
                            isTagFile ? "TAG_ENTRY_METHOD_NAME" : "PAGE_ENTRY_METHOD_NAME");
            String methodSignature = (String) jspServices.getProperty(
                            isTagFile ? "TAG_ENTRY_METHOD_SIGNATURE"
                                    : "PAGE_EMTRY_METHOD_SIGNATURE");

            assert (methodName != null && methodSignature != null);
            synchronized (mUserBreakpointMap) {
                // Iterate over a copy of the entries.
                for (Iterator iter = new ArrayList(mEntryBreakpoints.entrySet())
                        .iterator(); iter.hasNext();) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) entry
                            .getKey();
                    List list = (List) entry.getValue();
                    if (list != null && list.size() > 0) {
                        JspLineBreakpoint jspBreakpoint = (JspLineBreakpoint) list.get(0);
                        String existingSourcePath = Helper.getProjectRelative(mWideDebugTarget.getDebugConfig().getWebApp(), jspBreakpoint
                                .getSourcePath());
                        if (methodName.equals(methodBreakpoint.getMethodName())
                                && methodSignature.equals(methodBreakpoint
                                        .getMethodSignature())
                                && new File(existingSourcePath).equals(new File(jspFileName))) {
                            addToDeferred(methodBreakpoint, breakpoint);
                            // We've already got the request in the deferred
                            // list so done!
                            return;
                        }
                    }
                }
            }
            // No entry breakpoint yet for this page, create the first one.
            IJavaMethodBreakpoint javaBreakpoint = createTempMethodBreakpoint(resource, className,
                        methodName, methodSignature, true, false, -1, -1, -1);

            // If creation failed, the breakpoint is deferred nowhere.
            if (javaBreakpoint != null) {
                javaBreakpoint.setEnabled(true);
                // Register the breakpoint with the debug target.
                mWideDebugTarget.breakpointAdded(javaBreakpoint);

                synchronized (mUserBreakpointMap) {
                    addToDeferred(javaBreakpoint, breakpoint);
                }
            }
        } catch (CoreException e) {
            mLog.debug(e);
        }
    }

    /**
     * Map a user breakpoint to the breakpoints in the Java class that were
     * added as a result.
     * 
     * @param breakpoint
     * @param jspFileName
     * @param activeLines
     */
    private void createJspBreakpoint(JspBreakpoint breakpoint, String jspFileName,  Set activeLines) {        
        // Each Java breakpoint that canActivate allows takes the JSP breakpoint's enabled state
        // and is registered with the target. For a JSP breakpoint registered with the platform, it
        // joins the group in mUserBreakpointMap, and once any member installs the JSP breakpoint
        // is marked installed and a change event fires. For an unregistered JSP breakpoint it goes
        // into mTempBreakpointMap instead, so getBreakpoints hides it and clearTempBreakpoints
        // removes it.
        try {
            List breakpointList = buildBreakpointList(breakpoint, jspFileName);

            boolean enable = breakpoint.isEnabled();

            for (int i = 0, n = breakpointList.size(); i < n; i++) {
                IJavaLineBreakpoint javaBreakpoint = (IJavaLineBreakpoint) breakpointList
                        .get(i);
                
                // Skip breakpoints that an active frame on the same line
                // has already passed.
                if (canActivate(breakpoint, javaBreakpoint, activeLines)) {
                    try {
                        javaBreakpoint.setEnabled(enable);
                    } catch (CoreException e) {
                        mLog.debug(e);
                    }

                    // Register the breakpoint with the debug target.
                    mWideDebugTarget.breakpointAdded(javaBreakpoint);

                    if (breakpoint.isRegistered()) {
                        // Add to user breakpoint map so that when we
                        // hit we can hook up the right breakpoints.
                        synchronized (mUserBreakpointMap) {
                            mUserBreakpointMap.putJspBreakpoint(breakpoint,
                                    javaBreakpoint);
                        }

                        // If the breakpoint has successfully installed
                        // then mark the jsp breakpoint installed.
                        if (javaBreakpoint.isInstalled()) {
                            if (!breakpoint.isInstalled()) {
                                breakpoint.setInstalled(true);
                                DebugPlugin.getDefault().getBreakpointManager()
                                        .fireBreakpointChanged(breakpoint);
                            }
                        }
                    }

                    // Otherwise add the breakpoint to the temp breakpoint
                    // map, so we will be able to get back to the jsp file.
                    else {
                        synchronized (this) {
                            mTempBreakpointMap.put(javaBreakpoint, jspFileName); //$NON-NLS-N$
                        }
                    }
                }
            }
        } catch (CoreException e) {
            mLog.debug(e);
        }
    }

    /**
     * Reject a Java breakpoint when an active frame is on the same jsp line
     * and already past the Java line of the breakpoint.
     * 
     * @param jspBreakpoint
     * @param javaBreakpoint
     * @param activeFrames
     * @return
     * @throws CoreException
     */
    private boolean canActivate(JspBreakpoint jspBreakpoint,
            IJavaLineBreakpoint javaBreakpoint, Set activeFrames) throws CoreException {
        if (activeFrames != null && activeFrames.size() > 0) {
            int currentLine = javaBreakpoint.getLineNumber();
            JspLineBreakpoint jspLineBreakpoint = (JspLineBreakpoint) jspBreakpoint;
            for (Iterator iter = activeFrames.iterator(); iter.hasNext();) {
                JspStackFrame frame = (JspStackFrame) iter.next();

                if (jspLineBreakpoint.getLineNumber() == frame.getLineNumber()
                        && currentLine > frame.getOriginalLineNumber()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Find all the Java lines admissible for a jsp breakpoint.
     * 
     * @param breakpoint
     * @return
     * @throws CoreException
     */
    private List buildBreakpointList(final JspBreakpoint breakpoint,
            final String jspFileName) throws CoreException {
        // Creates one unregistered, unpersisted Java line breakpoint, with hit count 0, for every
        // Java line that the line map lists for the marker's JSP line. All of them share the
        // marker's resource and character range. The exits of the line are computed only for debug
        // logging.
        final List breakpointList = new ArrayList();

        IMarker marker = breakpoint.getMarker();
        final IResource resource = marker.getResource();
        int line = MarkerUtilities.getLineNumber(marker);
        final int start = MarkerUtilities.getCharStart(marker);
        final int end = MarkerUtilities.getCharEnd(marker);

        JspLineMapManager lineMapManager = mWideDebugTarget
                .getJspLineMapManager();

        lineMapManager.linesForFile(jspFileName, line, new JavaLinesCallback() {

            public boolean line(String className, int jspLine, int lineNumber) {

                IBreakpoint javaBreakpoint = createTempLineBreakpoint(
                        resource, className, lineNumber, 0, start, end);

                breakpointList.add(javaBreakpoint);
                if (mLog.isDebugEnabled()) {
                    mLog.debug("USER breakpoint at " + jspFileName + " line: "
                            + jspLine);
                }
                return true;
            }
        });

        if (mLog.isDebugEnabled()) {

            int[] exits = lineMapManager.getExitsForLine(jspFileName, line);
            StringBuffer buffer = new StringBuffer();
            int n = exits.length;
            for (int i = 0; i < n; i++) {
                buffer.append(exits[i]).append(", ");
            }
            mLog.debug("Exits for line " + line + ": " + buffer.toString());
        }
        return breakpointList;
    }

    /**
     * Same as the overload below, with no extra marker attributes.
     */
    private IJavaBreakpoint createTempLineBreakpoint(IResource resource,
            String className, int javaLine, int hitCount, int start, int end) {

        return createTempLineBreakpoint(resource, className, javaLine,
                hitCount, start, end, null);
    }

    /**
     * Create a line breakpoint that is not persisted.
     * 
     * @param resource
     * @param className
     * @param javaLine
     * @param hitCount
     * @param start
     * @param end
     * @param attributes
     * @return
     */
    private IJavaBreakpoint createTempLineBreakpoint(IResource resource,
            String className, int javaLine, int hitCount, int start, int end,
            Map attributes) {

        // Create a temporary breakpoint for this java type and line.
        IJavaLineBreakpoint breakpoint = null;
        // JDIDebugModel is told not to register the breakpoint with the platform. A CoreException
        // during creation returns null, while one from setPersisted returns the breakpoint that
        // was created.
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

    private IJavaMethodBreakpoint createTempMethodBreakpoint(IResource resource,
            String typePattern, String methodName, String methodSignature,
            boolean entry, boolean exit, int lineNumber, int charStart,
            int charEnd) {

        // Create a temporary breakpoint for this java type and method.
        IJavaMethodBreakpoint breakpoint = null;
        // The entry and exit flags choose where the breakpoint fires. It is neither registered
        // with the platform nor persisted, and the method returns null when creation throws.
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

    // Remove the Java breakpoints of the jsp breakpoint
    private void removeJspBreakpoint(JspBreakpoint breakpoint) {

        // Under the lock it empties the JSP breakpoint's group, drops the mapping and removes the
        // breakpoint from the deferred lists; an entry breakpoint whose list becomes empty is
        // deleted too. The actual deletions happen after the lock is released.
        List clearList = new ArrayList();
        synchronized (mUserBreakpointMap) {
            Collection javaBreakpoints = mUserBreakpointMap
                    .getJavaBreakpoints(breakpoint);

            for (Iterator iter = javaBreakpoints.iterator(); iter.hasNext();) {
                IJavaBreakpoint javaBreakpoint = (IJavaBreakpoint) iter.next();
                if (mLog.isDebugEnabled()) {
                    try {
                        mLog.debug("Clear USER breakpoint from "
                                + javaBreakpoint.getTypeName() + " line: "
                                + ((IJavaLineBreakpoint) javaBreakpoint)
                                        .getLineNumber());
                    } catch (CoreException e) {
                    }
                }

                iter.remove();
                clearList.add(javaBreakpoint);
            }
            mUserBreakpointMap.removeJspBreakpoint(breakpoint);

            IJavaMethodBreakpoint methodBreakpoint = removeFromDeferred(breakpoint);
            if (methodBreakpoint != null) {
                clearList.add(methodBreakpoint);
            }
        }

        for (Iterator iter = clearList.iterator(); iter.hasNext();) {
            IJavaLineBreakpoint currentBreakpoint = (IJavaLineBreakpoint) iter
                    .next();
            clearTempBreakpoint(currentBreakpoint);
        }
    }

    /**
     * Tells the debug target the breakpoint is gone, logs it, then deletes it. Logging comes
     * before the delete because reportClearBreakpoint reads the breakpoint's attributes.
     */
    private void clearTempBreakpoint(IJavaBreakpoint javaBreakpoint) {
        mWideDebugTarget.breakpointRemoved(javaBreakpoint, null);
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
        return lineNumber != -1 && lineNumber != oldLineNumber;
    }

    /**
     * Debug log line for a deleted breakpoint, naming its page from mTempBreakpointMap when it is
     * known; attribute errors are swallowed.
     */
    private void reportClearBreakpoint(IJavaBreakpoint breakpoint) {
        try {
            String jspFile = (String) mTempBreakpointMap.get(breakpoint);
            if (breakpoint instanceof IJavaMethodBreakpoint) {
                IJavaMethodBreakpoint methodBreakpoint = ((IJavaMethodBreakpoint) breakpoint);
                mLog.debug("Clear breakpoint from "
                        + ((jspFile == null) ? "" : jspFile) + " method: "
                        + methodBreakpoint.getTypeName() + "."
                        + methodBreakpoint.getMethodName()
                        + methodBreakpoint.getMethodSignature());
            } else {
                mLog.debug("Clear breakpoint from "
                        + ((jspFile == null) ? "" : jspFile) + " line: "
                        + ((IJavaLineBreakpoint) breakpoint).getLineNumber());
            }
        } catch (CoreException e) {
        }
    }

    /**
     * Formats one debug line per event. Method breakpoints show type, method and signature,
     * exception breakpoints show the exception and type names, and line breakpoints show the Java
     * line. Method and line breakpoints append the JSP line when they belong to a user JSP
     * breakpoint.
     */
    private void reportBreakpointEvent(IJavaBreakpoint breakpoint,
            String eventName) {
        if (breakpoint instanceof IJavaMethodBreakpoint) {
            try {
                StringBuffer buffer = new StringBuffer();
                IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) breakpoint;

                buffer.append("Breakpoint ");
                buffer.append(eventName);
                buffer.append(" : Java method: " + methodBreakpoint.getTypeName()
                        + "." + methodBreakpoint.getMethodName()
                        + methodBreakpoint.getMethodSignature());
                synchronized (mUserBreakpointMap) {
                    JspLineBreakpoint jspBreakpoint = (JspLineBreakpoint) mUserBreakpointMap
                            .getJspBreakpoint(breakpoint);
                    if (jspBreakpoint != null) {
                        buffer
                                .append(" JSP line: "
                                        + jspBreakpoint.getLineNumber());
                    }
                    mLog.debug(buffer.toString());
                }
            } catch (CoreException e) {
                mLog.debug(e);
            }
        } else if (breakpoint instanceof IJavaExceptionBreakpoint) {
            StringBuffer buffer = new StringBuffer();
            buffer.append("Breakpoint ");
            buffer.append(eventName);
            buffer.append(" : Java exception: ");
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
                // ignore
            }
            mLog.debug(buffer.toString());
        } else if (breakpoint instanceof IJavaLineBreakpoint) {
            try {
                StringBuffer buffer = new StringBuffer();
                buffer.append("Breakpoint ");
                buffer.append(eventName);
                buffer.append(" : Java line: "
                        + ((IJavaLineBreakpoint) breakpoint).getLineNumber());
                synchronized (mUserBreakpointMap) {
                    JspLineBreakpoint jspBreakpoint = (JspLineBreakpoint) mUserBreakpointMap
                            .getJspBreakpoint(breakpoint);
                    if (jspBreakpoint != null) {
                        buffer
                                .append(" JSP line: "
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
     * Built once, from the first project it is given, out of whichever of the five JSP tag
     * interfaces that project can resolve. Later calls return the cached set even for another
     * project, and an error leaves the set partly filled.
     */
    private Set getTagInterfaceFilter(IJavaProject project) {
        if (mTagInterfaceFilter == null) {
            // The tag handler interfaces of the JSP API.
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
     * Appends to the entry breakpoint's list, creating the list on first use; duplicates are not
     * checked. Callers hold the mUserBreakpointMap lock.
     */
    private void addToDeferred(IJavaMethodBreakpoint methodBreakpoint,
            JspBreakpoint jspBreakpoint) {
        List list = (List) mEntryBreakpoints.get(methodBreakpoint);
        if (list == null) {
            list = new ArrayList();
            mEntryBreakpoints.put(methodBreakpoint, list);
        }
        list.add(jspBreakpoint);
    }

    /**
     * Removes one JSP breakpoint from one entry breakpoint's list and drops the entry when the
     * list empties.
     */
    private void removeFromDeferred(IJavaBreakpoint methodBreakpoint,
            JspBreakpoint jspBreakpoint) {
        List list = (List) mEntryBreakpoints.get(methodBreakpoint);
        if (list != null) {
            list.remove(jspBreakpoint);
            if (list.size() == 0) {
                mEntryBreakpoints.remove(methodBreakpoint);
            }
        }
    }

    /**
     * Removes the JSP breakpoint from each list in turn. It returns the first entry breakpoint
     * whose list this empties, after dropping that entry, so the entry set is not iterated again
     * after the removal. Returns null if no list became empty.
     */
    private IJavaMethodBreakpoint removeFromDeferred(JspBreakpoint breakpoint) {

        for (Iterator iter = mEntryBreakpoints.entrySet().iterator(); iter
                .hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            IJavaMethodBreakpoint methodBreakpoint = (IJavaMethodBreakpoint) entry
                    .getKey();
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
     * Drops the entry breakpoint's whole deferred list; the breakpoint itself is not deleted.
     */
    private void removeAllDeferred(IJavaMethodBreakpoint methodBreakpoint) {
        mEntryBreakpoints.remove(methodBreakpoint);
    }

    /**
     * Returns the live list, or an immutable empty list; callers copy it before releasing the
     * lock.
     */
    private List getDeferred(IJavaMethodBreakpoint methodBreakpoint) {
        List list = (List) mEntryBreakpoints.get(methodBreakpoint);
        if (list == null) {
            return Collections.EMPTY_LIST;
        } else {
            return list;
        }
    }

    /**
     * Translates the breakpoints the wrapped thread is suspended at for display. With
     * showJspBreakpoints, a Java breakpoint of a user JSP breakpoint is shown as that JSP
     * breakpoint, so several Java lines of one JSP breakpoint appear once. Temp breakpoints are
     * hidden, and so are the Java breakpoints of user JSP breakpoints when JSP display is off.
     */
    public IBreakpoint[] getBreakpoints(WideThread thread,
            boolean showJspBreakpoints) {
        IBreakpoint[] breakpoints = thread.getOriginalThread().getBreakpoints();
        Set breakpointSet = new HashSet();
        for (int i = 0, breakpointCount = breakpoints.length; i < breakpointCount; i++) {
            IJavaBreakpoint breakpoint = (IJavaBreakpoint) breakpoints[i]
                    .getAdapter(IJavaBreakpoint.class);

            // manage the breakpoint translation from JSP breakpoint
            // to JDT breakpoint
            JspBreakpoint jspBreakpoint;
            if (showJspBreakpoints
                    && ((jspBreakpoint = mUserBreakpointMap
                            .getJspBreakpoint(breakpoint)) != null)) {
                breakpointSet.add(jspBreakpoint);
            }
            // Do not reveal to the user the temp breakpoints
            // used for support to tag and page boundaries.
            else if (!isTempBreakpoint(breakpoint)
                    && (mUserBreakpointMap.getJspBreakpoint(breakpoint) == null)) {
                breakpointSet.add(breakpoint);
            }
        }
        return (IBreakpoint[]) breakpointSet
                .toArray(new IBreakpoint[breakpointSet.size()]);
    }

    /**
     * Always true here; breakpointAdded checks it before doing any work.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Null and empty names are never dirty; names are compared as File objects.
     */
    public boolean isDirty(String jspFile) {
        assert (jspFile != null);
        if (jspFile != null) {
            if (jspFile.length() > 0) {
                return mDirtyPages.contains(new File(jspFile));
            }
        }
        // Empty file names are never dirty.
        return false;
    }

    /**
     * Null and empty names are ignored, as in makeDirty.
     */
    private void clearDirty(String jspFile) {
        if (jspFile != null) {
            if (jspFile.length() > 0) {
                mDirtyPages.remove(new File(jspFile));
            }
        }
    }

    private void makeDirty(String jspFile) {
        assert (jspFile != null);
        if (jspFile != null) {
            if (jspFile.length() > 0) {
                mDirtyPages.add(new File(jspFile));
            }
        }
    }

    /**
     * Pairs each registered JSP breakpoint with a set of its Java line breakpoints sorted by Java
     * line, and each Java breakpoint with its JSP breakpoint. The class has no locking of its own.
     */
    private static class JspBreakpointMap {

        /**
         * Orders breakpoints by Java line number, so two Java breakpoints on the same line compare
         * equal and a TreeSet keeps only the first. A line number that cannot be read also
         * compares as equal.
         */
        private static final Comparator mBreakpointComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                try {
                    return ((IJavaLineBreakpoint) o1).getLineNumber()
                            - ((IJavaLineBreakpoint) o2).getLineNumber();
                } catch (CoreException e) {
                    LogMgr.getUnhandledExceptionLogger().debug(e.getMessage(),
                            e);
                }
                return 0;
            }
        };

        /**
         * Shared empty set returned for unknown breakpoints; adding to it would affect every
         * caller.
         */
        private static final SortedSet EMPTY_SORTED_SET = new TreeSet(
                mBreakpointComparator);

        private Map mJspToJavaMap = new HashMap();

        private Map mJavaToJspMap = new HashMap();

        /**
         * Adds the Java breakpoint to the JSP breakpoint's sorted group, creating the group on
         * first use, and records the reverse mapping.
         */
        public void putJspBreakpoint(JspBreakpoint jspBreakpoint,
                IJavaBreakpoint javaBreakpoint) {

            SortedSet breakpoints = (SortedSet) mJspToJavaMap
                    .get(jspBreakpoint);
            if (breakpoints == null) {
                breakpoints = new TreeSet(mBreakpointComparator);
                mJspToJavaMap.put(jspBreakpoint, breakpoints);
            }
            breakpoints.add(javaBreakpoint);
            mJavaToJspMap.put(javaBreakpoint, jspBreakpoint);
        }

        /**
         * Live key view; resetBreakpoint copies it under the lock before iterating.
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
         * Drops only the reverse mapping; the Java breakpoint stays in its group's set.
         */
        public void removeJavaBreakpoint(IJavaBreakpoint breakpoint) {
            mJavaToJspMap.remove(breakpoint);
        }

        /**
         * Members of the breakpoint's group whose isInstalled is true; a member that throws counts
         * as not installed.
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
                    // a breakpoint without marker
                    // is as good as not installed
                }
            }
            return result;
        }

        /**
         * Removes the group and the reverse mapping of every member still in it.
         */
        public void removeJspBreakpoint(JspBreakpoint jspBreakpoint) {
            SortedSet breakpoints = (SortedSet) mJspToJavaMap
                    .get(jspBreakpoint);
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
         * Returns the live sorted group, or the shared empty set.
         */
        public SortedSet getJavaBreakpoints(JspBreakpoint jspBreakpoint) {
            SortedSet breakpoints = (SortedSet) mJspToJavaMap
                    .get(jspBreakpoint);

            if (breakpoints == null) {
                return EMPTY_SORTED_SET;
            }
            return breakpoints;
        }

        /**
         * The group of the JSP breakpoint that owns this Java breakpoint, or the shared empty set.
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
}
