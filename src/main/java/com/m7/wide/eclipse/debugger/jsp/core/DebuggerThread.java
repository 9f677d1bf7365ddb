/*
 * Wraps a JDT Java thread so a debugger can show and step through JSP pages instead of only their
 * generated Java code. Stack requests go through buildStackFrames, which converts raw frames with
 * the JSP line map manager, merges frames from the same JSP file, adds frames parsed from an error
 * page's exception text, and filters server classes. Debug events from the wrapped thread enter
 * handleDebugEvents; handleSuspendEvent picks a numeric action that executeAction carries out, so
 * a stop either reaches suspendAction or triggers another step or resume. Step requests record a
 * start frame or JSP file that the next stop reads, and suspendAction clears both. Most operations
 * lock the wrapped thread object and share the state, cache and update flag fields.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebuggerJavaThread;
import com.m7.wide.eclipse.debugger.core.ExceptionFrameData;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.core.JavaFrame;
import com.m7.wide.eclipse.debugger.core.JavaFrameStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * JSP-aware wrapper around a Java thread.
 * 
 * States: RUNNING, SUSPENDED, STEPPING and TERMINATED.
 */
public class DebuggerThread extends JspDebugElement implements DebuggerJavaThread {
	/**
	 * isSuspended treats every state other than RUNNING and TERMINATED as suspended, so a thread
	 * in STEPPING counts as suspended.
	 */
	public static final int RUNNING_STATE 		= 1;
	public static final int SUSPENDED_STATE 	= 2;
	public static final int STEPPING_STATE 		= 3;
	public static final int TERMINATED_STATE 	= 4;
	
	/** current thread state */
	private int mThreadState = RUNNING_STATE;
	
	/** true if during an evaluation/invoke */
	private boolean mIsEvaluating = false;

	/** the wrapped Java thread */
	private IJavaThread mOriginalThread;

	/** frames built on the last update, indexed like the original thread's frames */
	private JavaStackFrame[] mStackFrameCache = new JavaStackFrame[0];
		
	/** all of frames for displaying in UI */
	private IStackFrame[] mDisplayFrames = new IStackFrame[0];
		
	/** keep track variable for over|return functionality */
	private JavaStackFrame mStartStepOverFrame = null;
	
	/** JSP file name while STEP-INTO on a JSP file */
	private String mStepIntoJspFile = null;
	
	/** logging system */
	private static Log mLog = LogMgr.getLog("debugger.core");

	/** determines which breakpoints are to be shown for this thread */
	private static ThreadLocal mShowJspBreakpoints = new ThreadLocal();
	
	/** true if the cached frames must be rebuilt */
	private boolean mUpdateFrames = true;

	/**
	 * Set by pageExceptionAction from the parsed error-page stack and read by buildExceptionFrames
	 * to add extra frames; resume and debugTargetResumed clear it.
	 */
	private ExceptionFrameData mExceptionFrameData;

	/** frames cached by their original Java frame, for the Java and the JSP view */
	private Map mJavaFrameMap = new WeakHashMap();
	/**
	 * Keys are weak, so an entry goes away once nothing else holds its JDT frame; cacheFrame and
	 * fromCache choose the map by the source-view preference.
	 */
	private Map mJspFrameMap = new WeakHashMap();
	
	/**
	 * @param target - JspDebugTarget
	 * @param thread - the Java thread to wrap
	 */
	public DebuggerThread(JspDebugTarget target, IJavaThread thread) {
		super(target);
		mOriginalThread = thread;
	}
	
	/**
	 * @see IThread#getStackFrames()
	 */
	public IStackFrame[] getStackFrames() throws DebugException {
		// The display frames are rebuilt only while mUpdateFrames is set; otherwise the array from
		// the last build is returned as is.
		return buildStackFrames();
	}

	/**
	 * @see IThread#hasStackFrames()
	 */
	public boolean hasStackFrames() throws DebugException {
		// Calling this can trigger a full frame rebuild, because it goes through getStackFrames.
		return getStackFrames().length > 0;
	}

	public int getPriority() throws DebugException {
		return getOriginalThread().getPriority(); 
	}

	public IStackFrame getTopStackFrame() throws DebugException {
		// The first display frame can be a merged JSP frame or an exception stub, not the wrapped
		// thread's raw top frame.
		IStackFrame[] frames = getStackFrames();
		if (frames.length > 0)
			return frames[0];
		return null;
	}

	public java.lang.String getName() throws DebugException {
		// Returns null once the wrapped thread has terminated, and a placeholder text when the
		// name query fails.
		if(getOriginalThread().isTerminated()) {
			return null;
		} 
		try {
			return getOriginalThread().getName();
		} catch (DebugException e) {
			return "<unavailable>";
		}
	}
	
	public IBreakpoint[] getBreakpoints() {
		JspDebugTarget debugTarget = (JspDebugTarget)getJspDebugTarget();
		JspBreakpointManager breakpointManager = debugTarget.getBreakpointManager();
		// Whether JSP breakpoints are listed depends on the ThreadLocal flag of the calling Java
		// thread, which defaults to true.
		return breakpointManager.getBreakpoints(this, isShowJspBreakpoints());
	}
	
	private boolean isPreformEvaluation() {
		return mIsEvaluating;	
	}			   
		
	private boolean canStep() {
		// True when the thread is suspended, or when no evaluation is running.
		return isSuspended() || !isPreformEvaluation();
	}

	public boolean canStepWithFilters() {
		return canStep();		
	}
	
	public void stepWithFilters() throws DebugException {		
		synchronized (getOriginalThread()) {
			// The cast relies on every display frame being a JavaStackFrame, which
			// buildStackFrames and buildExceptionFrames produce.
			JavaStackFrame topFrame = (JavaStackFrame)getTopStackFrame();
			if (topFrame != null) {
				topFrame.stepWithFilters();
			}
		}
	}
	
	@Override
	public String getModelIdentifier() {
		return WideDebugModel.getModelIdentifier();
	}

	public boolean canResume() {
		// Requires that this thread is suspended while the whole target is not, and that the
		// wrapped thread agrees.
		return isSuspended() && !getDebugTarget().isSuspended() && getOriginalThread().canResume();
	}

