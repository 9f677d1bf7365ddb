package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.LogMgr;
import com.m7.wide.eclipse.debugger.WideDebugModel;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * A JSP stack frame represents a single frame of a JSP thread within a client program's
 * code. It maps the original Java stack frame of the generated servlet to
 * the JSP file and line that produced it.
 * 
 * @see IJavaStackFrame
 */
public abstract class JspStackFrame extends WideJavaStackFrame implements
		JspFrame, JavaFrameStub {

	/**
	 * Scope constants for JSP attributes.
	 */
	public final static int PAGE_SCOPE = 1;
	/**
	 * Scopes 1 to 4 are both context identifiers and asText switch keys. A new scope needs a case
	 * there, or asText asserts.
	 */
	public final static int REQUEST_SCOPE = 2;
	public final static int SESSION_SCOPE = 3;
	public final static int APPLICATION_SCOPE = 4;
	/**
	 * The JSP file this frame points to. Returned through getSourceName().
	 */
	private File mJspFile;
	/**
	 * The JSP line the debugger is actually in. Meant to be a mapping of
	 * mOriginalLineNumber.
	 */
	private int mJspLine;
	/**
	 * The contexts in which variables can be found
	 * 
	 * @see JspVariableContext
	 */
	private JspVariableContext[] mContexts;

	/**
	 * Our logger
	 */
	private static Log mLog = LogMgr.getLog("debugger.core");

	/**
	 * The line number in the original Java frame, or -1 if it could not be
	 * obtained.
	 */
	private int mOriginalLineNumber;

	/**
	 * The constant that should be used to store the contexts in the debug target's attributes
	 */
	private final static String JSP_VARIABLE_CONTEXT = "JSP_VARIABLE_CONTEXT";

	/**
	 * The exception message, in case this is an Exception stack trace
	 */
	private String mMessage;

	/**
	 * Creates a JSP stack frame contained in the specified thread.
	 * 
	 * @param thread
	 *            The thread where this stack frame is located
	 * @param ijSF
	 *            The original Eclipse Java stack frame that corresponds to the
	 *            generated Java servlet file
	 * @param jspFile
	 *            The JSP file where the source code for this stack frame is
	 * @param jspLine
	 *            The JSP line number where the stack frame points to
	 */

	public JspStackFrame(IDebugTarget debugTarget, WideThread thread,
			IJavaStackFrame ijSF, File jspFile, int jspLine)
			throws DebugException {
		// False: step into is never disabled for JSP frames at construction.
		super(debugTarget, thread, ijSF, false);
		mJspFile = jspFile;
		mJspLine = jspLine;
		// Captured once here. A DebugException from the Java frame propagates out of the
		// constructor.
		mOriginalLineNumber = ijSF.getLineNumber();
	}

	/*
	 * JSP context methods
	 */

	/**
	 * Returns an array of JspVariableContexts
	 * 
	 * @see JspVariableContext
	 * 
	 * @return An array of JspVariableContexts
	 */
	public JspVariableContext[] getJspContexts() {
		// Contexts are resolved lazily, once per frame, and then cached in mContexts.
		if (mContexts == null) {
			List list = new ArrayList();
			WideDebugTarget debugTarget = (WideDebugTarget) getDebugTarget();

			//check the contexts in the debug target
			mContexts = (JspVariableContext[]) debugTarget
					.getAttribute(JSP_VARIABLE_CONTEXT);

			// Only the first frame of a debug target builds the contexts. Later frames reuse the
			// array stored on the target, so all JSP frames of that target share the same context
			// objects.
			if (mContexts == null) {
				//create the user context
				list.add(new UserJspVariableContext(debugTarget));

				//create the common JSP variable contexts
				list.add(new CommonJspVariableContext(debugTarget,
						PAGE_SCOPE, asText(PAGE_SCOPE),
						DebuggerCoreMessages
								.getString("JspStackFrame.Page_Attributes"))); //$NON-NLS-1$
				// The array order is user, page, request, session, application.
				list.add(new CommonJspVariableContext(
						debugTarget,
						REQUEST_SCOPE,
						asText(REQUEST_SCOPE),
						DebuggerCoreMessages
								.getString("JspStackFrame.Request_Attributes"))); //$NON-NLS-1$
				list.add(new CommonJspVariableContext(
						debugTarget,
						SESSION_SCOPE,
						asText(SESSION_SCOPE),
						DebuggerCoreMessages
								.getString("JspStackFrame.Session_Attributes"))); //$NON-NLS-1$
				list.add(new CommonJspVariableContext(
						debugTarget,
						APPLICATION_SCOPE,
						asText(APPLICATION_SCOPE),
						DebuggerCoreMessages
								.getString("JspStackFrame.Application_Attributes"))); //$NON-NLS-1$

				//cast the contexts to an array
				mContexts = (JspVariableContext[]) list
						.toArray(new JspVariableContext[list.size()]);

				//store the contexts in the debug target so we do not have to create them every time
				debugTarget.setAttribute(JSP_VARIABLE_CONTEXT, mContexts);
			}
		}

		// Checked only when assertions are enabled.
		assert mContexts != null; // not supposed to be null after this point

		// Because the contexts are shared, every call repoints them at this frame; the frame that
		// called last is the one they report.
		for (int i = 0; i < mContexts.length; i++) {
			JspVariableContext element = mContexts[i];

			//update the JSP frame for each JSP variable context
			element.updateCurrentJspFrame(this);
		}
		//return the array of variable contexts
		return mContexts;
	}

	/*
	 * IStackFrame methods
	 */

	/**
	 * Returns the virtual line (the logical JSP line number) where the execution in this stack frame's
	 * thread is currently suspended.
	 * 
	 * @see IStackFrame#getLineNumber()
	 * @return The current virtual JSP line number in which execution suspended
	 */
	public int getLineNumber() throws DebugException {
		//return the virtual (true) line number (the one that corresponds to the JSP line
		//number)
		return mJspLine;
	}

	/**
	 * Returns the path of the JSP file in which this stack frame is executing.
	 * 
	 * @see IStackFrame#getSourceName()
	 */
	public String getSourceName() throws DebugException {
		// The full path is returned, not just the file name.
		return mJspFile.getPath();
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		String result;
		try {
			// Shows the JSP location first, then the generated Java location it maps from.
			result = "JSP Stack Frame (" + getSourceName() + ":"
					+ getLineNumber() + ") -> " + "("
					+ super.getOriginalFrame().getSourceName() + ":"
					+ super.getLineNumber() + ")";
		} catch (DebugException e) {
			result = super.toString();
		}
		return result;
	}

	/*
	 * IJavaStackFrame methods
	 */

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.eclipse.debugger.core.WideJavaFrame#stepWithFilters()
	 */
	public void stepWithFilters() throws DebugException {
		// Locking on the underlying thread keeps step commands from different frames of the same
		// thread from interleaving.
		synchronized (getWideThread().getOriginalThread()) {
			if (!canStepWithFilters()) {
				return;
			}

			WideDebugTarget wideDebugTarget = (WideDebugTarget) getDebugTarget();
			WideBreakpointManager breakpointManager = wideDebugTarget
					.getBreakpointManager();

			try {
				JspLineMapManager jspLineMapManager = wideDebugTarget
						.getJspLineMapManager();

				// When the current Java line is code from this JSP line, a plain step is used.
				// Otherwise step-into breakpoints are installed for the JSP line before stepping
				// manually.
				if (jspLineMapManager.isCodeLine(mJspFile.getPath(), mJspLine,
						getOriginalFrame().getLineNumber())) {
					getWideThread().stepWithFilters(this, true);
				} else {
					breakpointManager.installStepIntoBreakpoints(this,
							mJspLine, true);
					getWideThread().stepWithFilters(this, false);
				}
			} catch (CoreException e) {
				// Failures are only logged at debug level and never reach the caller.
				mLog.debug("Step with filters failed", e); //$NON-NLS-1$
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.eclipse.debugger.core.WideJavaFrame#stepInto()
	 */
	public void stepInto() throws DebugException {
		synchronized (getWideThread().getOriginalThread()) {
			if (!canStepInto()) {
				return;
			}
			//get the debug target and the breakpoint manager
			WideDebugTarget wideDebugTarget = (WideDebugTarget) getDebugTarget();
			WideBreakpointManager breakpointManager = wideDebugTarget
					.getBreakpointManager();

			try {
				JspLineMapManager jspLineMapManager = wideDebugTarget
						.getJspLineMapManager();
				if (jspLineMapManager.isCodeLine(mJspFile.getPath(), mJspLine,
						getOriginalFrame().getLineNumber())) {
					// Steping this way leads to a SUSPEND event, but is preferable when we
					// are sure we haven't modified any breakpoints
					getWideThread().stepInto(this, true);
				} else {
					breakpointManager.installStepIntoBreakpoints(this, mJspLine);
					// Step manually and do not expect a SUSPEND event
					getWideThread().stepInto(this, false);
				}
			} catch (CoreException e) {
				mLog.debug("Step Into failed", e); //$NON-NLS-1$
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.eclipse.debugger.core.WideJavaFrame#stepOver()
	 */
	public void stepOver() throws DebugException {
		synchronized (getWideThread().getOriginalThread()) {
			mLog.debug("JSP STACK COMMAND: try stepOver"); //$NON-NLS-1$
			if (!canStepOver()) {
				return;
			}
			mLog.debug("JSP STACK COMMAND: do stepOver"); //$NON-NLS-1$
			//get the debug target and the breakpoint manager
			WideDebugTarget wideDebugTarget = (WideDebugTarget) getDebugTarget();
			WideBreakpointManager breakpointManager = wideDebugTarget
					.getBreakpointManager();

			try {
				// Unlike the other steps, method traps are always installed, whatever isCodeLine
				// reports.
				breakpointManager.installMethodTraps(this, mJspLine);
				// Steping this way leads to a SUSPEND event, but is preferable when we
				// are sure we haven't modified any breakpoints
				getWideThread().stepOver(this, true);
				mLog.debug("JSP STACK COMMAND: done stepOver"); //$NON-NLS-1$
			} catch (CoreException e) {
				mLog.debug("Step Over failed", e); //$NON-NLS-1$
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.eclipse.debugger.core.WideJavaFrame#stepReturn()
	 */
	public void stepReturn() throws DebugException {
		synchronized (getWideThread().getOriginalThread()) {
			if (!canStepReturn()) {
				return;
			}

			WideDebugTarget wideDebugTarget = (WideDebugTarget) getDebugTarget();
			try {
				JspLineMapManager jspLineMapManager = wideDebugTarget
						.getJspLineMapManager();
				// The isCodeLine result is passed as the same kind of flag that stepInto passes.
				getWideThread().stepReturn(
						this,
						jspLineMapManager.isCodeLine(mJspFile.getPath(),
								mJspLine, getOriginalFrame().getLineNumber()));
			} catch (CoreException e) {
				mLog.debug("Step Return failed", e); //$NON-NLS-1$
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		// Same identifier as JspDebugModel, so frames and breakpoints belong to one model.
		return WideDebugModel.getModelIdentifier();
	}

	/*
	 * Returns the label of this frame: the JSP file path and line.
	 */
	public String getLabel() {
		//TODO change this for a different thing
		String lab = DebuggerCoreMessages.getString("JspStackFrame.JspStackFrame.label"); //$NON-NLS-1$
		// Placeholder {0} is the JSP path and {1} is the line. Integer.toString stops
		// MessageFormat from applying locale digit grouping, such as 1,234.
		return MessageFormat.format(lab, new String[] { mJspFile.getPath(),
				Integer.toString(mJspLine) });
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.m7.wide.eclipse.debugger.core.JspFrame#hasJspContexts()
	 */
	public boolean hasJspContexts() {
		// This builds and repoints the shared contexts as a side effect. Five are always created,
		// so it is false only if an empty array is stored on the target.
		return getJspContexts().length > 0;
	}

	/**
	 * This method is to be invoked whenever it is detected that this frame must
	 * represent a different Java frame and JSP location.
	 * 
	 * The thread this frame belongs to does not change.
	 * 
	 * @param javaFrame
	 * @param file
	 * @param jspLineNumber
	 */
	protected void update(IJavaStackFrame javaFrame, File file, int jspLineNumber)

	{
		// Only the unchanged thread is checked, and only when assertions are enabled.
		assert javaFrame.getThread().equals(getOriginalFrame().getThread());
		mOriginalFrame = javaFrame;
		mJspFile = file;
		mJspLine = jspLineNumber;

		try {
			mOriginalJavaFile = javaFrame.getSourceName();
			mOriginalLineNumber = javaFrame.getLineNumber();
		} catch (DebugException de) {
			// If getSourceName fails, mOriginalJavaFile keeps its old value. If getLineNumber
			// fails, the file is already updated. Either way the line becomes -1.
			mOriginalLineNumber = -1;
			mLog.debug(de);
		}
	}

	/**
	 * Provides the exact line number, in the original file and not mapped.
	 * 
	 * @return The original Java line number
	 */
	public int getOriginalLineNumber() {
		// -1 after an update whose Java frame could not be read.
		return mOriginalLineNumber;
	}

	/**
	 * Returns a short text representation of the given scope
	 * 
	 * @param scope
	 *            The scope whose text representation must be returned
	 */
	private static String asText(int scope) {
		// With assertions disabled, an unknown scope yields an empty string.
		String text = ""; //$NON-NLS-1$
		switch (scope) {
		case PAGE_SCOPE:
			text = DebuggerCoreMessages.getString("JspStackFrame.Page"); //$NON-NLS-1$
			break;
		case REQUEST_SCOPE:
			text = DebuggerCoreMessages.getString("JspStackFrame.Request"); //$NON-NLS-1$
			break;
		case SESSION_SCOPE:
			text = DebuggerCoreMessages.getString("JspStackFrame.Session"); //$NON-NLS-1$
			break;
		case APPLICATION_SCOPE:
			text = DebuggerCoreMessages.getString("JspStackFrame.Application"); //$NON-NLS-1$
			break;
		default:
			assert false;
		}
		return text;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JavaFrameStub#setMessage(java.lang.String)
	 */
	public void setMessage(String m) {
		// A non-null message turns this frame into an exception stub, which disables every step
		// command. Passing null enables them again.
		mMessage = m;
	}

	/* (non-Javadoc)
	 * @see com.m7.wide.eclipse.debugger.core.JavaFrameStub#getMessage()
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * The stub check runs before the inherited check.
	 */
	public boolean canStepInto() {
		return !isExceptionStub() && super.canStepInto();
	}

	public boolean canStepOver() {
		return !isExceptionStub() && super.canStepOver();
	}

	public boolean canStepReturn() {
		return !isExceptionStub() && super.canStepReturn();
	}

	public boolean canStepWithFilters() {
		return !isExceptionStub() && super.canStepWithFilters();
	}

	/**
	 * Being a stub depends only on whether a message is set.
	 */
	private boolean isExceptionStub() {
		return mMessage != null;
	}
}
