package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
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
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * Shows a JDT thread as a mix of Java and JSP frames. All state and frame caches are guarded by
 * the monitor of the original thread.
 */
public abstract class WideThread extends WideDebugElement
	implements DebuggerJavaThread
{
	static public final int RUNNING_STATE = 1;
	static public final int SUSPENDED_STATE = 2;
	static public final int STEPPING_STATE = 3;
	static public final int TERMINATED_STATE = 4;
	private int mThreadState = RUNNING_STATE;
	private boolean mIsEvaluating = false;
	private IJavaThread mOriginalThread;
	/**
	 * Converted frames are indexed like the original stack, with index 0 on top. buildStackFrames
	 * reuses entries from the bottom.
	 */
	private WideJavaStackFrame[] mStackFrameCache = new WideJavaStackFrame[0];
	/**
	 * These are what getStackFrames returns. They are rebuilt only while mUpdateFrames is true.
	 */
	private IStackFrame[] mDisplayFrames = new IStackFrame[0];
	private WideJavaStackFrame mStartStepOverFrame = null;
	private String mStepIntoJspFile = null;
	/**
	 * A one-shot flag, cleared by the first call to isSkipNextBreakpoint.
	 */
	private boolean mSkipNextBreakpoint = false;
	private boolean mUpdateFrames = true;
	private static Log mLog = LogMgr.getLog("debugger.core");
	/**
	 * Static and thread-local, so a setting applies only to the calling Java thread. An unset
	 * value reads as true.
	 */
	private static ThreadLocal mShowJspBreakpoints = new ThreadLocal();
	private ExceptionFrameData mExceptionFrameData;
	/**
	 * Weak keys let entries go once the original frames are no longer referenced. Separate maps
	 * keep a frame converted for one view from being returned in the other.
	 */
	private Map mJavaFrameMap = new WeakHashMap();
	private Map mJspFrameMap = new WeakHashMap();


	public WideThread(WideDebugTarget target, IJavaThread thread)
	{
		super(target);
		mOriginalThread = thread;
	}


	// DebuggerJavaThread implementation
	public IStackFrame[] getStackFrames()
		throws DebugException
	{
		return buildStackFrames(null, null);
	}


	public boolean hasStackFrames()
		throws DebugException
	{
		return getStackFrames().length > 0;
	}


	public int getPriority()
		throws DebugException
	{
		return getOriginalThread().getPriority();
	}


	public IStackFrame getTopStackFrame()
		throws DebugException
	{
		IStackFrame[] frames = getStackFrames();
		if (frames.length > 0) {
			return frames[0];
		}
		return null;
	}


	public String getName()
		throws DebugException
	{
		// a terminated thread has no name
		if (getOriginalThread().isTerminated()) {
			return null;
		}
		else {
			try {
				return getOriginalThread().getName();
			}
			catch (DebugException e) {
				return "<unavailable>";
			}
		}
	}


	/**
	 * Returns ALL of the breakpoints hit by this thread.
	 * @return IBreakpoint[]
	 */
	public IBreakpoint[]
	getBreakpoints()
	{
		WideDebugTarget debugTarget = (WideDebugTarget)getWideDebugTarget();
		WideBreakpointManager breakpointManager = (WideBreakpointManager)debugTarget.getBreakpointManager();
		return breakpointManager.getBreakpoints(this, isShowJspBreakpoints());
	}


	public boolean canResume()
	{
		// A single thread can't be resumed while the whole target is suspended.
		return isSuspended()  &&  !getDebugTarget().isSuspended()
			&& getOriginalThread().canResume();
	}


	public boolean canSuspend()
	{
		return !isSuspended()  &&  mThreadState != TERMINATED_STATE
			&& getOriginalThread().canSuspend();
	}


	public boolean canStepWithFilters()
	{
		return canStep();
	}


	public boolean canStepInto()
	{
		return canStep();
	}


	public boolean canStepOver()
	{
		return canStep();
	}


	public boolean canStepReturn()
	{
		if (!getOriginalThread().canStepReturn()) {
			return false;
		}

		boolean canReturn = false;
		try {
			// Needs a caller in the displayed stack, so at least two display frames.
			canReturn = getStackFrames().length > 1;
		}
		catch (DebugException e) {
			// should never happen
			mLog.debug(e);
		}
		return canReturn;
	}


	public boolean canTerminate()
	{
		return getOriginalThread().canTerminate();
	}


	private boolean canStep()
	{
		// Stepping is allowed while suspended, or whenever no evaluation is running.
		return isSuspended() || !isPreformEvaluation();
	}


	public void stepWithFilters()
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			WideJavaStackFrame topFrame = (WideJavaStackFrame)getTopStackFrame();
			if (topFrame != null) {
				topFrame.stepWithFilters();
			}
		}
	}


	public String getModelIdentifier()
	{
		return WideDebugModel.getModelIdentifier();
	}


	public boolean isSuspended()
	{
		// STEPPING counts as suspended, as does any state other than RUNNING or TERMINATED.
		return !(mThreadState == RUNNING_STATE  ||  mThreadState == TERMINATED_STATE);
	}


	public void resume()
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			// Exception data is dropped and the caches are reset before resuming, so the next
			// suspend rebuilds without the old exception stubs.
			changeState(RUNNING_STATE);
			mExceptionFrameData = null;
			resetStackFrames();
			getOriginalThread().resume();
			fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.CLIENT_REQUEST));
		}
	}


	public void suspend()
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			getOriginalThread().suspend();
		}
	}


	private boolean isPreformEvaluation()
	{
		return mIsEvaluating;
	}


	public boolean isStepping()
	{
		return mThreadState == STEPPING_STATE;
	}


	public void stepInto()
		throws DebugException
	{
		synchronized (getOriginalThread()) {

			WideJavaStackFrame topFrame = (WideJavaStackFrame)getTopStackFrame();
			if (topFrame != null) {
				topFrame.stepInto();
			}
		}
	}


	public void stepOver()
		throws DebugException
	{
		synchronized (getOriginalThread()) {

			WideJavaStackFrame topFrame = (WideJavaStackFrame)getTopStackFrame();
			if (topFrame != null) {
				topFrame.stepOver();
			}
		}
	}


	public void stepReturn()
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			changeState(STEPPING_STATE);

			WideJavaStackFrame topFrame = (WideJavaStackFrame)getTopStackFrame();
			if (topFrame != null) {
				topFrame.stepReturn();
			}
		}
	}


	public boolean isTerminated()
	{
		return mThreadState == TERMINATED_STATE  ||  getOriginalThread().isTerminated();
	}


	public void terminate()
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			// The state is set first, so the thread reads as terminated even if the original
			// terminate throws.
			changeState(TERMINATED_STATE);
			getOriginalThread().terminate();
		}
	}


	public Object getAdapter(Class adapter)
	{
		// the IJavaThread adapter comes from the original thread
		if (adapter == IJavaThread.class) {
			return getOriginalThread().getAdapter(adapter);
		}
		return super.getAdapter(adapter);
	}


	public String getLabel()
	{
		return null;
	}


	public IJavaThread getOriginalThread()
	{
		return mOriginalThread;
	}


	public WideDebugTarget getWideDebugTarget()
	{
		return (WideDebugTarget)getDebugTarget();
	}


	/**
	 * Step with filters from the given Java frame.
	 * @param   stackFrame
	 * @throws  DebugException
	 */
	public void
	stepWithFilters(WideJavaStackFrame stackFrame)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			// Both the frame and the original thread must allow the step; otherwise nothing
			// happens.
			if (stackFrame.canStepWithFilters()  &&  getOriginalThread().canStepWithFilters()) {
				changeState(STEPPING_STATE);
				stackFrame.getOriginalFrame().stepWithFilters();
			}
		}
	}


	/**
	 * Step with filters from the given JSP frame.
	 * @param   stackFrame
	 * @param   isCode
	 * @throws  DebugException
	 */
	public void
	stepWithFilters(JspStackFrame stackFrame, boolean isCode)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepWithFilters()  &&  getOriginalThread().canStepWithFilters()) {
				if (isCode) {
					if (getOriginalThread().canStepWithFilters()) {
						changeState(STEPPING_STATE);
						getOriginalThread().stepWithFilters();
						fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));
					}
				}
				else {
					// With no generated code at this JSP line, the thread is resumed later on the
					// display thread and reported as a step. The resulting suspend is handled
					// through the STEPPING_STATE paths.
					changeState(STEPPING_STATE);

					// doResume runs asynchronously, so the RESUME event below is fired before the
					// original thread actually resumes.
					doResume();

					// queue up an event for async processing
					fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));
				}
			}
		}
	}


	public void
	stepInto(WideJavaStackFrame stackFrame)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepInto()  &&  getOriginalThread().canStepInto()) {
				changeState(STEPPING_STATE);
				originalStepInto(stackFrame);
			}
		}
	}


	/**
	 * Step to the next line of the JSP text, even if it does not appear in the generated Java program
	 * @param   stackFrame
	 * @param   isCode
	 * @throws  DebugException
	 */
	public void
	stepInto(JspStackFrame stackFrame, boolean isCode)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepInto()  &&  getOriginalThread().canStepInto()) {
				if (isCode) {
					if (getOriginalThread().canStepInto()) {
						changeState(STEPPING_STATE);
						originalStepInto();
					}
				}
				else {
					changeState(STEPPING_STATE);

					doResume();

					// queue up an event for async processing
					fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));
				}
			}
		}
	}


	public void
	stepOver(WideJavaStackFrame stackFrame)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepOver()  &&  getOriginalThread().canStepOver()) {

				// Maintain a C-like step over behavior for JSP when in JSP views
				IStackFrame[] frames = getStackFrames();
				// With a JSP caller, the stepping frame is remembered only if the cache entry
				// before the caller is a different frame. stepOverEvent then suspends only while
				// that frame's Java file is still on the stack, and steps out otherwise.
				if (frames.length > 1  &&  frames[1] instanceof JspStackFrame) {
					WideJavaStackFrame previous = findPreviousFrame((WideJavaStackFrame)frames[1]);
					if (previous != null  &&  previous != stackFrame) {
						mStartStepOverFrame = stackFrame;
					}
				}
				changeState(STEPPING_STATE);
				originalStepOver(stackFrame);
			}
		}
	}


	/**
	 * Step to the next line of the JSP text, even if it does not appear in the generated Java program
	 * @param   stackFrame
	 * @param   isCode
	 * @throws  DebugException
	 */
	public void
	stepOver(JspStackFrame stackFrame, boolean isCode)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			mLog.debug("THREAD COMMAND: try stepOver");
			if (stackFrame.canStepOver()  &&  getOriginalThread().canStepOver()) {
				if (isCode) {
					if (getOriginalThread().canStepOver()) {
						mLog.debug("THREAD COMMAND: do stepOver");
						// A JSP step over always records its frame, so stepOverEvent keeps
						// stepping until the next line of this JSP source.
						mStartStepOverFrame = stackFrame;
						changeState(STEPPING_STATE);
						originalStepOver(stackFrame);
						mLog.debug("THREAD COMMAND: done stepOver");
					}
				}
				else {
					changeState(STEPPING_STATE);

					doResume();

					// queue up an event for async processing
					fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER));
				}
			}
		}
	}


	/**
	 * Step to the caller of the current stack frame.
	 * @param   stackFrame
	 * @throws  DebugException
	 *
	 * When the caller is a JSP frame, the step return is done from the frame that precedes
	 * it in the stack, or a step over of the JSP frame if there is none.
	 */
	public void
	stepReturn(WideJavaStackFrame stackFrame)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepReturn()  &&  getOriginalThread().canStepReturn()) {

				IStackFrame[] frames = getStackFrames();
				if (frames.length > 1  &&  frames[1] instanceof JspStackFrame) {
					WideJavaStackFrame previous = findPreviousFrame((WideJavaStackFrame)frames[1]);
					if (previous != null) {
						changeState(STEPPING_STATE);
						originalStepReturn(previous);
					}
					else {
						// With no earlier frame, the JSP caller is stepped over instead.
						frames[1].stepOver();
					}
					return;
				}

				changeState(STEPPING_STATE);
				originalStepReturn(stackFrame);
			}
		}
	}


	/**
	 * Step to the caller of the given JSP frame.
	 * @param   stackFrame
	 * @param   isCode
	 * @throws  DebugException
	 */
	public void
	stepReturn(JspStackFrame stackFrame, boolean isCode)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			if (stackFrame.canStepReturn()  &&  getOriginalThread().canStepReturn()) {
				IStackFrame[] frames = getStackFrames();

				// The caller is Java, so the step is issued on the caller's original frame and
				// reported as a step return.
				if ( frames.length > 1  && (!(frames[1] instanceof JspStackFrame))) {
					changeState(STEPPING_STATE);
					((WideJavaStackFrame)frames[1] ).getOriginalFrame().stepOver();
					fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
					return;
				}
				else if (frames.length > 1  &&  frames[1] instanceof JspStackFrame) {
					WideJavaStackFrame previous = findPreviousFrame((WideJavaStackFrame)frames[1]);
					if (previous != null) {
						changeState(STEPPING_STATE);
						originalStepReturn(previous);
					}
					else {
						frames[1].stepOver();
					}
					return;
				}

				changeState(STEPPING_STATE);
				originalStepReturn(stackFrame);
			}
		}
	}


	public void handleDebugEvents(DebugEvent[] events)
	{
		synchronized (getOriginalThread()) {
			// Once a SUSPEND event leads to SUSPEND_ACTION, later SUSPEND events in the same batch
			// are ignored, so the thread is suspended and announced only once. A resume or step
			// action does not block later ones.
			boolean noResume = false;
			int n = events.length;
			for (int eventIndex = 0;  eventIndex < n;  eventIndex++) {
				DebugEvent event = events[eventIndex];
				switch (event.getKind())
				{
					case DebugEvent.SUSPEND:
						if (!noResume) {
							if (handleSuspendEvent(event) == IDebuggerAction.SUSPEND_ACTION) {
								noResume = true;	 // only process "suspend" once
							}
						}
					break;
					case DebugEvent.TERMINATE:
						handleTerminateEvent();
					break;
					case DebugEvent.RESUME:
						switch (event.getDetail())
						{
							case DebugEvent.EVALUATION:
							case DebugEvent.EVALUATION_IMPLICIT:
								// Cleared in suspendAction when the evaluation's suspend arrives.
								mIsEvaluating = true;
							break;
						}
					break;
					case DebugEvent.CREATE:
						handleCreateEvent();
					break;
				}
			}
		}
	}


	/**
	 * Caution length of breakpoints array could be zero!
	 */
	private int
	handleSuspendEvent(DebugEvent event)
	{
		// default action
		int action = IDebuggerAction.SUSPEND_ACTION;

		// If the original thread has already moved on, nothing is executed, but SUSPEND_ACTION is
		// still returned, so the rest of the batch's SUSPEND events are skipped.
		if (getOriginalThread().isSuspended()) {
			// if breakpoints are present then they need to be adjusted
			IBreakpoint[] breakpoints = null;
			switch (event.getDetail())
			{
			case DebugEvent.STEP_END:
				// The stack is re-read on every suspend except evaluations, which return to the
				// frames already shown.
				mUpdateFrames = true;
				action = suspendOnStepEnd(action);
				break;

			case DebugEvent.BREAKPOINT:
				mUpdateFrames = true;
				breakpoints = getOriginalThread().getBreakpoints();

				// The breakpoints are copied into a modifiable list for breakpointHit. Whatever
				// remains is passed on, and an empty list becomes null.
				List filterBreakpoints =  new ArrayList(Arrays.asList(breakpoints));
				action = suspendOnBreakpoint(filterBreakpoints, action);
				if (filterBreakpoints.size() == 0) {
					breakpoints = null;
				} else {
					breakpoints = (IBreakpoint[]) filterBreakpoints.toArray(new IBreakpoint[filterBreakpoints.size()]);
				}
				break;

			case DebugEvent.EVALUATION:
			case DebugEvent.EVALUATION_IMPLICIT:
				break;

			default:
				mUpdateFrames = true;
				break;
			}

			// Evaluation suspends also reach here with SUSPEND_ACTION, so suspendAction clears
			// mIsEvaluating and fires their event.
			executeAction(action, event, breakpoints);
		}

		return action;
	}


	/**
	 * Caution length of breakpoints array could be zero!
	 */
	private int suspendOnBreakpoint(List breakpoints, int action)
	{
		// Skip if a step-into was requested from an unmatched JSP directive or scriptlet
		if (isSkipNextBreakpoint()) {
			return IDebuggerAction.RESUME_ACTION;
		}

		// One option is to have the breakpoint manager weigh-in
		WideDebugTarget debugTarget = getWideDebugTarget();
		WideBreakpointManager breakpointManager =
				(WideBreakpointManager) debugTarget.getBreakpointManager();
		int managerAction = breakpointManager.breakpointHit(this, breakpoints);
		// The manager's answer wins unless it is SUSPEND_ACTION.
		if (managerAction != IDebuggerAction.SUSPEND_ACTION) {
			return managerAction;
		}

		// the first breakpoint carrying an action attribute decides the action
		int m = breakpoints.size();
		for (int i=0;  i < m;  i++) {
			IMarker marker = ((IBreakpoint)breakpoints.get(i)).getMarker();
			try
			{
				Integer actionAttribute = (Integer) marker.getAttribute(ACTION_ATTR);
				if (actionAttribute == null)
					continue;
				return actionAttribute.intValue();
			}
			catch (CoreException e) {
				mLog.debug(e);
			}
		}

		// Another option is that the user tried to 'step-into' a tag (whether or not the tag parameters have been materialized)
		if (mThreadState == STEPPING_STATE) {

			// Resume on breakpoints that were set for "step-into" (advance to java code following JSP code)
			boolean tempBreakpoints = true;
			// An empty list leaves tempBreakpoints true, so it still goes on to
			// jspFileFromBreakpoints.
			int m1 = breakpoints.size();
			for (int i=0;  i < m1;  i++) {
				if(!(breakpointManager.isTempBreakpoint((IJavaBreakpoint) breakpoints.get(i)))) {
					tempBreakpoints = false;
					break;
				}
			}

			// Not only temporary breakpoints were hit: keep the given action
			if (!tempBreakpoints) {
				return action;
			}

			String stepIntoJspFile = breakpointManager.jspFileFromBreakpoints(
					(IBreakpoint[]) breakpoints.toArray(new IBreakpoint[breakpoints.size()]));
			if (stepIntoJspFile != null) {
				// Remember the JSP file we're trying to step into
				if (mStepIntoJspFile == null) {
					mStepIntoJspFile = stepIntoJspFile;
				}

				// Decide what should happen at this point
				return stepIntoEvent(action);
			}
		}

		return action;
	}


	private int suspendOnStepEnd(int action)
	{
		// Breakpoints found at a step end are reported to the manager, but its answer is ignored.
		IBreakpoint[] breakpoints = getOriginalThread().getBreakpoints();
		if (breakpoints.length > 0) {
			List filterBreakpoints =  new ArrayList(Arrays.asList(breakpoints));
			WideDebugTarget debugTarget = getWideDebugTarget();
			WideBreakpointManager breakpointManager =
					(WideBreakpointManager) debugTarget.getBreakpointManager();
			breakpointManager.breakpointHit(this, filterBreakpoints);
		}

		// Decide what should happen at this point
		try {
			// A pending step over takes precedence, then a JSP step into, then a plain step.
			if (mStartStepOverFrame != null) {
				action = stepOverEvent(action);
			}
			else if (mStepIntoJspFile != null) {
				action = stepIntoEvent(action);
			}
			else {
				action = stepEvent(action);
			}
		}
		catch (DebugException e) {
			// On failure the incoming action is kept.
			mLog.debug("Failed to get the top stack frame.", e);
		}
		return action;
	}


	private void handleTerminateEvent()
	{
		WideDebugTarget debugTarget = (WideDebugTarget)getWideDebugTarget();
		debugTarget.threadTerminated(getOriginalThread());
		fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
		changeState(TERMINATED_STATE);
	}


	private void handleCreateEvent()
	{
		fireEvent(new DebugEvent(this, DebugEvent.CREATE));
	}


	private int stepOverEvent(int action)
		throws DebugException
	{
		WideDebugTarget debugTarget = getWideDebugTarget();
		JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
		IJavaStackFrame topFrame = (IJavaStackFrame)getOriginalThread().getTopStackFrame();
		if (isStartFrameInStack(topFrame)) {
			// a Java start frame always suspends
			if (!(mStartStepOverFrame instanceof JspStackFrame)) {
				action = IDebuggerAction.SUSPEND_ACTION;
			}
			// step to the named frame or a manifestation of it
			else if (lineMapManager.isNextJspStackFrame(mStartStepOverFrame.getSourceName(),
						mStartStepOverFrame.getLineNumber(), topFrame)) {
				action = IDebuggerAction.SUSPEND_ACTION;
			}
			else {
				action = IDebuggerAction.STEP_TO_JSP_ACTION;
			}
		}
		else {
			// the starting frame has left the stack: step out
			mStartStepOverFrame = null;
			action = IDebuggerAction.STEP_RETURN_ACTION;
		}
		return action;
	}


	private boolean isStartFrameInStack(IJavaStackFrame topFrame)
		throws DebugException
	{
		if (topFrame == null) {
			return false;
		}

		String originalJavaFile = mStartStepOverFrame.getOriginalJavaFile();
		// This is only an assert. With assertions off, a null would fail at equals below.
		assert originalJavaFile != null;

		// using the original Java file is more robust if the JSP file is invalid
		if (getWideDebugTarget().isSamePackageServer()) {
			return originalJavaFile.equals(topFrame.getSourceName());
		}
		else {
			IStackFrame[] frames = getOriginalThread().getStackFrames();
			if (frames != null) {
				for (int i=0;  i < frames.length;  i++) {
					// using the original Java file is more robust if the JSP file is invalid
					if (originalJavaFile.equals(
							((IJavaStackFrame) frames[i].getAdapter(IJavaStackFrame.class)).getSourceName())) {
						return true;
					}
				}
			}
		}
		return false;
	}


	private int stepIntoEvent(int action)
	{
		// Should never be here if mStepIntoJspFile is null
		assert mStepIntoJspFile != null;

		try {
			WideDebugTarget debugTarget = getWideDebugTarget();
			JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
			IJavaStackFrame topFrame = (IJavaStackFrame)getOriginalThread().getTopStackFrame();

			// have we reached the next named JSP source file?
			if (topFrame != null
				&& lineMapManager.isJspStackFrame(mStepIntoJspFile, topFrame.getDeclaringTypeName(), topFrame.getLineNumber()))
			{
				// yes - let breakpoint fall thru to user
				action = IDebuggerAction.SUSPEND_ACTION;
			}
			else {
				// no - run to the next equivalent JSP line even if we skip lines
				action = IDebuggerAction.STEP_TO_JSP_ACTION;
			}
		}
		catch (DebugException e) {
			// If the top frame can't be read, the thread suspends instead of stepping on.
			action = IDebuggerAction.SUSPEND_ACTION;
		}

		return action;
	}


	private int stepEvent(int action)
		throws DebugException
	{
		boolean isJavaOnly = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SOURCE_TYPE);

		// If jsp mode, check and see if the step was prior to a JSP/generated line of code
		// and then determine if we are stepping inside or outside a jsp file
		if (!isJavaOnly) {
			WideDebugTarget debugTarget = getWideDebugTarget();
			JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();
			IJavaStackFrame topFrame = (IJavaStackFrame)getOriginalThread().getTopStackFrame();
			String jspFileName = lineMapManager.getJspFileName(topFrame);
			// A generated line past the page's last element maps to no JSP file, yet it is still
			// the page's code (its class has a line map): it is stepped over too.
			if (jspFileName == null && lineMapManager.findLineMap(topFrame) != null) {
				action = IDebuggerAction.STEP_TO_JSP_ACTION;
			}
			else if (jspFileName != null) {
				int nextLine = topFrame.getLineNumber();
				// A generated line with no JSP mapping keeps stepping over until one is mapped.
				if (!lineMapManager.isJspStackFrame(jspFileName, topFrame.getDeclaringTypeName(), nextLine)) {
					action = IDebuggerAction.STEP_TO_JSP_ACTION;
				}
			}
		}
		return action;
	}


	private void executeAction(int action, DebugEvent event, IBreakpoint[] breakpoints)
	{
		switch(action)
		{
		case IDebuggerAction.RESUME_ACTION:
			mLog.debug("RESUME_ACTION");
			resumeAction();
			break;
		case IDebuggerAction.SUSPEND_ACTION:
			mLog.debug("SUSPEND_ACTION");
			suspendAction(event, breakpoints);
			break;
		case IDebuggerAction.STEP_TO_JSP_ACTION:
			mLog.debug("STEP_TO_JSP_ACTION");
			stepToJspAction();
			break;
		case IDebuggerAction.STEP_RETURN_ACTION:
			mLog.debug("STEP_RETURN_ACTION");
			stepReturnAction();
			break;
		case IDebuggerAction.STEP_INTO_ACTION:
			mLog.debug("STEP_INTO_ACTION");
			stepIntoAction();
			break;
		case IDebuggerAction.SUSPEND_PAGE_EXCEPTION_ACTION:
			mLog.debug("SUSPEND_PAGE_EXCEPTION_ACTION");
			pageExceptionAction(event, breakpoints);
			break;
		// An unknown action does nothing, leaving the original thread suspended with no event
		// fired here.
		default:
			mLog.debug("UNKNOWN_ACTION");
			break;
		}
	}


	/**
	 * Collects the exception stack reported by the error page handler as exception frame data,
	 * then suspends the thread.
	 * @param event
	 * @param breakpoints
	 */
	private void pageExceptionAction(DebugEvent event, IBreakpoint[] breakpoints)
	{
		try {
			IJavaStackFrame topFrame = (IJavaStackFrame) getOriginalThread().getTopStackFrame();
			if (topFrame != null) {
				String trace = getWideDebugTarget().getErrorPageHandler().getExceptionStack(topFrame, this);
				if (trace != null && trace.length() > 0) {
					Pattern framePattern = Pattern.compile("at (\\S+)\\.([^. ]+)\\((\\S+):([0-9]+)\\)");
					Matcher m = framePattern.matcher(trace);
					ArrayList list = new ArrayList();
					// find all the matches in the string
					for (int offset = 0; m.find(offset); offset = m.end()){
						list.add(new ExceptionFrameData.FrameData(m.group(1), m.group(2), m.group(3),
								Integer.parseInt(m.group(4))));
					}
					// break out the first line, which is the reason for the exception
					BufferedReader reader = new BufferedReader(new StringReader(trace));
					// The trace is non-empty, so this reads the exception line that becomes the
					// stub message.
					String firstLine = "";
					try {
						firstLine = reader.readLine();
					}
					// shouldn't happen
					catch (IOException e) {}

					// if we found exception stack frames, refresh the thread
					if (list.size() > 0) {
						mExceptionFrameData = new ExceptionFrameData(firstLine, (ExceptionFrameData.FrameData[]) list.toArray(new ExceptionFrameData.FrameData[list.size()]));
						fireEvent(new DebugEvent(this, DebugEvent.SUSPEND));
					}
					else {
						mLog.debug("Cannot match the exception frames.");
					}
				}
			}
		}
		catch (DebugException e) {
			// shouldn't happen
			mLog.debug(e);
		}
		finally {
			// The state is forced to RUNNING so that suspendAction always announces the suspend,
			// since it fires only when the state isn't SUSPENDED. The rebuild then includes the
			// exception frames.
			mUpdateFrames = true;
			changeState(RUNNING_STATE);
			// pass all the other pertinent info
			suspendAction(event, breakpoints);
		}
	}


	private void stepReturnAction()
	{
		// advance to next line
		try {
			// Optimize parsing requirements when possible
			boolean old = mUpdateFrames;
			mUpdateFrames = false;

			try {
				IStackFrame[] frames = getStackFrames();
				if (frames.length > 1  &&  frames[1] instanceof JspStackFrame) {
					// adjust the frame (expose all frames for this purpose)
					mUpdateFrames = true;
					frames = getStackFrames();
					int n = frames.length;
					for (int i=0;  i < n;  i++) {
						// Find the current JSP frame
						if (frames[i] instanceof JspStackFrame) {
							WideJavaStackFrame previous = findPreviousFrame((WideJavaStackFrame)frames[i]);
							if (previous != null) {
								// Returning here skips the plain step return below; the finally
								// still restores mUpdateFrames.
								originalStepReturn(previous);
								return;
							}
							break;
						}
					}
				}
			}
			finally {
				mUpdateFrames = old;
			}
			originalStepReturn();
		}
		catch (DebugException e) {
			mLog.debug("Java step into failed.", e);
		}
	}


	private void stepIntoAction()
	{
		// advance to the next line of code
		try {
			// The thread runs on at once, so no rebuild is wanted until a suspend sets the flag
			// again.
			mUpdateFrames = false;
			getOriginalThread().stepInto();
		}
		catch (DebugException e) {
			mLog.debug("Java step into failed.", e);
		}
	}


	private void resumeAction() {
		// resume execution
			try {
				mUpdateFrames = false;

				// STEPPING_STATE is a catch-all for all the sub-types.
				// A step over started from a JSP frame goes on as a step over instead of a resume.
				if (mThreadState == STEPPING_STATE  &&  mStartStepOverFrame != null  &&  mStartStepOverFrame instanceof JspStackFrame) {
					getOriginalThread().stepOver();
				}
				else {
					getOriginalThread().resume();
				}
			}
		catch (DebugException e) {
			mLog.debug(e);
		}
	}


	private void suspendAction(DebugEvent event, IBreakpoint[] breakpoints)
	{
		// populate the stack
		try {
			JspStackFrame jspFrame = null;
			// Only a JSP start frame is passed to the build; a Java start frame is dropped.
			if (mStartStepOverFrame instanceof JspStackFrame) {
				jspFrame = (JspStackFrame) mStartStepOverFrame;
			}
			// All these combinations are necessary in the one call because we only upadte mDisplayFrames once.
			buildStackFrames(breakpoints, jspFrame);
		}
		catch (DebugException e) {
			mLog.debug("Failed to build the call stack.", e);
		}
		// These are cleared after the build because the build still reads mStartStepOverFrame.
		mStartStepOverFrame = null;
		mStepIntoJspFile = null;

		int detail = event.getDetail();
		// A suspend that ends any kind of step is reported as STEP_END, whatever the original
		// detail.
		if (mThreadState == STEPPING_STATE) {
			detail = DebugEvent.STEP_END;
		}
		// Nothing is fired if the thread is already SUSPENDED. Evaluation suspends never change
		// the state.
		if (mThreadState != SUSPENDED_STATE  &&  detail != DebugEvent.EVALUATION  &&  detail != DebugEvent.EVALUATION_IMPLICIT) {
			getWideDebugTarget().getBreakpointManager().suspendThread(this);
			changeState(SUSPENDED_STATE);
			fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
		}

		if (detail == DebugEvent.EVALUATION  ||  detail == DebugEvent.EVALUATION_IMPLICIT) {
			mIsEvaluating = false;
			fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, detail));
		}
	}


	private void stepToJspAction()
	{
		// advance to the next line of JSP
		try {
			mUpdateFrames = false;
			getOriginalThread().stepOver();
		}
		catch (DebugException e) {
			mLog.debug("Java step over failed.", e);
		}
	}


	protected void resetStackFrames()
	{
		synchronized (getOriginalThread()) {
			// The empty cache and mUpdateFrames force a full rebuild. The weak frame maps still
			// allow reuse.
			mStackFrameCache = new WideJavaStackFrame[0];
			mDisplayFrames = new IStackFrame[0];
			mUpdateFrames = true;
		}
	}


	protected void hotReplace()
	{
		// Wake up the UI so that changes can refreshed to current view
		synchronized (getOriginalThread()) {
			try {
				// Does nothing on an empty stack. The state stays STEPPING and listeners are told
				// a step ended, so they re-read the rebuilt frames.
				if (getTopStackFrame() != null) {
					mUpdateFrames = true;
					changeState(STEPPING_STATE);
					fireEvent(new DebugEvent(this, DebugEvent.SUSPEND, DebugEvent.STEP_END));
				}
			}
			catch (DebugException e) {
				mLog.debug(e);
			}
		}
	}


	/**
	 * Add the given frame to the given display list.  No filtering is performed on the frame.
	 *
	 * If the given frame is a java frame the it is always added.
	 *
	 * If the given frame is a JSP frame then the frame will overwrite an existing frame if the frame appears
	 * in the middle of a stack for the given JSP source file.
	 *
	 * If the given JSP frame is the first JSP frame for the JSP source file then it is added to the display list.
	 *
	 * @param displayList
	 * @param latestFrame
	 * @throws DebugException
	 */
	private void
	updateDisplayList(LinkedList displayList, boolean isJavaOnly, WideJavaStackFrame latestFrame)
		throws DebugException
	{
		updateDisplayList(displayList, isJavaOnly, latestFrame, false);
	}


	/**
	 * Check all the incoming frames and use the following logic:
	 * 1. If the frame is a java frame, display the frame.
	 * 2. If the frame is a JSP Stack frame, determine if there is already a frame for that JSP displayed.
	 * 3. If there is a frame already for the JSP being evaluated, update it (or remove it for fake JSP frames).
	 * 4. If there is no frame for a JSP stack frame, display it.
	 *
	 * @param displayList
	 * @param latestFrame
	 * @throws DebugException
	 */
	private void
	updateDisplayList(LinkedList displayList, boolean isJavaOnly, WideJavaStackFrame latestFrame, boolean fakeJsp)
		throws DebugException
	{
		if (latestFrame != null) {
			if (latestFrame instanceof JspStackFrame) {
				boolean add = true;

				for (Iterator iter = displayList.iterator(); iter.hasNext();) {
					WideJavaStackFrame element = (WideJavaStackFrame)iter.next();
					// Frames arrive bottom to top and are pushed to the front, so the scan runs
					// from the newest entry downward. Java entries are passed over. A different
					// JSP source stops the scan, so the same JSP reached again below another JSP
					// gets its own entry.
					if (latestFrame.getSourceName().equals(element.getSourceName())) {
						// a fake JSP frame replaces the frames of the same source
						if (fakeJsp) {
							// A fake frame removes every matching entry up to the next other JSP
							// frame, then is added itself because add stays true.
							iter.remove();
							continue;
						}

						// An existing entry is updated only when the new line is the same or
						// later, and no second entry is added. The result is cached under the new
						// frame's original Java frame.
						if (latestFrame.getLineNumber() >= element.getLineNumber()) {
							IJavaStackFrame javaFrame = latestFrame.getOriginalFrame();
							WideJavaStackFrame displayFrame = getWideDebugTarget().getJspLineMapManager().updateStackFrame(element, latestFrame.getOriginalFrame());
							cacheFrame(javaFrame, displayFrame, isJavaOnly);
						}
						add = false;
						continue;
					}
					else if (element instanceof JspStackFrame){
						break;
					}
				}
				if (add) {
					displayList.addFirst(latestFrame);
				}
			}
			else {
				displayList.addFirst(latestFrame);
			}
		}
	}


	private List
	applyFilters(List displayList, boolean isJavaOnly)
		throws DebugException
	{
		// override the package filter
		boolean show = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SERVER_INTERNAL_CLASSES);
		if (show) {
			return displayList;
		}

		// filter out the frames we don't want
		DebugConfiguration debugConfig = getWideDebugTarget().getDebugConfig();
		Iterator iter = displayList.iterator();
		ArrayList result = new ArrayList(displayList.size());
		while (iter.hasNext()) {
			WideJavaStackFrame latestFrame = (WideJavaStackFrame)iter.next();
			if (latestFrame instanceof JspStackFrame) {
				result.add(latestFrame);
			}
			else {
				// The visibility flag passed to isVisible depends on the view.
				int flag = isJavaOnly? 2: 1;

				String declaringTypeName = latestFrame.getOriginalFrame().getDeclaringTypeName();
				String receivingTypeName = latestFrame.getOriginalFrame().getReceivingTypeName();
				// A frame is kept if either its declaring or its receiving type is visible.
				if (debugConfig.isVisible(declaringTypeName, flag)  ||
						debugConfig.isVisible(receivingTypeName, flag)) {
					result.add(latestFrame);
				}
			}
		}

		// if empty, suggest that unfiltered stack be displayed
		if (result.size() == 0) {
			// An empty filter result is never returned; the unfiltered list is used instead.
			return displayList;
		}
		else {
			return result;
		}
	}


	private IStackFrame[] buildStackFrames(IBreakpoint[] breakpoints, JspStackFrame lastJspFrame)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			if (mUpdateFrames) {
				// build the stack frames
				StringBuffer logBuffer = null;
				boolean log = mLog.isDebugEnabled();
				try {
					if (log) {
						logBuffer = new StringBuffer("\n");
					}

					boolean isJavaOnly = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SOURCE_TYPE);
					LinkedList displayList = new LinkedList();
					IStackFrame[] originalFrames = getOriginalThread().getStackFrames();

					WideJavaStackFrame[] frames = new WideJavaStackFrame[originalFrames.length];
					WideDebugTarget debugTarget = (WideDebugTarget)getWideDebugTarget();
					JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();

					// iterate stack bottom-to-top with the following goals:
					//		1)	Never cache hit on the top element.
					//		2)	Convert non-top elements on cache miss.
					//		3)	Always perform exception frame processing (if applicable)
					//		4)	Filter elements (if activated via preference)
					if (originalFrames.length > 0) {
						// Cache and stack are aligned at the bottom. For example, with 5 cached
						// frames and 7 new ones, delta=2 and n=2, so i runs 6..3 against
						// cache[4..1]. Index 2 would map to the old top, cache[0], which is never
						// reused. If the stack shrank from 5 to 3, delta=-2 and n=0, so i runs
						// 2..1 against cache[4..3]. An empty cache gives n=length, so nothing is
						// reused.
						int delta = originalFrames.length - mStackFrameCache.length;

						// loop over the frames from bottom to top, avoiding as much work as possible
						int i = originalFrames.length - 1;
						int n = Math.max(0, delta);

						if (log) {
							logBuffer.append("Build frames: delta= " + delta + ", new size= " + originalFrames.length
								+ ", old size= " + mStackFrameCache.length + "\n");
						}

						// Reuse the cached frames while they match the bottom of the stack
						for (;  i > n;  i--) {
							WideJavaStackFrame oldFrame = mStackFrameCache[i - delta];
							IJavaStackFrame javaFrame = (IJavaStackFrame)originalFrames[i].getAdapter(IJavaStackFrame.class);
							if (oldFrame.getOriginalFrame().equals(javaFrame)) {
								frames[i] = oldFrame;
								updateDisplayList(displayList, isJavaOnly, oldFrame);
								if (log) {
									logBuffer.append("Same frame: " + oldFrame + "\n");
								}
							}
							else {
								// The first mismatch ends reuse, and every frame above it is
								// reconverted by the next loop.
								break;
							}
						}

						// Deal with any frame differences
						for (;  i > 0;  i--) {
							IJavaStackFrame javaFrame = (IJavaStackFrame)originalFrames[i].getAdapter(IJavaStackFrame.class);
							if (javaFrame != null) {
								WideJavaStackFrame stackFrame = convertStackFrame(lineMapManager, javaFrame, null, null, isJavaOnly);
								frames[i] = stackFrame;
								updateDisplayList(displayList, isJavaOnly, stackFrame);
								if (log) {
									logBuffer.append("Different frame: " + stackFrame + "\n");
								}
							}
						}

						// Always seek to append breakpoints to top stack frame
						IJavaStackFrame javaFrame = (IJavaStackFrame)originalFrames[0].getAdapter(IJavaStackFrame.class);
						// Index 0 is always reconverted, even on an exact cache match, so that it
						// picks up the current breakpoints and the JSP start frame.
						WideJavaStackFrame topFrame = convertStackFrame(lineMapManager, javaFrame, breakpoints, lastJspFrame, isJavaOnly);
						frames[0] = topFrame;
						updateDisplayList(displayList, isJavaOnly, topFrame);
						if (log) {
							logBuffer.append("Top frame: " + topFrame + "\n");
						}
					}

					if (displayList.size() == 0) {
						// nothing to display: show all the converted frames
						mDisplayFrames = frames;
					}
					else {
						// Add any exception frames
						buildExceptionFrames(frames, displayList, isJavaOnly);

						List filteredList = applyFilters(displayList, isJavaOnly);
						if (filteredList.size() > 0) {
							// top frame was filtered out: show unfiltered frames
							if (filteredList.get(0) != displayList.get(0)) {
								mDisplayFrames = (IStackFrame[]) displayList.toArray(
										new IStackFrame[displayList.size()]);
							}
							else { // top frame was not filtered out: show filtered frames
								mDisplayFrames  = (IStackFrame[]) filteredList.toArray(
										new IStackFrame[filteredList.size()]);
							}
						}
						else {
							// empty filter result: show unfiltered frames
							mDisplayFrames = (IStackFrame[]) displayList.toArray(
									new IStackFrame[displayList.size()]);
						}
					}

					if (log) {
						int n = frames.length;
						for (int i = 0;  i < n;  i++) {
							assert frames[i] != null;
						}
					}

					// The cache is replaced only after a full build. On any exception both arrays
					// are emptied but mUpdateFrames stays true, so the next call rebuilds again.
					mStackFrameCache = frames;
					mUpdateFrames = false;
				}
				catch (CoreException e) {
					mLog.debug(e.getMessage(), e);
					mDisplayFrames = new IStackFrame[0];
					mStackFrameCache = new WideJavaStackFrame[0];
				}
				catch (Exception e) {
					// make sure any exception resets the caches before falling thru
					mLog.debug(e.getMessage(), e);
					mDisplayFrames = new IStackFrame[0];
					mStackFrameCache = new WideJavaStackFrame[0];
				}
				finally {
					if (log) {
						mLog.debug(logBuffer.toString());
					}
				}
			}
			return mDisplayFrames;
		}
	}


	/**
	 * Converts the given Java frame for the current context, reusing and updating a cached frame
	 * of the same kind when there is one, and caches the result.
	 *
	 * @param lineMapManager
	 * @param javaFrame
	 * @param breakpoints
	 * @param lastJspFrame
	 * @param isJavaOnly
	 * @throws CoreException
	 */
	private WideJavaStackFrame
	convertStackFrame( JspLineMapManager lineMapManager,
						IJavaStackFrame javaFrame,
						IBreakpoint[] breakpoints,
						JspStackFrame lastJspFrame,
						boolean isJavaOnly )
		throws CoreException
	{
		// The cached frame is reused only if conversion yields exactly the same class, so a frame
		// converted as Java is never reused as JSP. Conversion still runs every time.
		WideJavaStackFrame oldFrame = fromCache(javaFrame, isJavaOnly);
		// converts the original stack frame to an appropriate stack frame for the given context
		WideJavaStackFrame convertedFrame = lineMapManager.convertStackFrame(this, javaFrame, breakpoints, lastJspFrame, isJavaOnly);

		// We may be able to use the old frame value - update the old one in situ instead of replacing it
		WideJavaStackFrame newFrame = convertedFrame;
		if (oldFrame != null && convertedFrame.getClass().equals(oldFrame.getClass())) {
			newFrame = lineMapManager.updateStackFrame(oldFrame, javaFrame);
		}
		assert newFrame != null;
		cacheFrame(javaFrame, newFrame, isJavaOnly);
		return newFrame;
	}


	/**
	 * Synthesize stack frames as needed to represent part of the stack that was removed from the
	 * top of the stack.
	 * @param frames
	 * @param displayList - assumes that at least one frame is present
	 * @throws DebugException
	 */
	private void
	buildExceptionFrames(WideJavaStackFrame[] frames, LinkedList displayList, boolean isJavaOnly)
		throws DebugException
	{
		if (mExceptionFrameData != null) {
			WideDebugTarget debugTarget = (WideDebugTarget)getWideDebugTarget();
			JspLineMapManager lineMapManager = debugTarget.getJspLineMapManager();

			// Exception frames are added only when the stack has a caller frame.
			if (frames.length > 1) {
				if (isJavaOnly) {
					int framesCount = frames.length;
					int exceptionFramesCount = mExceptionFrameData.mFrames.length;
					for (int i = exceptionFramesCount - framesCount + 1; i >= 0; i--) {
						ExceptionFrameData.FrameData frameData = mExceptionFrameData.mFrames[i];
						WideJavaStackFrame fakeFrame = Factory.newWideJavaStackFrameStub(debugTarget,
								this, false, frameData.mClassName, frameData.mMethodName, frameData.mFileName,
								frameData.mLine);
						updateDisplayList(displayList, isJavaOnly, fakeFrame);
					}
					WideJavaStackFrame topFrame = (WideJavaStackFrame)displayList.getFirst();
					// if the top frame was a fake, give it the error text
					if (topFrame instanceof JavaFrameStub) {
						((JavaFrameStub)topFrame).setMessage(mExceptionFrameData.mExceptionType);
					}
				}
				// process the JSP frames that are not accessible
				else {
					// The caller's declaring type is matched by prefix. For example, "x.index_jsp"
					// also matches "x.index_jsp$1". The first match becomes a JSP fake frame at
					// that line.
					String typeName = ((IJavaStackFrame)frames[1].getAdapter(IJavaStackFrame.class)).getDeclaringTypeName();

					int i = 0;
					for (; i < mExceptionFrameData.mFrames.length; i++) {
						if ( mExceptionFrameData.mFrames[i].mClassName.startsWith(typeName) ) {
							// make a fake frame for the called JSP file
							WideJavaStackFrame fakeFrame = lineMapManager.createExceptionStackFrame(this, frames[1].getOriginalFrame(), mExceptionFrameData.mFrames[i].mLine);
							updateDisplayList(displayList, isJavaOnly, fakeFrame, true);
							// add java stubs for the exception frames above it
							for (int j=i-1; j >=0; j--) {
								ExceptionFrameData.FrameData frameData = mExceptionFrameData.mFrames[j];
								fakeFrame = Factory.newWideJavaStackFrameStub(debugTarget, this,
										false, frameData.mClassName, frameData.mMethodName,
										frameData.mFileName, frameData.mLine);
								updateDisplayList(displayList, isJavaOnly, fakeFrame);
							}
							WideJavaStackFrame topFrame = (WideJavaStackFrame)displayList.getFirst();
							// if the top frame was a fake, give it the error text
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


	public void debugTargetSuspended()
	{
		synchronized (getOriginalThread()) {
			// A terminated thread keeps its state.
			if (!isTerminated()) {
				mUpdateFrames = true;
				getWideDebugTarget().getBreakpointManager().suspendThread(this);
				changeState(SUSPENDED_STATE);
			}
		}
	}


	public void debugTargetResumed()
	{
		synchronized (getOriginalThread()) {
			if (!isTerminated()) {
				mExceptionFrameData = null;
				changeState(RUNNING_STATE);
				resetStackFrames();
			}
		}
	}


	public WideJavaStackFrame getWideStackFrame(IStackFrame stackFrame)
		throws DebugException
	{
		synchronized (getOriginalThread()) {
			IJavaStackFrame frame = (IJavaStackFrame)stackFrame.getAdapter(IJavaStackFrame.class);
			if (frame == null) {
				return null;
			}

			// This may rebuild the stack, which fills the frame maps before the lookup. Returns
			// null for an empty stack or a frame not converted in the current view.
			if (hasStackFrames()) {
				boolean isJavaOnly = WideDebugger.getPreferenceStore().getBoolean(WideDebugger.PREF_SHOW_SOURCE_TYPE);
				return fromCache(frame, isJavaOnly);
			}

			return null;
		}
	}


	/**
	 * Force a forward step.  Does not check to see if the step is legal or not.
	 */
	protected void doResume()
	{
		// This runs later on the SWT display thread, after the caller has released the monitor, so
		// it takes the lock itself.
		Helper.getDisplay().asyncExec(new Runnable() {
			public void run() {
				try {
					synchronized (getOriginalThread()) {
						getOriginalThread().resume();
					}
				}
				catch (DebugException e) {
					mLog.debug(e);
				}
			}
		});
	}


	/**
	 * Instruct the debug process to skip the next breakpoint received.
	 */
	public void
	skipNextBreakpoint()
	{
		synchronized (getOriginalThread()) {
			mSkipNextBreakpoint = true;
		}
	}


	public boolean
	isSkipNextBreakpoint()
	{
		synchronized (getOriginalThread()) {
			// The flag is read and cleared under the lock, so only one caller sees true.
			boolean skip = mSkipNextBreakpoint;
			mSkipNextBreakpoint = false;
			return skip;
		}
	}


	private void
	changeState(int state)
	{
		if (mLog.isDebugEnabled()) {
			try {
				// Runs only with debug logging enabled. getName gives null once terminated.
				mLog.debug(getName() + ": State change " + stateChangeString(mThreadState) + " -> " + stateChangeString(state));
			}
			catch (DebugException e) {
				mLog.debug(e);
			}
		}
		mThreadState = state;
	}


	/**
	 * Returns the StackFrame that occurs earlier than the given target in the stack.
	 * Will return null if either the target is not in the stack or the target appears first.
	 */
	private WideJavaStackFrame
	findPreviousFrame(WideJavaStackFrame frame)
	{
		int n = mStackFrameCache.length;
		// The search starts at 1 because index 0 has no earlier frame. "Previous" means the entry
		// one step nearer the top. Comparison is by identity with cached frames, so a frame not in
		// the cache gives null.
		for (int i=1;  i < n;  i++) {
			if (mStackFrameCache[i] == frame) {
				return mStackFrameCache[i-1];
			}
		}
		return null;
	}


	private String
	stateChangeString(int state)
	{
		switch (state)
		{
		case RUNNING_STATE:
			return "RUNNING";
		case TERMINATED_STATE:
			return "TERMINATED";
		case SUSPENDED_STATE:
			return "SUSPENDED";
		case STEPPING_STATE:
			return "STEPPING";
		default:
			return "UNKNOWN";
		}
	}


	public void
	setShowJspBreakpoints(boolean show)
	{
		mShowJspBreakpoints.set(show);
	}


	public boolean
	isShowJspBreakpoints()
	{
		Boolean show = (Boolean)mShowJspBreakpoints.get();
		// Defaults to true when this thread never set a value.
		if (show == null) {
			show = Boolean.TRUE;
		}
		return show.booleanValue();
	}
	
	
	private void
	cacheFrame(IJavaStackFrame javaFrame, WideJavaStackFrame frame, boolean isJavaOnly)
	{
		// The original frame is the key, and each view has its own map.
		if (isJavaOnly) {
			mJavaFrameMap.put(javaFrame, frame);
		}
		else {
			mJspFrameMap.put(javaFrame, frame);
		}
	}


	private WideJavaStackFrame
	fromCache(IJavaStackFrame javaFrame, boolean isJavaOnly)
	{
		if (isJavaOnly) {
			return (WideJavaStackFrame)mJavaFrameMap.get(javaFrame);
		}
		else {
			return (WideJavaStackFrame)mJspFrameMap.get(javaFrame);
		}
	}


	private void
	originalStepInto()
		throws DebugException
	{
		// A synthetic RESUME with step detail is fired so listeners see the step start.
		getOriginalThread().stepInto();

		// queue up an event for async processing
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));
	}


	private void
	originalStepInto(JavaFrame frame)
		throws DebugException
	{
		frame.getOriginalFrame().stepInto();

		// queue up an event for async processing
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_INTO));
	}


	private void
	originalStepOver()
		throws DebugException
	{
		getOriginalThread().stepOver();

		// queue up an event for async processing
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER));
	}


	private void
	originalStepOver(JavaFrame frame)
		throws DebugException
	{
		frame.getOriginalFrame().stepOver();

		// queue up an event for async processing
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_OVER));
	}


	private void
	originalStepReturn()
		throws DebugException
	{
		getOriginalThread().stepReturn();

		// queue up an event for async processing
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
	}


	private void
	originalStepReturn(JavaFrame frame)
		throws DebugException
	{
		frame.getOriginalFrame().stepReturn();

		// queue up an event for async processing
		fireEvent(new DebugEvent(this, DebugEvent.RESUME, DebugEvent.STEP_RETURN));
	}

}
