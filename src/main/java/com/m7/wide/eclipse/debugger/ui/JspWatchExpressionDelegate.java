/*
 * Connects debugger watch expressions on JSP frames to the JDT evaluation engine.
 * evaluateExpression picks a JavaFrame from the context, or the top frame of a DebuggerJavaThread.
 * doEvaluation checks that frame's thread and queues an EvaluationRunnable on it. The runnable
 * finds a Java project, builds an AST evaluation engine and evaluates against the frame's original
 * JDT frame. The expression text and listener sit in fields shared with the runnable, and when no
 * frame, usable thread, project or original frame is found, the listener gets a null result.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.core.DebuggerJavaThread;
import com.m7.wide.eclipse.debugger.core.JavaFrame;
import com.m7.wide.eclipse.debugger.core.JavaFrameStub;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.ISourceLocator;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IWatchExpressionDelegate;
import org.eclipse.debug.core.model.IWatchExpressionListener;
import org.eclipse.debug.core.model.IWatchExpressionResult;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.eval.EvaluationManager;
import org.eclipse.jdt.debug.eval.IAstEvaluationEngine;
import org.eclipse.jdt.debug.eval.IEvaluationListener;
import org.eclipse.jdt.debug.eval.IEvaluationResult;
import org.eclipse.jdt.internal.debug.core.model.JDIThread;

/**
 * Evaluates watch expressions against JSP stack frames.
 */
public class JspWatchExpressionDelegate implements IWatchExpressionDelegate
{
	/**
	 * EvaluationRunnable reads these fields when it runs, so they hold whatever the latest
	 * evaluateExpression call stored, not necessarily the values from the call that queued it.
	 */
	private String mExpressionText;
	private IWatchExpressionListener mListener;

	@Override
	public void evaluateExpression(String expression, IDebugElement context, IWatchExpressionListener listener)
	{
		mExpressionText = expression;
		mListener = listener;
		JavaFrame frame = null;
		if (context instanceof JavaFrame)
			frame = (JavaFrame)context;
		else if (context instanceof DebuggerJavaThread)
		{
			// If the top frame cannot be read, frame stays null, and the listener is given a null
			// result.
			try
			{
				frame = (JavaFrame)((DebuggerJavaThread)context).getTopStackFrame();
			}
			catch (DebugException e)
			{
			}
		}
		if (frame == null)
			mListener.watchEvaluationFinished(null);
		else
		{
			JavaFrame javaStackFrame = frame;
			if (javaStackFrame != null)
				doEvaluation(javaStackFrame);
			else
				mListener.watchEvaluationFinished(null);
		}
	}
	
	protected void doEvaluation(final JavaFrame javaStackFrame)
	{
		// Adapts the frame's thread to IJavaThread so the evaluation can be queued on that thread
		// instead of run directly here.
		org.eclipse.jdt.debug.core.IJavaThread thread = (org.eclipse.jdt.debug.core.IJavaThread)javaStackFrame.getThread().getAdapter(org.eclipse.jdt.debug.core.IJavaThread.class);
		if(preEvaluationCheck(thread))
			thread.queueRunnable(new EvaluationRunnable(javaStackFrame));
		else
			mListener.watchEvaluationFinished(null);
	}
	
	/**
	 * Returns false for a null thread or for one that is suspended while already invoking a
	 * method. A DebuggerJavaThread is checked through the JDIThread adapted from its original
	 * thread, and any other thread is cast to JDIThread directly. For example, a suspended thread
	 * in the middle of an invocation yields false, so doEvaluation reports null instead of
	 * queueing.
	 */
	private boolean preEvaluationCheck(org.eclipse.jdt.debug.core.IJavaThread thread) 
	{
		if (thread == null) return false;
		boolean rs = false;
		if (thread instanceof DebuggerJavaThread)
		{
			JDIThread javaThread = (JDIThread)((DebuggerJavaThread)thread).getOriginalThread().getAdapter(JDIThread.class);
			if (javaThread != null)
				rs = javaThread.isInvokingMethod();
		}
		else
			rs = ((JDIThread)thread).isInvokingMethod();
		if (thread.isSuspended() && rs) 
			return false;
		return true;
	}
	
	/**
	 * Implementation of watch expressions.
	 */
	private final class EvaluationRunnable implements Runnable
	{
		private final JavaFrame mStackFrame;
		
		private EvaluationRunnable(JavaFrame frame)
		{
			mStackFrame = frame;
		}
		
