/*
 * Represents a frame with no underlying JDT frame. Class name, method name, source name and line
 * are fixed at construction and returned for every stratum, and most other queries return
 * constants such as false, -1, empty arrays or null. getOriginalFrame returns the stub itself, so
 * inherited JavaStackFrame methods that delegate to the original frame read these stored values.
 * Stepping and suspending are off, but canResume, canTerminate and the inherited resume and
 * terminate still go to the owning DebuggerThread. Declaring and reference types come from the
 * first frame of the thread's getOriginalThread() that adapts to IJavaStackFrame.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.m7.wide.eclipse.debugger.core.JavaFrameStub;

import java.util.Collections;
import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

public class JavaStackFrameStub extends JavaStackFrame
  implements JavaFrameStub, IJavaStackFrame
{
  /**
   * Returned as both the declaring and the receiving type name.
   */
  private String mClassName;
  private String mSource;
  private int mLineNumber;
  private String mMethodName;
  private String mMessage;

  public JavaStackFrameStub (IDebugTarget target, DebuggerThread thread,
                             String className, String methodName,
                             String source, int lineNumber)
    throws DebugException
  {
    // Passing a null frame leaves the inherited mOriginalFrame null and its Java file and line
    // snapshot at null and 0.
    super (target, thread, null);
    mClassName = className;
    mSource = source;
    mLineNumber = lineNumber;
    mMethodName = methodName;
  }
  
  /**
   * All step checks and canSuspend return false, and the matching step and suspend methods below
   * are empty, so this frame neither offers nor performs stepping or suspending.
   */
  public boolean canStepInto ()
  {
    return false;
  }
  
  public boolean canStepOver ()
  {
    return false;
  }
  
  public boolean canStepReturn ()
  {
    return false;
  }
  
  public boolean canStepWithFilters ()
  {
    return false;
  }
  
  public boolean canSuspend ()
  {
    return false;
  }

  /**
   * Resume and terminate stay available through the owning thread, so a session stopped on this
   * frame can still be continued or ended.
   */
  public boolean canResume ()
  {
    return getDebuggerThread().canResume ();
  }

  public boolean canTerminate ()
  {
    return getDebuggerThread().canTerminate ();
  }

  public void dropToFrame () throws DebugException
  {
  }
  
  /**
   * Identity equality, paired with identityHashCode in hashCode, so two stubs with equal fields
   * remain distinct frames.
   */
  public boolean equals (Object obj)
  {
    return obj == this;
  }
  
  public IJavaVariable findVariable (String name) throws DebugException
  {
    return null;
  }

  /**
   * Returns the stub itself for any class or interface it is assignable to, such as
   * IJavaStackFrame or JavaFrameStub, and null otherwise. Unlike the inherited version, it never
   * consults another frame.
   */
  public Object getAdapter (Class adapter)
  {
    if (adapter.isAssignableFrom(getClass())) {
      return this;
    }
    return null;
  }

  public List getArgumentTypeNames () throws DebugException
  {
    return Collections.EMPTY_LIST;
  }
  
  public int getCharEnd () throws DebugException
  {
    return -1;
  }
  
  public int getCharStart () throws DebugException
  {
    return -1;
  }
  
  /**
   * Walks the frames of the thread returned by getOriginalThread and returns the declaring type of
   * the first one that adapts to IJavaStackFrame; later frames are never examined. It returns null
   * when the array is null, empty or has no adaptable frame.
   */
  public IJavaClassType getDeclaringType () throws DebugException
  {
    IStackFrame [] stackFrames = getDebuggerThread().getOriginalThread().getStackFrames ();
    if (stackFrames != null)
      {
        for (int f = 0; f < stackFrames.length; ++f)
          {
            IStackFrame frame = stackFrames [f];
            IJavaStackFrame javaFrame = (IJavaStackFrame) frame.getAdapter (IJavaStackFrame.class);
            if (javaFrame != null)
              return javaFrame.getDeclaringType ();
          }
      }
    return null;
  }

  public String getDeclaringTypeName () throws DebugException
  {
    return mClassName;
  }
  
  public String getLabel ()
  {
    return super.getLabel ();
  }
  
  /**
   * The inherited version reads the "Java" stratum and logs failures; here the stored line is
   * returned directly.
   */
  public int getLineNumber () throws DebugException
  {
    return mLineNumber;
  }

  /**
   * The inherited version asks getOriginalFrame(), which here is this frame. Every stratum gets
   * the same line.
   */
  public int getLineNumber (String stratum) throws DebugException
  {
    return mLineNumber;
  }
  
  public IJavaVariable [] getLocalVariables () throws DebugException
  {
    return new IJavaVariable [0];
  }
  
  public String getMethodName () throws DebugException
  {
    return mMethodName;
  }
  
  public String getName () throws DebugException
  {
    return "<name>";
  }
  
  /**
   * Returning this makes the stub its own original frame. Inherited delegating methods such as
   * getLocatorClassName and the superclass toString therefore read this stub's stored class,
   * method, source and line.
   */
  public IJavaStackFrame getOriginalFrame ()
  {
    return this;
  }
  
  public String getReceivingTypeName () throws DebugException
  {
    return mClassName;
  }
  
  public IRegisterGroup [] getRegisterGroups () throws DebugException
  {
    return new IRegisterGroup [0];
  }
  
  /**
   * A fixed JDI signature for a method with no arguments returning void, whatever method name was
   * given.
   */
  public String getSignature () throws DebugException
  {
    return "()V";
  }
  
  public String getSourceName () throws DebugException
  {
    return mSource;
  }

  public String getSourceName (String stratum) throws DebugException
  {
    return mSource;
  }
  
  public IJavaObject getThis () throws DebugException
  {
    return null;
  }
  
  public IVariable [] getVariables () throws DebugException
  {
    return new IVariable [0];
  }
  
  public int hashCode ()
  {
    return System.identityHashCode (this);
  }
  
  public boolean hasRegisterGroups () throws DebugException
  {
    return false;
  }
  
  public boolean hasVariables () throws DebugException
  {
    return false;
  }

  public boolean isConstructor () throws DebugException
  {
    return false;
  }

  public boolean isFinal () throws DebugException
  {
    return false;
  }
  
  public boolean isNative () throws DebugException
  {
    return false;
  }
  
  public boolean isObsolete () throws DebugException
  {
    return false;
  }
  
  public boolean isOutOfSynch () throws DebugException
  {
    return false;
  }

  public boolean isPackagePrivate () throws DebugException
  {
    return false;
  }
  
  public boolean isPrivate () throws DebugException
  {
    return false;
  }

  public boolean isProtected () throws DebugException
  {
    return false;
  }
  
  public boolean isPublic () throws DebugException
  {
    return true;
  }
  
  public boolean isStatic () throws DebugException
  {
    return false;
  }
  
  public boolean isStaticInitializer () throws DebugException
  {
    return false;
  }
  
  public boolean isStepping ()
  {
    return false;
  }
  
  /**
   * Always reports suspended without asking the thread, while isStepping and isTerminated always
   * report false.
   */
  public boolean isSuspended ()
  {
    return true;
  }
  
  public boolean isSynchronized () throws DebugException
  {
    return false;
  }
  
  public boolean isSynthetic () throws DebugException
  {
    return false;
  }
  
  public boolean isTerminated ()
  {
    return false;
  }
  
  public void stepInto () throws DebugException
  {
  }

  public void stepOver () throws DebugException
  {
  }
  
  public void stepReturn () throws DebugException
  {
  }
  
  public void stepWithFilters () throws DebugException
  {
  }
  
  public boolean supportsDropToFrame ()
  {
    return false;
  }
  
  public void suspend () throws DebugException
  {
  }
  
  public String toString () 
  {
    return super.toString () + " (exception)";
  }
  
  public boolean wereLocalsAvailable ()
  {
    return false;
  }

  /**
   * Null until setMessage is called; nothing in the stub reads it.
   */
  public String getMessage () 
  {
    return mMessage;
  }

  public void setMessage (String message) 
  {
    mMessage = message;
  }

    public String getSourcePath() throws DebugException {
        // not implemented
        return null;
    }

    public String getSourcePath(String stratum) throws DebugException {
        // not implemented
        return null;
    }

    public boolean isVarargs() throws DebugException {
        // not implemented
        return false;
    }

    public boolean isVarArgs() throws DebugException {
        // not implemented
        return false;
    }

    public boolean canDropToFrame() {
        // not implemented
        return false;
    }

    /**
     * Same search as getDeclaringType, but the result comes from the first adaptable frame's own
     * getReferenceType. If that call fails for any reason, null is returned without trying later
     * frames.
     */
    public IJavaReferenceType getReferenceType() throws DebugException {
    	IStackFrame [] stackFrames = getDebuggerThread().getOriginalThread().getStackFrames ();
        if (stackFrames != null) {
            for (int f = 0; f < stackFrames.length; ++f)
            {
                IStackFrame frame = stackFrames[f];
                IJavaStackFrame javaFrame = (IJavaStackFrame) frame.getAdapter(IJavaStackFrame.class);
                if (javaFrame != null) {
                  try
  				{
  					// looked up reflectively since not every frame implementation offers it
  					return (IJavaReferenceType) javaFrame.getClass().getMethod("getReferenceType").invoke(javaFrame);
  				} catch (Throwable e)
  				{
  					return null;
  				}
                }
            }
        }
        return null;
    }

    public boolean canForceReturn() {
        // not implemented
        return false;
    }

    public void forceReturn(IJavaValue expression) throws DebugException {
        // not implemented
	}
}
