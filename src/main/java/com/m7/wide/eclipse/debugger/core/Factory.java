package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.FileProducer;

import java.io.File;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IPersistableSourceLocator;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;

/**
 * This class acts as a single point of creation for all classes.
 */
public class Factory {

	/**
	 * Create a new WideBreakpointManager for the given debug target.
	 * 
	 * @param debugTarget
	 *            The wide debug target
	 * 
	 * @return A WideBreakpointManager that interacts with the given debug
	 *         target
	 */
	public static WideBreakpointManager newWideBreakpointManager(
			WideDebugTarget debugTarget) {
		// Every caller gets the Eclipse3 breakpoint manager, so this is the one place to change
		// which implementation is used.
		return new Eclipse3WideBreakpointManager(debugTarget);
	}

	/**
	 * Create a new JspLineMapManager for the given debug target.
	 * 
	 * @param debugTarget
	 *            The wide debug target
	 * 
	 * @return A new JspLineMapManager that interacts with the given debug
	 *         target.
	 */
	public static JspLineMapManager newJspLineMapManager(
			IDebugTarget debugTarget) {
		// The parameter is the wider IDebugTarget, but the cast throws ClassCastException for any
		// target that is not a WideDebugTarget.
		return new JspLineMapManager((WideDebugTarget) debugTarget);
	}

	/**
	 * Create a new DebugTargetFactory.
	 * 
	 * @return A new DebugTargetFactor
	 */
	public static DebugTargetFactory newDebugTargetFactory() {
		// The factory holds no state, so each call returns a fresh instance.
		return new Eclipse3DebugTargetFactory();
	}

	/**
	 * Create a new source locator that will find both Java and JSP sources.
	 * 
	 * @param javaLocator
	 *            The source locator used to look up Java sources
	 * 
	 * @return A new JspSourceLocator
	 */
	public static IPersistableSourceLocator newJspSourceLocator(
			IPersistableSourceLocator javaLocator) {
		return new Eclipse3JspSourceLocator(javaLocator);
	}

	/**
	 * Create a new WideThread
	 * 
	 * @param debugTarget
	 *            The debug target that locates the thread
	 * @param javaThread
	 *            The java thread to wrap around
	 * @return A WideThread
	 */
	public static WideThread newWideThread(WideDebugTarget debugTarget,
			IJavaThread javaThread)

	{
		return new Eclipse3WideThread(debugTarget, javaThread);
	}

	/**
	 * Create a WideJavaStackFrame wrapping the given Java stack frame.
	 */
	public static WideJavaStackFrame newWideJavaStackFrame(
			IDebugTarget debugTarget, WideThread thread,
			IJavaStackFrame ijSF, boolean disableStepInto) throws DebugException
	{
		// disableStepInto is passed through unchanged. JspStackFrame always passes false here
		// through its super constructor.
		return new Eclipse3WideJavaStackFrame(debugTarget, thread, ijSF,
				disableStepInto);
	}

	/**
	 * Create a WideJavaStackFrame stub for the given location.
	 */
	public static WideJavaStackFrame newWideJavaStackFrameStub(
			IDebugTarget debugTarget, WideThread thread,
			boolean disableStepInto, String typeName, String methodName,
			String sourceName, int lineNumber) throws DebugException
	{
		// A stub is built from a type, method, source name and line instead of a live
		// IJavaStackFrame.
		return new Eclipse3WideJavaStackFrameStub(debugTarget, thread,
				disableStepInto, typeName, methodName, sourceName, lineNumber);
	}

	/**
	 * create a new ExceptionListener
	 */
	public static ExceptionListener newExceptionListener(
			WideDebugTarget debugTarget)
	{
		return new Eclipse3ExceptionListener(debugTarget);
	}

	/**
	 * Create a JspStackFrame for the given JSP file and line.
	 */
	public static JspStackFrame newJspStackFrame(IDebugTarget debugTarget,
			WideThread thread, IJavaStackFrame ijSF, File jspFile,
			int virtualLine) throws DebugException
	{
		// virtualLine is the JSP line, not the line in the generated Java source.
		return new Eclipse3JspStackFrame(debugTarget, thread, ijSF, jspFile,
				virtualLine);
	}

	/**
	 * Create a new source file producer.
	 */
	public static FileProducer newSourceFileProducer() {
		return new Eclipse3SourceFileProducer();
	}
}