	public boolean canSuspend() {
		return !isSuspended() && mThreadState != TERMINATED_STATE && getOriginalThread().canSuspend();
	}
	
	public boolean isSuspended() {
		return mThreadState != RUNNING_STATE && mThreadState != TERMINATED_STATE;	
	}

	public void resume() throws DebugException {
		synchronized (getOriginalThread()) {
			// State and frame caches are reset before the wrapped thread resumes, so the next stop
			// rebuilds the frames without reusing the old exception stubs.
			changeState(RUNNING_STATE);
			mExceptionFrameData = null;
			resetStackFrames();
			getOriginalThread().resume();
			fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.CLIENT_REQUEST));
		}
	} 
	
	public void suspend() throws DebugException {
		synchronized (getOriginalThread()) {
			// Only the wrapped thread is asked to suspend; the state changes later, when its
			// SUSPEND event reaches handleSuspendEvent and suspendAction.
			getOriginalThread().suspend();
		}
	}

	public boolean canStepInto() {
		return canStep();
	}

	public boolean canStepOver() {
		return canStep();
	}

	public boolean canStepReturn() {
		if (!getOriginalThread().canStepReturn()) {
			return false;
		}
		boolean canReturn = false;
		try {
			// A step return needs a caller, so at least two display frames must exist.
			canReturn = getStackFrames().length > 1;
		}
		catch (DebugException e) {
			mLog.debug(e);
		}
		return canReturn;
	}

	public boolean isStepping() {
		return mThreadState == STEPPING_STATE;
	}

	public synchronized void stepInto() throws DebugException {
		synchronized (getOriginalThread()) {
			// The top display frame carries out the step; the frame-specific stepInto overloads
			// below hold the JSP logic.
			JavaStackFrame top = (JavaStackFrame)getTopStackFrame();
			if (top != null) {
				top.stepInto();
			}
		}
	}

	public void stepOver() throws DebugException {
		synchronized (getOriginalThread()) {
			JavaStackFrame top = (JavaStackFrame)getTopStackFrame();
			if (top != null) {
				top.stepOver();
			}
		}
	}

	public void stepReturn() throws DebugException {
		synchronized (getOriginalThread()) {
			// The state is set to STEPPING before the top frame is asked to step.
			changeState(STEPPING_STATE);
			JavaStackFrame top = (JavaStackFrame)getTopStackFrame();
			if (top != null) {
				top.stepReturn();
			}
		}
	}

	public boolean canTerminate() {
		return getOriginalThread().canTerminate();
	}

	public boolean isTerminated() {
		// Either our own state or the wrapped thread can mark the thread terminated.
		return mThreadState == TERMINATED_STATE || getOriginalThread().isTerminated();
	}

	public void terminate() throws DebugException {
		synchronized (getOriginalThread()) {
			changeState(TERMINATED_STATE);
			getOriginalThread().terminate();
		}
	}

	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IJavaThread.class) {
			// The JDT thread adapter is taken from the wrapped thread, so JDT actions act on the
			// real thread rather than on this wrapper.
			return getOriginalThread().getAdapter(adapter);
		}

		return super.getAdapter(adapter);
	}

	public void stop(IJavaObject exception) throws DebugException {
		synchronized (getOriginalThread()) {
			getOriginalThread().stop(exception);
		}
	}

	@Override
	public String getLabel() {
		return  null;
	}

	public IJavaThread getOriginalThread() {
		return mOriginalThread;
	};

	public JspDebugTarget getJspDebugTarget() {
		return (JspDebugTarget)getDebugTarget();
	}

	public void stepInto(JavaStackFrame stackFrame) throws DebugException {
		synchronized (getOriginalThread()) {
			// Both the frame and the wrapped thread must allow the step; the step starts from the
			// frame's own JDT frame.
			if (stackFrame.canStepInto() && getOriginalThread().canStepInto()) {
				changeState(STEPPING_STATE);
				originalStepInto(stackFrame);			
			} 
		}
	}

	public void stepInto(JspStackFrame stackFrame, boolean isCode) throws DebugException {
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepInto()) {
				// For JSP code the wrapped thread steps in directly; otherwise the thread is only
				// resumed in STEPPING state, and suspendOnBreakpoint later reads a stop on
				// temporary breakpoints only as a step into a JSP file.
				if (isCode) {
					if (getOriginalThread().canStepInto()) {
						changeState(STEPPING_STATE);
						originalStepInto();			
					}
				} else {
					changeState(STEPPING_STATE);
					doResume();						
					fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));				
				}
			}
		}
	}
	
	/**
	 * Steps over in a Java frame. When the caller is a JSP frame and the frame
	 * before it is another frame, the start frame is remembered so the step
	 * end can be checked against it.
	 */
	public void stepOver(JavaStackFrame stackFrame) throws DebugException {
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepOver() && getOriginalThread().canStepOver()) {
				IStackFrame[] frames = getStackFrames();
				// frames[1] is the caller in the display stack; findPreviousFrame returns the raw
				// frame that this caller calls. When that raw frame is not the frame being
				// stepped, the display stack hides frames between them, so the start frame is kept
				// and the next STEP_END goes through stepOverEvent.
				if (frames.length > 1 && frames[1] instanceof JspStackFrame) {
					JavaStackFrame prev = findPreviousFrame( (JavaStackFrame) frames[1]);
					if (prev != null && prev != stackFrame) {
						mStartStepOverFrame  = stackFrame;
					}
				}								
				changeState(STEPPING_STATE);
				originalStepOver(stackFrame);	
			}
		}
	}
	
	public void stepOver(JspStackFrame stackFrame, boolean isCode) throws DebugException {
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepOver()) {
				if (isCode) {
					if (getOriginalThread().canStepOver()) {
						// A JSP step over always records its start frame, so stepOverEvent keeps
						// stepping until the top frame reaches the next JSP line.
						mStartStepOverFrame  = stackFrame;
						
						changeState(STEPPING_STATE);
						originalStepOver(stackFrame);	
					}
				} else {
					// A non-code JSP step just resumes on the display thread and waits for the
					// next stop.
					changeState(STEPPING_STATE);
					doResume();						
					fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER));				
				}
			}
		}
	}
	
	public void stepReturn(JavaStackFrame stackFrame) throws DebugException {
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepReturn() && getOriginalThread().canStepReturn()) {
				IStackFrame[] frames = getStackFrames();
				// When the caller is a JSP frame, the return is made from the raw frame that
				// caller calls, so control lands back in the JSP's generated code; when no such
				// frame is found in the cache, the JSP frame steps over instead.
				if (frames.length > 1 && frames[1] instanceof JspStackFrame) {
					JavaStackFrame prev = findPreviousFrame( (JavaStackFrame) frames[1]);
					if (prev != null) {
						changeState(STEPPING_STATE);
						originalStepReturn(prev);
					} else {
						frames[1].stepOver();
						fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
					}
					return; 
				}
				// The caller is a Java frame or there is no caller, so a plain step return from
				// this frame is enough.
				changeState(STEPPING_STATE);
				originalStepReturn(stackFrame);
			}
		}
	}
	
	public void stepReturn(JspStackFrame stackFrame, boolean isCode) throws DebugException {
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepReturn()) {
				IStackFrame[] frames = getStackFrames();
				// With a caller present, a JSP caller is handled like the Java variant, and a Java
				// caller is stepped over on its own JDT frame.
				if (frames.length > 1) {
					if (frames[1] instanceof JspStackFrame) {
						JavaStackFrame prev = findPreviousFrame( (JavaStackFrame) frames[1]);
						if (prev != null) {
							changeState(STEPPING_STATE);
							originalStepReturn(prev);
						} else {
							frames[1].stepOver();
							fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
						}					
						return; 
					}
					changeState(STEPPING_STATE);
					JavaStackFrame javaFrame = (JavaStackFrame) frames[1];
					javaFrame.getOriginalFrame().stepOver();
					fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
					return;
				}
				// A single-frame stack has no caller, so the step return is made from this frame.
				changeState(STEPPING_STATE);
				originalStepReturn(stackFrame);
			}
		}
	}
	
	@Override
	public void handleDebugEvents(DebugEvent[] events) {
		synchronized (getOriginalThread()) {
			// Once a SUSPEND in this batch resolves to action 2 (suspend), later SUSPEND events in
			// the same batch are skipped so the thread is not handled twice.
			boolean noResume = false;	
			for (int i = 0, n = events.length; i < n; i++) {
				DebugEvent event = events[i];
				switch (event.getKind()) {
					case DebugEvent.CREATE : {
						handleCreateEvent();
						break;
					}
					case DebugEvent.TERMINATE : {
						handleTerminateEvent();
						break;
					}
					case DebugEvent.SUSPEND : {
						if (!noResume) {
							int action = handleSuspendEvent(event);
							if (action == 2) {
								noResume = true;
							}
						}
						break;
					}
					case DebugEvent.RESUME : {
						int detail = event.getDetail();
						if (detail == DebugEvent.EVALUATION || detail == DebugEvent.EVALUATION_IMPLICIT){
							// The flag is cleared again in suspendAction when the matching
							// evaluation SUSPEND arrives.
							mIsEvaluating = true;
						}
						break;
					}
				}
			}
		}	
	}
	
	private int handleSuspendEvent(DebugEvent event) {
		// Action 2 (suspend) is the default; when the wrapped thread is not actually suspended
		// nothing is done, yet 2 is still returned, which stops further SUSPEND handling in the
		// batch.
		int action = 2;
		if (getOriginalThread().isSuspended()) {
			IBreakpoint[] activeBreakpoints = null;
			int detail = event.getDetail(); 
			// Every stop except an evaluation marks the frames for a rebuild, so evaluations keep
			// the cached frames.
			switch (detail) {
				case DebugEvent.STEP_INTO : {
					mUpdateFrames = true;
					break;
				}
				case DebugEvent.STEP_OVER : {
					mUpdateFrames = true;
					break;
				}
				case DebugEvent.STEP_RETURN	 : {
					mUpdateFrames = true;
					break;
				}
				case DebugEvent.STEP_END : {
					mUpdateFrames = true;					
					action = suspendOnStepEnd(action);
					break;
				} 
				case DebugEvent.BREAKPOINT : {
					mUpdateFrames = true;
					activeBreakpoints = getOriginalThread().getBreakpoints();
					// The list is mutable, because the breakpoint manager receives it and may drop
					// entries; an empty result passes null breakpoints to executeAction.
					List filteredBreakpoints = new ArrayList(Arrays.asList(activeBreakpoints));
					action = suspendOnBreakpoint(filteredBreakpoints, action);
					if (filteredBreakpoints.size() == 0) {
						activeBreakpoints = null;
					} else {
						activeBreakpoints = (IBreakpoint[])filteredBreakpoints.toArray(new IBreakpoint[filteredBreakpoints.size()]);						
					}
					break;
				}
				case DebugEvent.EVALUATION : 
				case DebugEvent.EVALUATION_IMPLICIT : {
					break;
				}
				default : {
					mUpdateFrames = true;
				}
			}
			executeAction(action, event, activeBreakpoints);			
		}	
		return action;
	}
	
	/**
	 * The breakpoint manager decides first, and any result other than 2 wins. Otherwise the first
	 * hit breakpoint whose marker holds an ACTION_ATTR value decides. Otherwise, while stepping, a
	 * stop on temporary breakpoints only that map to a JSP file counts as a step into that file,
	 * and stepIntoEvent picks the action.
	 */
	private int suspendOnBreakpoint(List filteredBreakpoints, int action) {
		JspDebugTarget debugTarget = getJspDebugTarget();
		JspBreakpointManager breakpointManager = debugTarget.getBreakpointManager();
		int managerAction = breakpointManager.breakpointHit(this, filteredBreakpoints);
		if (managerAction != 2) {
			return managerAction;
		}
		int m = filteredBreakpoints.size();
		for (int i = 0; i < m; i++) {
			IMarker marker = ((IBreakpoint)filteredBreakpoints.get(i)).getMarker();
			try {
				Integer actionAttribute = (Integer)marker.getAttribute(ACTION_ATTR);
				if (actionAttribute == null) {
					continue;
				} else {
					return actionAttribute; 
				}					
			} catch (CoreException e) {
				mLog.debug(e);
			}
		}
		// The all-temporary check runs only in STEPPING state; outside a step, the passed-in
		// action is returned.
		if (mThreadState == STEPPING_STATE) {
			boolean tempBreakpoints = true;
			for (int i = 0, m1 = filteredBreakpoints.size(); i < m1; i++) {
				if (!breakpointManager.isTempBreakpoint((IJavaBreakpoint)filteredBreakpoints.get(i))) {
					tempBreakpoints = false;
					break;
				}		
			}
			if (tempBreakpoints) {
				mStepIntoJspFile = breakpointManager.jspFileFromBreakpoints((IBreakpoint[])filteredBreakpoints.toArray(new IBreakpoint[filteredBreakpoints.size()]));
				if (mStepIntoJspFile != null) {
					// we stepped into a JSP file
					action = stepIntoEvent(action);
				} 
			}
								   
		}
		return action;
	}

	/**
	 * Breakpoints at the step's end are reported to the manager, but its result is ignored here. A
	 * pending step over wins over a pending JSP step into, and otherwise stepEvent decides. If
	 * reading frames fails, the passed-in action stands.
	 */
	private int suspendOnStepEnd(int action) {    
		IBreakpoint[] activeBreakpoints = getOriginalThread().getBreakpoints();
		if (activeBreakpoints.length > 0) {
			List filteredBreakpoints = new ArrayList(Arrays.asList(activeBreakpoints));
			JspDebugTarget debugTarget = getJspDebugTarget();
			JspBreakpointManager breakpointManager = debugTarget.getBreakpointManager();
			breakpointManager.breakpointHit(this, filteredBreakpoints);
		}
		try {
			if (mStartStepOverFrame != null) {
				// stepOver 
				action = stepOverEvent(action);
			} else if (mStepIntoJspFile != null) {	
				// stepIntoJsp
				action = stepIntoEvent(action);
			} else {
				action = stepEvent(action);
			}
		} catch (DebugException e) {
			mLog.debug("Failed to get the top stack frame.", e);
		}
		return action;
	}
	
	private void handleTerminateEvent() {
		JspDebugTarget debugTarget = getJspDebugTarget();
		// The target is told first, then listeners get TERMINATE, and only then does the state
		// change.
		debugTarget.threadTerminated(getOriginalThread());
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
		changeState(TERMINATED_STATE);
	}

	private void handleCreateEvent() {
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}	

	/**
	 * While the start frame's generated Java file is still on the stack, a Java start frame stops
	 * (2) and a JSP start frame stops only when the line map says the top frame is at the next JSP
	 * line, otherwise steps over again (3). Once that file has left the stack, the start frame is
	 * cleared and a step return (4) is issued.
	 */
	private int stepOverEvent(int action) throws DebugException {
		JspDebugTarget debugTarget = getJspDebugTarget();
		JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
		IJavaStackFrame frame = (IJavaStackFrame) getOriginalThread().getTopStackFrame();
		if (isStartFrameInStack(frame)) {
			if (!(mStartStepOverFrame instanceof JspStackFrame)) {
				action = 2;
			} else if (lineMapManager.isNextJspStackFrame(frame, mStartStepOverFrame.getLineNumber())) {
				action = 2;
			} else {
				action = 3;
			}
		} else {
			mStartStepOverFrame  = null;
			action = 4;
		}
		return action;
	}

	/**
	 * The match is by Java-stratum source name, so any frame from the same generated file counts,
	 * including recursive calls.
	 */
	private boolean isStartFrameInStack(IJavaStackFrame frame) throws DebugException {
		if (frame == null) { 
			return false;
		}
		String javaFileName = mStartStepOverFrame.getOriginalJavaFile();
		assert javaFileName != null;		
		// The wrapped thread's raw frames are searched, not the display frames, so frames hidden
		// by filtering still count.
		IStackFrame[] frames = getOriginalThread().getStackFrames();
		if (frames != null) {	
			for (int i = 0; i < frames.length; i ++) {
				IJavaStackFrame jdiFrame = (IJavaStackFrame) frames[i].getAdapter(IJavaStackFrame.class);
				if (javaFileName.equals(jdiFrame.getSourceName("Java"))) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Stops (2) when the top frame maps to a JSP line and otherwise steps over again (3); a
	 * failure to read the top frame also stops.
	 */
	private int stepIntoEvent(int action) {
		try {
			assert mStepIntoJspFile != null;
			JspDebugTarget debugTarget = getJspDebugTarget();
			JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
			IJavaStackFrame frame = (IJavaStackFrame) getOriginalThread().getTopStackFrame();
			if (frame != null && lineMapManager.isJspStackFrame(frame)) {
				action = 2;
			} else {
				action = 3;			
			}
		} catch (DebugException ex) {
			action = 2;
		} 
		return action;
	}
	
	/**
	 * Only in the JSP view; in the Java view, or when the top frame is not from a JSP's generated
	 * file, the passed-in action is returned.
	 */
	private int stepEvent(int action) throws DebugException  {
		// in the JSP view, keep stepping through generated code that has no JSP line
		boolean isJavaOnly = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SOURCE_TYPE);
		if (!isJavaOnly) {
			JspDebugTarget debugTarget = getJspDebugTarget();
			JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
			IJavaStackFrame frame = (IJavaStackFrame) getOriginalThread().getTopStackFrame();
			String fileName = lineMapManager.getJspFileName(frame);
			if (fileName != null && !lineMapManager.isJspStackFrame(frame)) {
				action = 3;			
			} 
		} 
		return action;
	}
	
	/**
	 * 1 resumes, 2 suspends, 3 steps over, 4 steps return, 5 steps into and 6 builds exception
	 * frames; any other value does nothing. In this class, values 1, 5 and 6 can arrive only
	 * through suspendOnBreakpoint.
	 */
	private void executeAction(int action, DebugEvent event, IBreakpoint[] breakpoints) {
		switch (action) {
			case 1 : {
				resumeAction();
				break;
			}
			case 2 : {
				suspendAction(event, breakpoints);
				break;
			}
			case 3 : {
				stepToJspAction();
				break;
			}
			case 4 : {
				stepReturnAction();
				break;
			}
			case 5 : {
				stepIntoAction();
				break;
			}
			case 6 : {
				pageExceptionAction(event, breakpoints);
				break;
			}
			default : {
				break;
			}
		}
	}

	private void pageExceptionAction(DebugEvent event, IBreakpoint[] breakpoints) {
		try {
			IJavaStackFrame frame = (IJavaStackFrame) getOriginalThread().getTopStackFrame();
			if (frame != null) {
				JspDebugTarget debugTarget = getJspDebugTarget();				
				String exceptionStack = debugTarget.getErrorPageHandler().getExceptionStack(frame, this);
				if (exceptionStack != null && exceptionStack.length() > 0) {
					// Each match splits into class, method, file and line; for "at
					// a.b.Foo.run(Foo.java:42)" the greedy first group backs off to the last dot,
					// giving "a.b.Foo", "run", "Foo.java" and 42.
					Pattern framePattern = Pattern.compile("at (\\S+)\\.([^. ]+)\\((\\S+):([0-9]+)\\)");
					Matcher m = framePattern.matcher(exceptionStack);
					ArrayList frameList = new ArrayList();
					// Each search restarts at the end of the previous match, and the loop ends
					// when no further frame line is found.
					for (int i = 0; m.find(i); i = m.end()) {
						frameList.add(new ExceptionFrameData.FrameData(m.group(1), m.group(2), m.group(3), Integer.parseInt(m.group(4))));
					}
					if (frameList.size() > 0) {
						// The exception type is stored as an empty string; buildExceptionFrames
						// later puts it on the top stub as its message.
						mExceptionFrameData = new ExceptionFrameData("", (ExceptionFrameData.FrameData[])frameList.toArray(new ExceptionFrameData.FrameData[frameList.size()]));
						// fire the event to signal that the stack needs to be recomputed
						fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, DebugEvent.UNSPECIFIED));
					} else {
						mLog.debug("Cannot match the exception frames.");
					}
				}
			}
		} catch (DebugException e) {
			mLog.debug(e);
		} finally {
			// The state is set back to RUNNING before suspendAction, because suspendAction fires
			// SUSPEND only when the thread is not already SUSPENDED.
			mUpdateFrames = true;
			changeState(RUNNING_STATE);
			suspendAction(event, breakpoints);
		}		
	}
	
	/** action of step return */
	private void stepReturnAction() {
		// The update flag is cleared first, so the first read returns the frames of the last build
		// without a rebuild; only when the caller is a JSP frame are the frames rebuilt and the
		// return made from the raw frame that the first JSP frame calls. The finally block
		// restores the flag whatever path is taken.
		try {
			boolean old = mUpdateFrames;
			mUpdateFrames = false;
			try {
				IStackFrame[] frames = getStackFrames();
				if (frames.length > 1 && frames[1] instanceof JspStackFrame) {
					mUpdateFrames = true;
					frames = getStackFrames();
					for (int i = 0, n = frames.length; i < n; i++) {
						if (frames[i] instanceof JspStackFrame) {
							JavaStackFrame prev = findPreviousFrame( (JavaStackFrame) frames[i]);
							if (prev != null) {
								originalStepReturn(prev);
								return;
							}
							break;
						}
					}		
				}
			} finally {
				mUpdateFrames = old;
			}
			// Reached when no JSP caller is found or no frame is called by it, so a plain step
			// return on the wrapped thread is made.
			originalStepReturn();
		} catch (DebugException e) {
			mLog.debug("Java step into failed.", e);
		}
	}
	
	private void stepIntoAction() {
		try {
			// The thread moves again at once, so no rebuild is needed; the next suspend sets the
			// flag again.
			mUpdateFrames = false;
			getOriginalThread().stepInto();
		} catch (DebugException e) {
			mLog.debug("Java step into failed.", e);
		}		
	}
	
	private void resumeAction() {
		try {
			mUpdateFrames = false;
			// During a tracked step over, the step goes on from the start frame's JDT frame
			// instead of resuming the thread freely.
			if (mThreadState == STEPPING_STATE && mStartStepOverFrame != null) {
				mStartStepOverFrame.getOriginalFrame().stepOver();			
			} else {
				getOriginalThread().resume();
			}
		} catch (DebugException e) {
			mLog.debug(e);
		}
	}	
	
	private void suspendAction(DebugEvent event, IBreakpoint[] breakpoints) {
		try {
			// Frames are built now, while the thread is stopped, so the display is current when
			// SUSPEND is fired.
			buildStackFrames();
		}
		catch (DebugException e) {
			mLog.debug("Failed to build the call stack.", e);
		}
		mStartStepOverFrame  = null;
		mStepIntoJspFile = null;
		int detail = event.getDetail();
		// A stop reached while stepping is reported as STEP_END, whatever detail the wrapped
		// thread gave.
		if (mThreadState == STEPPING_STATE) {
			detail = DebugEvent.STEP_END;
		}
		// Don't suspend on a thread that is already suspended.
		if (mThreadState != SUSPENDED_STATE && detail != DebugEvent.EVALUATION && detail != DebugEvent.EVALUATION_IMPLICIT) {
			JspDebugTarget debugTarget = getJspDebugTarget();
			debugTarget.getBreakpointManager().suspendThread(this);
			changeState(SUSPENDED_STATE);	
			fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
		}
		// An evaluation stop leaves the state alone but ends the evaluating flag and passes the
		// evaluation detail on.
		if (detail == DebugEvent.EVALUATION  || detail == DebugEvent.EVALUATION_IMPLICIT) {
			mIsEvaluating = false;
			fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
		}
	}

	private void stepToJspAction() {
		try {
			// A plain step over on the wrapped thread moves the thread on toward the next JSP
			// line; frames are not rebuilt in between.
			mUpdateFrames = false;
			getOriginalThread().stepOver();
		} catch (DebugException e) {
			mLog.debug("Java step over failed.", e);
		}			
	}	
	
	/** clears the cached frames so they are rebuilt on the next request */
	protected void resetStackFrames() {
		// Emptying the cache also stops buildStackFrames from reusing any old frame on the next
		// build, since nothing is left to compare against.
		synchronized (getOriginalThread()) {
			mStackFrameCache = new JavaStackFrame[0];
			mDisplayFrames = new IStackFrame[0];
			mUpdateFrames = true;
		}
	}
	
	protected void hotReplace()
	{
		synchronized (getOriginalThread()) {
			try {
				// Sets STEPPING and fires SUSPEND with STEP_END so listeners refresh the frames
				// after a code replace; nothing is done for a thread without frames.
				if (getTopStackFrame() != null) {
					mUpdateFrames = true;
 					changeState(STEPPING_STATE);
					fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, DebugEvent.STEP_END));
				}
			} catch (DebugException e) {
				mLog.debug(e);
			}
		}
	}
	
	/**
	 * Frames arrive from the bottom of the stack to the top, and each new entry goes to the front.
	 * A JSP frame is merged with JSP entries of the same file found before the first JSP entry of
	 * another file, with Java entries skipped; when its JSP line is at least the entry's line, the
	 * line map manager updates that entry from the new JDT frame and the result is cached. A
	 * merged frame is never added, so nested frames of one JSP show as one entry.
	 */
	private void updateDisplayList(LinkedList displayList, JavaStackFrame latestFrame, boolean isJavaOnly) 
			throws DebugException {
		if (latestFrame == null) {
			return;
		}
		if (latestFrame instanceof JspStackFrame) {
			// JspStackFrame
			Iterator iter = displayList.iterator();
			boolean add = true;
			while (iter.hasNext()) {
				JavaStackFrame element = (JavaStackFrame)iter.next();
				if (!(element instanceof JspStackFrame)) {
					// JavaStackFrame
					continue;
				} 
				// JspStackFrame
				if (!latestFrame.getSourceName().equals(element.getSourceName())) {
					// different JSP file
					break;
				} 
				// same jsp file
				if (latestFrame.getLineNumber("JSP") >= element.getLineNumber("JSP")) {
					// latestFrame is Latest, modify element
					IJavaStackFrame javaFrame = latestFrame.getOriginalFrame();
					cacheFrame(javaFrame, 
							getJspDebugTarget().getJspLineMapManager().updateStackFrame(element, 
									latestFrame.getOriginalFrame()), isJavaOnly);
				}
				add = false;
			}
			if (add) {
				displayList.addFirst(latestFrame);
			}
		} else {
			// JavaStackFrame
			displayList.addFirst(latestFrame);  		
		}
	}
	
	/**
	 * JSP frames are always kept; a Java frame stays when the debug configuration calls its
	 * declaring or receiving type visible, using flag 2 in the Java view and 1 in the JSP view.
	 */
	private List applyFilters(List displayList, boolean isJavaOnly) throws DebugException {
		boolean show = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SERVER_INTERNAL_CLASSES);
		if (show) {
			return displayList;
		}
		DebugConfiguration config = getJspDebugTarget().getDebugConfig();
		Iterator iter = displayList.iterator();
		ArrayList result = new ArrayList(displayList.size());
		while (iter.hasNext()) {
			JavaStackFrame element = (JavaStackFrame)iter.next();
			if (element instanceof JspStackFrame) {
				result.add(element);
				continue;
			}
			int flag = isJavaOnly ? 2 : 1;
			String declaringName = element.getOriginalFrame().getDeclaringTypeName();
			String receivingName = element.getOriginalFrame().getReceivingTypeName();
			if (config.isVisible(declaringName, flag) || config.isVisible(receivingName, flag)) {
				result.add(element);
			}
		}
		return result;
	}
		
	/**
	 * Rebuilds the display frames from the original thread, reusing cached
	 * frames from the bottom of the stack that did not change.
	 */
	private IStackFrame[] buildStackFrames() throws DebugException  {
		// When a rebuild is needed, raw frames are walked from the bottom. Unchanged cached frames
		// are reused, later frames are converted again, and the top frame goes through
		// convertStackFrame. Without a rebuild the last display array is returned.
		synchronized (getOriginalThread()) {
			if (mUpdateFrames) {				
				StringBuffer logBuffer = null;
				boolean log = mLog.isDebugEnabled();
				try {
					if (log) {
						logBuffer = new StringBuffer("\n");
					}
					boolean isJavaOnly = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SOURCE_TYPE);
					LinkedList displayList = new LinkedList();
					IStackFrame[] originalFrames = getOriginalThread().getStackFrames();
					JavaStackFrame[] frames = new JavaStackFrame[originalFrames.length];	
					JspDebugTarget debugTarget = (JspDebugTarget) getJspDebugTarget();
					JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
					if (originalFrames.length > 0) {
						// Cache index i - delta lines up the bottom of both stacks. With 5 old and
						// 7 new frames, delta is 2 and new indices 6 to 3 are compared with old 4
						// to 1; with 5 old and 3 new, delta is -2 and new indices 2 and 1 map to
						// old 4 and 3.
						int delta = originalFrames.length - mStackFrameCache.length;
						int i = originalFrames.length - 1;
						JavaStackFrame oldFrame = null;
						IJavaStackFrame javaFrame = null;
						int n = Math.max(0, delta);
						if (log) {
							logBuffer.append("Build frames: delta= " + delta + ", new size= " + originalFrames.length + ", old size= " + mStackFrameCache.length + "\n");
						}
						// Reuse stops at the first changed frame, and index max(0, delta) is never
						// reused, so every frame from there up is rebuilt.
						for (; i > n; i--) {
							oldFrame = mStackFrameCache[i - delta];
							javaFrame = (IJavaStackFrame) originalFrames[i].getAdapter(IJavaStackFrame.class);
							if (!oldFrame.getOriginalFrame().equals(javaFrame)) {
								// first changed frame, the rest are rebuilt
								break;
							}
							// no change since previous suspend
							frames[i] = oldFrame;
							updateDisplayList(displayList, oldFrame, isJavaOnly);
							if (log) {
								logBuffer.append("Same frame: " + oldFrame + "\n");
							}
						}
						for (; i > 0; i--) {
							javaFrame = (IJavaStackFrame) originalFrames[i].getAdapter(IJavaStackFrame.class);
							if (javaFrame != null) {							
								JavaStackFrame stackFrame = lineMapManager.convertStackFrame(this, javaFrame, isJavaOnly);
								frames[i] = stackFrame;
								updateDisplayList(displayList, stackFrame, isJavaOnly);
								if (log) {
									logBuffer.append("Different frame: " + stackFrame + "\n");
								}
							}
						}
	
						// The top frame is always converted again, since its location changes on
						// every stop, but convertStackFrame reuses a cached object of the same
						// class.
						javaFrame = (IJavaStackFrame) originalFrames[0].getAdapter(IJavaStackFrame.class);
						JavaStackFrame topFrame = convertStackFrame(lineMapManager, javaFrame, isJavaOnly);
						frames[0] = topFrame;
						updateDisplayList(displayList, topFrame, isJavaOnly);
						if (log) {
							logBuffer.append("Top frame: " + topFrame + "\n");
						}
					}
					if (log) {
						for (int i = 0, n = frames.length; i < n; i++) {
							assert frames[i] != null;
						}   				
					}
					// The display list is empty only when no frame was added, as with an empty raw
					// stack; the raw frame array is then shown as is.
					if (displayList.size() == 0) {
						mDisplayFrames = frames;
					} else {
						buildExceptionFrames(frames, displayList, isJavaOnly);
						List filteresList = applyFilters(displayList, isJavaOnly);
						if (filteresList.size() > 0) {
							// The filtered list is used only when it keeps the same top frame; if
							// filtering removed the current location, or left nothing, the
							// unfiltered list is shown.
							if (filteresList.get(0) != displayList.get(0)) {
								mDisplayFrames = (IStackFrame[])displayList.toArray(new IStackFrame[displayList.size()]);
							} else {
								mDisplayFrames = (IStackFrame[])filteresList.toArray(new IStackFrame[filteresList.size()]);
							} 
						} else {
							mDisplayFrames = (IStackFrame[])displayList.toArray(new IStackFrame[displayList.size()]);
						}
					}
					// The cache is replaced and the flag cleared only after a successful build; on
					// failure both arrays are emptied and the flag stays set, so the next request
					// tries again.
					mStackFrameCache = frames;		
					mUpdateFrames = false;
				} catch (CoreException e) {
					mLog.debug(e.getMessage(), e);
					mDisplayFrames = new IStackFrame[0];
					mStackFrameCache = new JavaStackFrame[0];
				} catch (Exception e) {
					mLog.debug(e.getMessage(), e);
					mDisplayFrames = new IStackFrame[0];
					mStackFrameCache = new JavaStackFrame[0];
				} finally {
					if (log)
						mLog.debug(logBuffer.toString());	
				}
			}
			return mDisplayFrames;
		}
	}
	
	/**
	 * A fresh conversion decides the frame type; when the weak map holds a frame of that same
	 * class for this JDT frame, the old object is updated through updateStackFrame and reused
	 * instead.
	 */
	private JavaStackFrame convertStackFrame(JspLineMapManager lineMapManager, IJavaStackFrame javaFrame, 
			boolean isJavaOnly) throws CoreException {
		JavaStackFrame oldFrame = fromCache(javaFrame, isJavaOnly);
		JavaStackFrame convertedFrame = lineMapManager.convertStackFrame(this, javaFrame, isJavaOnly);
		JavaStackFrame newFrame = convertedFrame;
		if (oldFrame != null && convertedFrame.getClass().equals(oldFrame.getClass())) {
			newFrame = lineMapManager.updateStackFrame(oldFrame, javaFrame);
		}
		assert newFrame != null;
		cacheFrame(javaFrame, newFrame, isJavaOnly);
		return newFrame;
	}
	
	/**
	 * Runs only while error-page data exists and there are at least two raw frames, and it pushes
	 * parsed frames in front of the real ones.
	 */
	private void buildExceptionFrames(JavaStackFrame[] frames, LinkedList displayList, boolean isJavaOnly) throws DebugException {
		if (mExceptionFrameData != null) {
			JspDebugTarget debugTarget = getJspDebugTarget();
			JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
			if (frames.length > 1) {
				if (isJavaOnly) {
					// Java source view
					int framesCount = frames.length;
					int exceptionFramesCount = mExceptionFrameData.mFrames.length;
					int index = exceptionFramesCount - framesCount;
					index++;
					for (int i = index; i >= 0; i--) {
						ExceptionFrameData.FrameData frameData = mExceptionFrameData.mFrames[i];
						JavaStackFrame fakeFrame = new JavaStackFrameStub(debugTarget, this, 
								frameData.mClassName, frameData.mMethodName, frameData.mFileName, frameData.mLine);
						updateDisplayList(displayList, fakeFrame, isJavaOnly);						
					}
					JavaStackFrame topFrame = (JavaStackFrame) displayList.getFirst();
					if (topFrame instanceof JavaFrameStub) {
						((JavaFrameStub)topFrame).setMessage(mExceptionFrameData.mExceptionType);
					}
				} else {
					//JSP source view. 
					String typeName = ((IJavaStackFrame) frames[1].getAdapter(IJavaStackFrame.class)).getDeclaringTypeName();
					for (int i = 0; i < mExceptionFrameData.mFrames.length; i++) {
						if (mExceptionFrameData.mFrames[i].mClassName.startsWith(typeName)) {
							JavaStackFrame fakeFrame = 	lineMapManager.createExceptionStackFrame(this, frames[1].getOriginalFrame(), mExceptionFrameData.mFrames[i].mLine);
							if (fakeFrame != null) {
								// found corresponding frame
								updateDisplayList(displayList, fakeFrame, isJavaOnly);
								for (int j = i - 1; j >= 0; j--) {
									ExceptionFrameData.FrameData frameData = mExceptionFrameData.mFrames[j];
									fakeFrame = new JavaStackFrameStub(debugTarget, this, frameData.mClassName, frameData.mMethodName, frameData.mFileName, frameData.mLine);
									updateDisplayList(displayList, fakeFrame, isJavaOnly);
								}
								JavaStackFrame topFrame = (JavaStackFrame) displayList.getFirst();
								if (topFrame instanceof JavaFrameStub) {
									((JavaFrameStub)topFrame).setMessage(mExceptionFrameData.mExceptionType);
								}
								break;
							}
						}
					}	
				}
			}
		}
	} 	
	
	/**
	 * The target has been suspended.
	 */
	public void debugTargetSuspended() {
		synchronized (getOriginalThread()) {
			// The thread is marked suspended without firing an event here; frames are rebuilt on
			// the next request.
			if (!isTerminated()) {
				mUpdateFrames = true;
				JspDebugTarget debugTarget = getJspDebugTarget();
				debugTarget.getBreakpointManager().suspendThread(this);
				changeState(SUSPENDED_STATE);
			}
		}
	}
	
	/**
	 * The target has resumed.
	 */
	public void debugTargetResumed() {
		synchronized (getOriginalThread()) {
			// Exception data and frame caches are dropped, like resume does, but the wrapped
			// thread is not told anything.
			if (!isTerminated()) {
				mExceptionFrameData = null;
				changeState(RUNNING_STATE);
				resetStackFrames();
			}
		}
	}
		
	/**
	 * Returns the cached model frame for the given frame, or null if there is none.
	 */
	public JavaStackFrame getModelStackFrame(IStackFrame stackFrame) throws DebugException {
		synchronized (getOriginalThread()) {
			// Returns null for frames that don't adapt to a JDT frame. Building the frames first
			// fills the map for the current view, and only frames stored through cacheFrame are
			// found: the top frame and merged JSP frames.
			IJavaStackFrame frame = (IJavaStackFrame) stackFrame.getAdapter(IJavaStackFrame.class);
			if (frame == null) {
				return null;
			}
			if (hasStackFrames()) {
				boolean isJavaOnly = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SOURCE_TYPE);
				return fromCache(frame, isJavaOnly);
			} 
			return null;
		}
	}

	protected void doResume() {
		// The resume runs later on the UI display thread, holding this wrapper's lock rather than
		// the wrapped thread's; failures are only logged.
		Helper.getDisplay().asyncExec(new Runnable(){ 
			public void run() {	
				try {
					synchronized (DebuggerThread.this) {
						getOriginalThread().resume();
					}
				}	catch (DebugException e) {
					mLog.debug(e);
				}
			}
		});	
	}
	
	private void changeState(int state) {
		// Transitions are logged only when debug logging is on; a failure to read the name prints
		// the trace and still changes the state.
		if (mLog.isDebugEnabled()) {
			try {
				mLog.debug(getName() + ": State change " + stateChangeString(mThreadState) + " -> " + stateChangeString(state));
			}
			catch (DebugException e) {
				e.printStackTrace();
			}
		}
		mThreadState = state;
	}
	
	private JavaStackFrame findPreviousFrame(JavaStackFrame frame) {
		// The search is by identity and starts at index 1, returning the frame just above the
		// match, toward the top; the top frame, or a frame not in the cache, yields null.
		for (int i = 1, n = mStackFrameCache.length; i < n; i++) {
			if (mStackFrameCache[i] == frame) {
				return mStackFrameCache[i - 1];
			}		
		}
		return null;
	}
	
	private String stateChangeString(int state) {
		switch (state) {
			case STEPPING_STATE: return "STEPPING";
			case RUNNING_STATE : return "RUNNING";
			case SUSPENDED_STATE : return "SUSPENDED"; 
			case TERMINATED_STATE : return "TERMINATED";
			default : return "UNKNOWN";
		}
	}
	
	public void setShowJspBreakpoints(boolean show) {
		// The ThreadLocal holds one value per calling Java thread, so a value set on one thread
		// does not affect isShowJspBreakpoints on another.
		mShowJspBreakpoints.set(Boolean.valueOf(show));
	}
				
	public boolean isShowJspBreakpoints() {
		Boolean show = (Boolean) mShowJspBreakpoints.get();
		if (show == null) {
			show = Boolean.TRUE;
		}
        return show.booleanValue();
	}
	
	private void cacheFrame(IJavaStackFrame javaFrame, JavaStackFrame frame, boolean isJavaOnly) {
		// Each source view has its own map, so switching the view preference never returns a frame
		// built for the other view.
		if (isJavaOnly) {
			mJavaFrameMap.put(javaFrame, frame);
		} else {
			mJspFrameMap.put(javaFrame, frame);
		}
	}
	
	private JavaStackFrame fromCache(IJavaStackFrame javaFrame, boolean isJavaOnly) {
		if (isJavaOnly){
			return (JavaStackFrame) mJavaFrameMap.get(javaFrame);
		} else {
			return (JavaStackFrame) mJspFrameMap.get(javaFrame);			
		}
	}
	
	private void originalStepInto() throws DebugException {
		// Each originalStep variant issues the JDT step on the thread or on the given frame's JDT
		// frame, then fires the matching RESUME event for this wrapper.
		getOriginalThread().stepInto();
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));
	}
	
	private void originalStepInto(JavaFrame frame) throws DebugException {
		frame.getOriginalFrame().stepInto();
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));
	}
	
	private void originalStepOver() throws DebugException {
		getOriginalThread().stepOver();
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER));
	}
	
	private void originalStepOver(JavaFrame frame) throws DebugException {
		frame.getOriginalFrame().stepOver();
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER));
	}
		
	private void originalStepReturn() throws DebugException {
		getOriginalThread().stepReturn();
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
	}
	
	private void originalStepReturn(JavaFrame frame) throws DebugException {
		frame.getOriginalFrame().stepReturn();
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
	}
}
