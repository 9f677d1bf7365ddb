/*
 * Stands in for one entry of a Java exception trace, holding its class name, method name, source
 * name and line in place of a live frame. It reports itself suspended and public, with no
 * variables, registers or stepping, and answers the Java-frame queries from those fields or with
 * fixed values. It acts as its own original Java frame: its thread and target are the original
 * Java thread of the wide thread that shows it, and its reference type is looked up by class name
 * on that target. An optional message can be attached with setMessage.
 */
package com.m7.wide.eclipse.debugger.core;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaReferenceType;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;

public class Eclipse3WideJavaStackFrameStub
  extends Eclipse3WideJavaStackFrame
  implements JavaFrameStub, IJavaStackFrame
{
  /**
   * Class name as given; getDeclaringTypeName and getReceivingTypeName return it whole, while
   * getReferenceType drops any prefix up to the last '/'.
   */
  private String mClassName;
  private String mSource;
  private int mLineNumber;
  private String mMethodName;
  /**
   * Null until setMessage is called; nothing in this class reads it.
   */
  private String mMessage;
  
  public Eclipse3WideJavaStackFrameStub(IDebugTarget target, WideThread thread, boolean isJavaOnly, String className, String methodName, String source, int lineNumber)
    throws DebugException
  {
    // The superclass gets null as its third argument; every frame query the stub answers comes
    // from the fields set below.
    super(target, thread, null, isJavaOnly);
    mClassName = className;
    mSource = source;
    mLineNumber = lineNumber;
    mMethodName = methodName;
  }
  
  public String getModelIdentifier()
  {
    return JspDebugModel.getIdentifier();
  }
  
  /**
   * A trace entry has no running code behind it, so each step and suspend query answers false, and
   * the matching actions below do nothing.
   */
  public boolean canStepInto()
  {
    return false;
  }
  
  public boolean canStepOver()
  {
    return false;
  }
  
  public boolean canStepReturn()
  {
    return false;
  }
  
  public boolean canStepWithFilters()
  {
    return false;
  }
  
  public boolean canSuspend()
  {
    return false;
  }
  
  /**
   * Resume and terminate go to the wide thread, so acting on this frame acts on the whole thread
   * that shows it.
   */
  public boolean canResume()
  {
    return getWideThread().canResume();
  }
  
  public boolean canTerminate()
  {
    return getWideThread().canTerminate();
  }
  
  public void dropToFrame()
    throws DebugException
  {}
  
  /**
   * Identity equality: two stubs with the same class, method and line are still different frames;
   * hashCode uses the identity hash to match.
   */
  public boolean equals(Object o)
  {
    return o == this;
  }
  
  public IJavaVariable findVariable(String variableName)
    throws DebugException
  {
    return null;
  }
  
  /**
   * Returns this frame for any requested type that this class is assignable to; any other type,
   * such as the Debug view's label provider of a frame, comes from the platform's adapters.
   */
  public Object getAdapter(Class adapter)
  {
    if (adapter.isAssignableFrom(getClass())) {
      return this;
    }
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }
  
  public List getArgumentTypeNames()
    throws DebugException
  {
    return Collections.EMPTY_LIST;
  }
  
  /**
   * Both character positions are -1, so only the line number places this frame in its source.
   */
  public int getCharEnd()
    throws DebugException
  {
    return -1;
  }
  
  public int getCharStart()
    throws DebugException
  {
    return -1;
  }
  
  public IJavaClassType getDeclaringType()
    throws DebugException
  {
    // Walks the original thread's frames and returns the declaring type of the first that adapts
    // to a Java frame, so the result is that frame's type, not necessarily mClassName; null when
    // there are no frames or none adapts.
    IStackFrame[] frames = getWideThread().getOriginalThread().getStackFrames();
    if (frames != null) {
      for (int i = 0; i < frames.length; i++)
      {
        IStackFrame frame = frames[i];
        IJavaStackFrame javaFrame = (IJavaStackFrame)frame.getAdapter(IJavaStackFrame.class);
        if (javaFrame != null) {
          return javaFrame.getDeclaringType();
        }
      }
    }
    return null;
  }
  
  /**
   * The reference type of this frame's class, from the original Java debug target: it needs no
   * frame of the thread, which has none while the thread runs an evaluation. Null when the target
   * has not loaded the class.
   */
  public IJavaReferenceType getReferenceType()
    throws DebugException
  {
    // a trace of Java 9 and later names a class after its module: java.base/java.lang.Integer
    IJavaType[] types = ((IJavaDebugTarget)getDebugTarget()).getJavaTypes(mClassName.substring(mClassName.lastIndexOf('/') + 1));
    // For "java.base/java.lang.Integer" the last '/' is at index 9, so the lookup uses
    // "java.lang.Integer"; a name with no '/' gives index -1 and substring(0) keeps it whole. Only
    // the first type found is used, and it must be a reference type.
    if (types != null && types.length > 0 && types[0] instanceof IJavaReferenceType) {
      return (IJavaReferenceType)types[0];
    }
    return null;
  }
  
  public String getDeclaringTypeName()
    throws DebugException
  {
    return mClassName;
  }
  
  public String getLabel()
  {
    return super.getLabel();
  }
  
  public int getLineNumber()
    throws DebugException
  {
    return mLineNumber;
  }
  
  public IJavaVariable[] getLocalVariables()
    throws DebugException
  {
    return new IJavaVariable[0];
  }
  
  public String getMethodName()
    throws DebugException
  {
    return mMethodName;
  }
  
  public String getName()
    throws DebugException
  {
    // Fixed text, not the method or class name.
    return "<name>";
  }
  
  /**
   * The target of this frame's thread, the original Java debug target, which users of a Java frame
   * (JDT's evaluation context) take its target for.
   */
  public IDebugTarget getDebugTarget()
  {
    return getThread().getDebugTarget();
  }

  /**
   * As its own original Java frame, this frame belongs to the original Java thread of its target,
   * which users of a Java frame (JDT's evaluations) take its thread for. The JSP thread that shows
   * it is getWideThread().
   */
  public IThread getThread()
  {
    return getWideThread().getOriginalThread();
  }

  /**
   * Callers that unwrap to the underlying Java frame get this stub itself, whose thread and target
   * are already the original Java ones.
   */
  public IJavaStackFrame getOriginalFrame()
  {
    return this;
  }
  
  public String getReceivingTypeName()
    throws DebugException
  {
    return mClassName;
  }
  
  public IRegisterGroup[] getRegisterGroups()
    throws DebugException
  {
    return new IRegisterGroup[0];
  }
  
  public String getSignature()
    throws DebugException
  {
    // A fixed no-argument void signature, whatever the traced method was; getArgumentTypeNames is
    // empty to agree with it.
    return "()V";
  }
  
  public String getSourceName()
    throws DebugException
  {
    return mSource;
  }
  
  public IJavaObject getThis()
    throws DebugException
  {
    return null;
  }
  
  public IVariable[] getVariables()
    throws DebugException
  {
    return new IVariable[0];
  }
  
  public int hashCode()
  {
    return System.identityHashCode(this);
  }
  
  public boolean hasRegisterGroups()
    throws DebugException
  {
    return false;
  }
  
  public boolean hasVariables()
    throws DebugException
  {
    return false;
  }
  
  public boolean isConstructor()
    throws DebugException
  {
    return false;
  }
  
  public boolean isFinal()
    throws DebugException
  {
    return false;
  }
  
  public boolean isNative()
    throws DebugException
  {
    return false;
  }
  
  public boolean isObsolete()
    throws DebugException
  {
    return false;
  }
  
  public boolean isOutOfSynch()
    throws DebugException
  {
    return false;
  }
  
  public boolean isPackagePrivate()
    throws DebugException
  {
    return false;
  }
  
  public boolean isPrivate()
    throws DebugException
  {
    return false;
  }
  
  public boolean isProtected()
    throws DebugException
  {
    return false;
  }
  
  public boolean isPublic()
    throws DebugException
  {
    return true;
  }
  
  public boolean isStatic()
    throws DebugException
  {
    return false;
  }
  
  public boolean isStaticInitializer()
    throws DebugException
  {
    return false;
  }
  
  public boolean isStepping()
  {
    return false;
  }
  
  public boolean isSuspended()
  {
    // Always suspended, like a frame of a stopped thread, while the step and suspend queries above
    // stay false.
    return true;
  }
  
  public boolean isSynchronized()
    throws DebugException
  {
    return false;
  }
  
  public boolean isSynthetic()
    throws DebugException
  {
    return false;
  }
  
  public boolean isTerminated()
  {
    return false;
  }
  
  public void stepInto()
    throws DebugException
  {}
  
  public void stepOver()
    throws DebugException
  {}
  
  public void stepReturn()
    throws DebugException
  {}
  
  public void stepWithFilters()
    throws DebugException
  {}
  
  public boolean supportsDropToFrame()
  {
    return false;
  }
  
  public void suspend()
    throws DebugException
  {}
  
  public String toString()
  {
    // Marks the superclass text so these stubs can be told apart from real frames.
    return super.toString() + " (exception)";
  }
  
  public boolean wereLocalsAvailable()
  {
    return false;
  }
  
  public String getMessage()
  {
    return mMessage;
  }
  
  public void setMessage(String message)
  {
    mMessage = message;
  }
  
  /**
   * The stratum is ignored: every stratum gets the same line and source name, and no source path.
   */
  public int getLineNumber(String stratum)
    throws DebugException
  {
    return getLineNumber();
  }
  
  public String getSourceName(String stratum)
    throws DebugException
  {
    return mSource;
  }
  
  public String getSourcePath(String stratum)
    throws DebugException
  {
    return null;
  }
  
  public String getSourcePath()
    throws DebugException
  {
    return null;
  }
  
  @Override
  public boolean isVarArgs() throws DebugException {
    return false;
  }

  /**
   * Both spellings of the varargs query answer false.
   */
  public boolean isVarargs() throws DebugException {
    return false;
  }

  @Override
  public boolean canDropToFrame() {
    return false;
  }

  /**
   * Does nothing, in line with canForceReturn answering false.
   */
  @Override
  public void forceReturn(IJavaValue value) throws DebugException {
  }

  @Override
  public boolean canForceReturn() {
    return false;
  }
}