		public void run() 
		{
			// The evaluation engine needs a project, so when none can be found the listener
			// receives null and nothing is evaluated.
			IJavaProject project = getProject(mStackFrame);
			if (project == null)
			{
				mListener.watchEvaluationFinished(null);
				return;
			}
			IJavaDebugTarget debugTarget = (IJavaDebugTarget)mStackFrame.getDebugTarget().getAdapter(IJavaDebugTarget.class);
			IAstEvaluationEngine evaluationEngine = EvaluationManager.newAstEvaluationEngine(project, debugTarget);
			// Wraps each engine result so the watch view gets its value, errors, snippet and
			// exception; the error messages come from
			// Eclipse3JspInspectExpression.getErrorMessages.
			IEvaluationListener listener = new IEvaluationListener()
			{
				public void evaluationComplete(final IEvaluationResult result)
				{
					IWatchExpressionResult watchResult = new IWatchExpressionResult()
					{
						public IValue getValue()
						{
							return result.getValue();
						}
						
						public boolean hasErrors()
						{
							return result.hasErrors();
						}
						
						public String[] getErrorMessages()
						{
							return Eclipse3JspInspectExpression.getErrorMessages(result);
						}
						
						public String getExpressionText()
						{
							return result.getSnippet();
						}
						
						public DebugException getException()
						{
							return result.getException();
						}
					};
					mListener.watchEvaluationFinished(watchResult);
				}
			};
			try
			{
				// Only a real original frame can be evaluated; a missing frame or a JavaFrameStub
				// gives a null result. EVALUATION_IMPLICIT marks this as an implicit evaluation,
				// and false keeps breakpoints from being hit while it runs.
				IJavaStackFrame originalFrame = mStackFrame.getOriginalFrame();
				if (originalFrame != null && !(originalFrame instanceof JavaFrameStub))
					evaluationEngine.evaluate(mExpressionText, mStackFrame.getOriginalFrame(), listener, DebugEvent.EVALUATION_IMPLICIT, false);
				else
					mListener.watchEvaluationFinished(null);
			} 
			catch (DebugException e)
			{
				// Failures are logged and still finish the request, with a null result.
				WideDebugger.log(e);
				mListener.watchEvaluationFinished(null);
			}
		}
	}
	
	/**
	 * Asks the launch's source locator for the frame's source element, adapting it to IJavaElement
	 * if needed, and takes that element's Java project. Otherwise a DebugTarget's web app is
	 * mapped to a project. A missing launch or source locator returns null.
	 */
	private IJavaProject getProject(IJavaStackFrame javaStackFrame)
	{
		IJavaProject project = null;
		ILaunch launch = javaStackFrame.getLaunch();
		if (launch == null)
			return null;
		ISourceLocator locator = launch.getSourceLocator();
		if (locator == null)
			return null;
		Object sourceElement = locator.getSourceElement(javaStackFrame);
		if (!(sourceElement instanceof IJavaElement) && sourceElement instanceof IAdaptable)
			sourceElement = ((IAdaptable)sourceElement).getAdapter(IJavaElement.class);
		if (sourceElement instanceof IJavaElement)
			project = ((IJavaElement)sourceElement).getJavaProject();
		else
		{
			IDebugTarget target = javaStackFrame.getDebugTarget();
			if (target instanceof DebugTarget)
			{
				com.m7.wide.webapp.WebApp webAppName = ((DebugTarget)target).getDebugConfig().getWebApp();
				project = Util.getJavaProjectFromWebApp(webAppName);
			}
		}
		return project;
	}
	
	/**
	 * Tries the web app of a DebugTarget first. Only when that yields no project does it fall back
	 * to the source-locator lookup, using the frame adapted to IJavaStackFrame.
	 */
	private IJavaProject getProject(JavaFrame frame)
	{
		IJavaProject project = null;
		IDebugTarget target = frame.getDebugTarget();
		if (target instanceof DebugTarget)
		{
			com.m7.wide.webapp.WebApp webAppName = ((DebugTarget)target).getDebugConfig().getWebApp();
			project = Util.getJavaProjectFromWebApp(webAppName);
		}
		if (project == null)
		{
			IJavaStackFrame javaStackFrame = (IJavaStackFrame)frame.getAdapter(IJavaStackFrame.class);
			project = getProject(javaStackFrame);
		}
		return project;
	}
}
