/*
 * Wraps a JDT Java stack frame for the WIDE debug model. Data queries such as variables, source
 * names, modifiers and character ranges go to the wrapped IJavaStackFrame. Run control (step,
 * resume, suspend, terminate) goes to the owning DebuggerThread, and disconnect calls go to the
 * debug target. The constructor and update also take a snapshot of the "Java" stratum source name
 * and line, kept apart from the live answers the wrapped frame gives. A null frame is accepted and
 * leaves the wrapped frame null and the snapshot at null and 0, which the stub subclass relies on.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.JavaFrame;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.internal.debug.core.JavaDebugUtils;

public class JavaStackFrame extends JspDebugElement
  implements JavaFrame, IDisconnect
{
  /**
   * Answers every data query and is replaced by update, so code holding this wrapper sees
   * whichever underlying frame was set last.
   */
  protected IJavaStackFrame mOriginalFrame;
  protected DebuggerThread mDebuggerThread;
  /**
   * Snapshot of the "Java" stratum source name and line, taken when the frame was last set; unlike
   * getSourceName("Java") and getLineNumber("Java"), these are not re-read from the wrapped frame
   * on each call.
   */
  protected String mOriginalJavaFile;
  protected int mOriginalLineNumber;

  public JavaStackFrame (IDebugTarget target, DebuggerThread thread,
                         IJavaStackFrame stackFrame) throws DebugException
  {
    super (target);
    mDebuggerThread = thread;
    mOriginalFrame = stackFrame;
    if (stackFrame != null) {
      mOriginalJavaFile = stackFrame.getSourceName ("Java");
      mOriginalLineNumber = stackFrame.getLineNumber ("Java");
    }
  }

  public int getLineNumber (String stratum) throws DebugException
  {
    return getOriginalFrame().getLineNumber (stratum);
  }

  public String getSourceName (String stratum) throws DebugException
  {
    return getOriginalFrame().getSourceName (stratum);
  }

  public String getSourcePath (String stratum) throws DebugException
  {
    return getOriginalFrame().getSourcePath (stratum);
  }

  public String getSourcePath () throws DebugException
  {
    return getOriginalFrame().getSourcePath ();
  }
  
  public IThread getThread ()
  {
    return mDebuggerThread;
  }

  public IVariable [] getVariables () throws DebugException
  {
    return getOriginalFrame().getVariables ();
  }

  public boolean hasVariables () throws DebugException
  {
    return getOriginalFrame().hasVariables ();
  }

  /**
   * Uses the "Java" stratum rather than the default one. A DebugException is logged and turned
   * into -1 instead of being thrown, so callers get -1 when the line cannot be read.
   */
  public int getLineNumber () throws DebugException
  {
    int line = -1;
    try {
      line = getOriginalFrame().getLineNumber ("Java");
    }
    catch (DebugException ex) {
      WideDebugger.log (ex);
    } 
    return line;
  }  
  
  public int getCharStart () throws DebugException
  {
    return getOriginalFrame().getCharStart ();
  }

  public int getCharEnd () throws DebugException
  {
    return getOriginalFrame().getCharEnd (); 
  }

  public String getName () throws DebugException
  {
    return getOriginalFrame().getName ();
  }

  public IRegisterGroup [] getRegisterGroups () throws DebugException
  {
    return getOriginalFrame().getRegisterGroups ();
  }

  public boolean hasRegisterGroups () throws DebugException
  {
    return getOriginalFrame().hasRegisterGroups ();
  }
  
  public boolean isPublic () throws DebugException
  {
    return getOriginalFrame().isPublic ();
  }
  
  public boolean isPrivate () throws DebugException
  {
    return getOriginalFrame().isPrivate ();
  }
  
  public boolean isProtected () throws DebugException
  {
    return getOriginalFrame().isProtected ();
  }
  
  public boolean isPackagePrivate () throws DebugException
  {
    return getOriginalFrame().isPackagePrivate ();
  }
  
  public boolean isFinal () throws DebugException
  {
    return getOriginalFrame().isFinal ();
  }
  
  public boolean isStatic () throws DebugException
  {
    return getOriginalFrame().isStatic ();
  }

  public boolean isSynthetic () throws DebugException
  {
    return getOriginalFrame().isSynthetic ();
  }
  
  public boolean canStepWithFilters ()
  {
    return false;
  }
  
  public void stepWithFilters () throws DebugException
  {
  }
  
  /**
   * Stepping into is offered only from the thread's top frame, compared by reference, so a lower
   * frame or a different wrapper object returns false even when the thread could step. A
   * DebugException while reading the top frame is logged and also yields false.
   */
  public boolean canStepInto ()
  {
    try {
      return mDebuggerThread.getTopStackFrame() == this &&
             mDebuggerThread.canStepInto ();
    }
    catch (DebugException ex) {
      WideDebugger.log (ex);
      return false;
    }
  }
  
  public boolean canStepOver ()
  {
    return mDebuggerThread.canStepOver ();
  }
  
  public boolean canStepReturn ()
  {
    return mDebuggerThread.canStepReturn ();
  }
  
  public boolean isStepping ()
  {
    return mDebuggerThread.isStepping ();
  }
  
  public void stepInto () throws DebugException
  {
    mDebuggerThread.stepInto (this);
  }
  
  public void stepOver () throws DebugException
  {
    mDebuggerThread.stepOver (this);
  }
  
  public void stepReturn () throws DebugException
  {
    mDebuggerThread.stepReturn (this);
  }
  
  public boolean canResume ()
  {
    return mDebuggerThread.canResume ();
  }
  
  public boolean canSuspend ()
  {
    return mDebuggerThread.canSuspend ();
  }
  
  public boolean isSuspended ()
  {
    return mDebuggerThread.isSuspended ();
  }
  
  public void resume () throws DebugException
  {
    mDebuggerThread.resume ();
  }

  public void suspend () throws DebugException
  {
    mDebuggerThread.suspend ();
  }
  
  public boolean canTerminate ()
  {
    return mDebuggerThread.canTerminate ();
  }
  
  public boolean isTerminated ()
  {
    return mDebuggerThread.isTerminated ();
  }
  
  public void terminate () throws DebugException
  {
    mDebuggerThread.terminate ();
  }
  
  public Object getAdapter (Class adapter)
  {
    return getOriginalFrame().getAdapter (adapter);
  }

  public String getLabel ()
  {
    return null;
  }

  public IJavaStackFrame getOriginalFrame ()
  {
    return mOriginalFrame;
  }

  public DebuggerThread getDebuggerThread ()
  {
    return mDebuggerThread;
  }

  public String toString () 
  {
    String result;
    try {
      result = getOriginalFrame().getDeclaringTypeName()
        + "." + getOriginalFrame().getMethodName()
        + " (" + getSourceName ("Java") + ":" + getLineNumber ("Java") + ")";
    }
    catch (DebugException ex) {
      result = super.toString ();
    }
    return result;
  }

  /**
   * Disconnect support belongs to the debug target, so a frame reports disconnected exactly when
   * its target does.
   */
  public boolean canDisconnect ()
  {
    return getDebugTarget().canDisconnect ();
  }

  public void disconnect () throws DebugException
  {
    getDebugTarget().disconnect ();
  }

  public boolean isDisconnected ()
  {
    return getDebugTarget().isDisconnected ();
  }

  /**
   * The locator class name is the wrapped frame's declaring type name, for example com.a.Foo for a
   * frame running in that class.
   */
  public String getLocatorClassName () throws DebugException
  {
    return getOriginalFrame().getDeclaringTypeName ();
  }

  /**
   * Asks JDT's JavaDebugUtils for the source name. On a CoreException it prints the stack trace
   * and falls back to the wrapped frame's default-stratum source name, which can itself throw a
   * DebugException.
   */
  public String getSourceName () throws DebugException
  {
    try {
      return JavaDebugUtils.getSourceName (getOriginalFrame());
    }
    catch (CoreException ex) {
      ex.printStackTrace ();
      return getOriginalFrame().getSourceName ();
    }
  }

  public String getOriginalJavaFile ()
  {
    return mOriginalJavaFile;
  }

  public int getOriginalLineNumber ()
  {
    return mOriginalLineNumber;
  }

  /**
   * Swaps in a new underlying frame and refreshes the "Java" stratum snapshot. A null frame clears
   * the wrapped frame but keeps the previous snapshot, so getOriginalJavaFile and
   * getOriginalLineNumber still report the last non-null frame.
   */
  public void update (IJavaStackFrame javaFrame) throws DebugException
  {
    mOriginalFrame = javaFrame;
    if (javaFrame != null) { 
      mOriginalJavaFile = javaFrame.getSourceName ("Java");
      mOriginalLineNumber = javaFrame.getLineNumber ("Java");
    }
  }
}
