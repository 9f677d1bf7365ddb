/*
 * Catches JSP error pages with a method breakpoint on entry to the server's page-context class
 * method handlePageException(Throwable), made or removed as the error-page preference is switched
 * on or off. The handler listens for preference changes from construction until cleanUp.
 * getExceptionStack turns the exception held in a stopped frame into its printed stack trace: an
 * evaluation builds a PrintWriter over a StringWriter in the target, the exception prints into it,
 * and the text is read back while the calling thread waits for the evaluation to finish.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.Util;
import com.m7.wide.eclipse.debugger.WideDebugger;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaMethodBreakpoint;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.debug.eval.EvaluationManager;
import org.eclipse.jdt.debug.eval.IAstEvaluationEngine;
import org.eclipse.jdt.debug.eval.IEvaluationListener;
import org.eclipse.jdt.debug.eval.IEvaluationResult;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class ErrorPageHandler
  implements IPropertyChangeListener
{
  private DebugTarget mDebugTarget;
  /**
   * Null while disabled; enable creates it only when null, so a handler holds at most one such
   * breakpoint.
   */
  private IJavaMethodBreakpoint mJavaBreakpoint;
  private static Log mLog = LogMgr.getLog("debugger.core");
  
  public ErrorPageHandler(DebugTarget target)
  {
    mDebugTarget = target;
    if (WideDebugger.getPreferences().getBoolean(WideDebugger.ENABLE_ERROR_PAGE_HANDLER)) {
      enable();
    }
    WideDebugger.addPropertyListener(this);
  }
  
  private void initializeBreakpoints()
  {
    ServerConfiguration serverConfig = (ServerConfiguration)mDebugTarget.getAttribute("APPLICATION_SERVER");
    String pageContextClass = (String)serverConfig.getProperty("PAGE_CONTEXT_CLASS");
    // A server configuration without a page context class gets no breakpoint, and the handler
    // stays disabled.
    if (pageContextClass != null) {
      try
      {
        Map attributes = new HashMap();
        // The breakpoint carries DebuggerJavaThread's action attribute with the value 6.
        attributes.put(DebuggerJavaThread.ACTION_ATTR, new Integer(6));
        // Fires on entry only, not on exit, with no line, character range or hit count; register
        // is false, so it reaches this target only through the breakpointAdded call below.
        mJavaBreakpoint = JDIDebugModel.createMethodBreakpoint(ResourcesPlugin.getWorkspace().getRoot(), pageContextClass, "handlePageException", "(Ljava/lang/Throwable;)V", true, false, false, -1, -1, -1, 0, false, attributes);
        
        if (mJavaBreakpoint != null)
        {
          mJavaBreakpoint.setEnabled(true);
          mDebugTarget.breakpointAdded(mJavaBreakpoint);
        }
      }
      catch (CoreException e)
      {
        mLog.debug(e);
      }
    }
  }
  
  public void propertyChange(PropertyChangeEvent event)
  {
    // Other preferences are ignored; the new value is read as text, so anything other than "true"
    // disables.
    if (event.getProperty().equals(WideDebugger.ENABLE_ERROR_PAGE_HANDLER))
    {
      // the preference store gives the new value as text ("true")
      if (Boolean.valueOf(String.valueOf(event.getNewValue())).booleanValue()) {
        enable();
      } else {
        disable();
      }
    }
  }
  
  private void disable()
  {
    try
    {
      if (mJavaBreakpoint != null)
      {
        // The target drops the breakpoint before it is deleted; the field is cleared so a later
        // enable makes a new one.
        mDebugTarget.breakpointRemoved(mJavaBreakpoint, null);
        mJavaBreakpoint.delete();
        mJavaBreakpoint = null;
      }
    }
    catch (CoreException e)
    {
      mLog.debug(e);
    }
  }
  
  private void enable()
  {
    if (mJavaBreakpoint == null) {
      initializeBreakpoints();
    }
  }
  
  public void cleanUp()
  {
    // Stops preference updates only; a breakpoint already made is left as it is.
    WideDebugger.removePropertyListener(this);
  }
  
  public String getExceptionStack(IJavaStackFrame topFrame, final DebuggerJavaThread thread)
    throws DebugException
  {
    // The original thread object is the monitor that both the listener and the waiting caller
    // synchronize on.
    final Object lock = thread.getOriginalThread();
    // One-element arrays let the anonymous listener hand back its result and its finished flag;
    // the trace stays empty unless the evaluation succeeds.
    final String[] trace = new String[1];
    trace[0] = "";
    final IVariable[] variables = topFrame.getVariables();
    // Only a frame with exactly two variables is read, the second taken as the exception object;
    // any other count, or a null value, returns the empty trace.
    if (variables.length == 2)
    {
      final IJavaObject value = (IJavaObject)variables[1].getValue();
      if (value != null)
      {
        IJavaDebugTarget debugTarget = (IJavaDebugTarget)mDebugTarget.getAdapter(IJavaDebugTarget.class);
        IJavaProject project = Util.getJavaProjectFromWebApp(mDebugTarget.getDebugConfig().getWebApp());
        IAstEvaluationEngine engine = EvaluationManager.newAstEvaluationEngine(project, debugTarget);
        
        final boolean[] done = new boolean[1];
        // The evaluation runs asynchronously as an implicit evaluation that does not stop at
        // breakpoints, so the result arrives in the listener on another thread.
        engine.evaluate("new java.io.PrintWriter(new java.io.StringWriter())", topFrame, new IEvaluationListener()
        {
          public void evaluationComplete(IEvaluationResult result)
          {
            try
            {
              IJavaObject writer = (IJavaObject)result.getValue();
              if (writer != null)
              {
                // The exception prints its stack trace into the new writer inside the target.
                value.sendMessage("printStackTrace", "(Ljava/io/PrintWriter;)V", new IJavaValue[] { writer }, thread.getOriginalThread(), false);
                
                // Flushes the PrintWriter so the printed text reaches the StringWriter it wraps
                // before that is read.
                writer.sendMessage("flush", "()V", null, thread.getOriginalThread(), false);
                
                // PrintWriter's field "out" holds the wrapped StringWriter, whose toString gives
                // the printed trace.
                IJavaFieldVariable out = writer.getField("out", false);
                IJavaObject outWriter = (IJavaObject)out.getValue();
                IJavaObject stackTraceObj = (IJavaObject)outWriter.sendMessage("toString", "()Ljava/lang/String;", null, thread.getOriginalThread(), false);
                
                trace[0] = stackTraceObj.getValueString();
              }
            }
            catch (Exception de)
            {
              ErrorPageHandler.mLog.debug(de);
            }
            finally
            {
              // Runs even when a step above throws, so the waiting caller is always released.
              synchronized (lock)
              {
                done[0] = true;
                lock.notifyAll();
              }
            }
          }
        }, DebugEvent.EVALUATION_IMPLICIT, false);
        synchronized (lock)
        {
          // Waits until the listener sets the flag, which also covers an evaluation that finished
          // before the wait began; an interrupt is logged and waiting goes on.
          while (!done[0]) {
            try
            {
              lock.wait();
            }
            catch (InterruptedException e)
            {
              mLog.debug(e);
            }
          }
        }
      }
    }
    return trace[0];
  }
}
