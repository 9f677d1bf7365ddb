/*
 * Wraps a JDT Java stack frame so the debugger's own thread model can present it. Frame queries
 * such as variables, line, character range, modifiers, registers and adapters go to the wrapped
 * frame through getOriginalFrame. Stepping, resume, suspend and terminate go to the owning
 * WideThread, and disconnect goes to the debug target. For Java-only frames on a same-package
 * server, the constructor derives a locator class name from a line map's generated Java file name,
 * and getLocatorClassName prefers it over the declaring type. update swaps in a fresh wrapped
 * frame, so later calls through getOriginalFrame read the new one.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.LineMap;
import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

public abstract class WideJavaStackFrame extends WideDebugElement implements JavaFrame, IDisconnect {
    
    /**
     * Owning thread; every stepping, resume, suspend and terminate request on this frame is passed
     * to it with this frame as the target where the thread takes one.
     */
    protected WideThread mWideThread;
    
    /**
     * Wrapped JDT frame, replaced by update; getOriginalFrame returns it.
     */
    protected IJavaStackFrame mOriginalFrame;

    /**
     * Stays null unless the constructor derives a name, and null makes getLocatorClassName fall
     * back to the declaring type.
     */
    private String mLocatorClassName = null;

    /**
     * Source name captured at construction and on each update; it keeps its previous value when
     * the frame given is null.
     */
    protected String mOriginalJavaFile;
    
    public WideJavaStackFrame(IDebugTarget target, WideThread thread, IJavaStackFrame stackFrame, boolean isJavaOnly) throws DebugException {
        super(target);
        mWideThread = thread;
        mOriginalFrame = stackFrame;
        // A failure here propagates out of the constructor, unlike update, which stores the error
        // text instead.
        if(stackFrame!=null) mOriginalJavaFile = stackFrame.getSourceName();
        // The cast to WideDebugTarget is reached only when isJavaOnly is true, because &&
        // short-circuits.
        if (isJavaOnly && ((WideDebugTarget)target).isSamePackageServer()) {
            // This must follow the assignment of mOriginalFrame, since initLocateClassName reaches
            // the frame through getRealSourcePath to find its line map.
            mLocatorClassName = initLocateClassName();
        }
    }

    public String getLocatorClassName() throws DebugException {
        if(mLocatorClassName !=null) return mLocatorClassName;
        return getOriginalFrame().getDeclaringTypeName();
    }

    /**
     * Derives a class name from the generated Java source path by dropping the
     * ".java" suffix and turning path separators into dots.
     */
    private String initLocateClassName() {
        String className = null;
        // Null when there is no line map, so the method returns null and the declaring type is
        // used instead.
        String sourcePath = getRealSourcePath();
        if (sourcePath!=null) {
            className = sourcePath;
            // Five characters is the length of ".java", so "pkg/Foo.java" becomes "pkg/Foo".
            if(sourcePath.endsWith(".java")) className = className.substring(0, sourcePath.length()-5);
            // The regex "\\\\" matches a single backslash, so "a\b/C" becomes "a.b/C" here and
            // "a.b.C" on the next line.
            className = className.replaceAll("\\\\", ".");
            className = className.replaceAll("/", ".");
        }
        return className;
    }

    public IThread getThread() {
        return mWideThread;
    }

    public IVariable[] getVariables() throws DebugException {
        return getOriginalFrame().getVariables();
    }

    public boolean hasVariables() throws DebugException {
        return getOriginalFrame().hasVariables();
    }

    /**
     * Failures are logged and reported as -1 rather than thrown, so toString and other callers
     * still get a value.
     */
    public int getLineNumber() throws DebugException {
        int line = -1;
        try {
            line = getOriginalFrame().getLineNumber();
        } catch (DebugException e) {
            WideDebugger.log(e);
        }
        return line;
    }

    public int getCharStart() throws DebugException {
        return getOriginalFrame().getCharStart();
    }

    public int getCharEnd() throws DebugException {
        return getOriginalFrame().getCharEnd();
    }

    public String getName() throws DebugException {
        return getOriginalFrame().getName();
    }

    public IRegisterGroup[] getRegisterGroups() throws DebugException {
        return getOriginalFrame().getRegisterGroups();
    }

    public boolean hasRegisterGroups() throws DebugException {
        return getOriginalFrame().hasRegisterGroups();
    }

    public boolean isPublic() throws DebugException {
        return getOriginalFrame().isPublic();
    }

    public boolean isPrivate() throws DebugException {
        return getOriginalFrame().isPrivate();
    }

    public boolean isProtected() throws DebugException {
        return getOriginalFrame().isProtected();
    }

    public boolean isPackagePrivate() throws DebugException {
        return getOriginalFrame().isPackagePrivate();
    }

    public boolean isFinal() throws DebugException {
        return getOriginalFrame().isFinal();
    }

    public boolean isStatic() throws DebugException {
        return getOriginalFrame().isStatic();
    }

    public boolean isSynthetic() throws DebugException {
        return getOriginalFrame().isSynthetic();
    }

    public boolean canStepWithFilters() {
        try {
            // The comparison is by identity, so the offer holds only when the thread returns this
            // exact wrapper as its top frame; a lookup failure answers false.
            return (mWideThread.getTopStackFrame() == this) && mWideThread.canStepWithFilters();
        } catch (DebugException e) {
            WideDebugger.log(e);
            return false;
        }
    }

    public void stepWithFilters() throws DebugException {
        mWideThread.stepWithFilters(this);
    }

    public boolean canStepInto() {
        return mWideThread.canStepOver();
    }

    public boolean canStepOver() {
        return mWideThread.canStepOver();
    }

    public boolean canStepReturn() {
        return mWideThread.canStepReturn();
    }

    public boolean isStepping() {
        return mWideThread.isStepping();
    }

    public void stepInto() throws DebugException {
        mWideThread.stepInto(this);
    }

    public void stepOver() throws DebugException {
        mWideThread.stepOver(this);
    }

    public void stepReturn() throws DebugException {
        mWideThread.stepReturn(this);
    }

    public boolean canResume() {
        return mWideThread.canResume();
    }

    public boolean canSuspend() {
        return mWideThread.canSuspend();
    }

    public boolean isSuspended() {
        return mWideThread.isSuspended();
    }

    public void resume() throws DebugException {
        mWideThread.resume();
    }

    public void suspend() throws DebugException {
        mWideThread.suspend();
    }

    public boolean canTerminate() {
        return mWideThread.canTerminate();
    }

    public boolean isTerminated() {
        return mWideThread.isTerminated();
    }

    public void terminate() throws DebugException {
        mWideThread.terminate();
    }

    public Object getAdapter(Class adapter) {
        return getOriginalFrame().getAdapter(adapter);
    }
    
    public String getLabel() {
        return null;
    }
    
    public IJavaStackFrame getOriginalFrame() {
        return mOriginalFrame;
    }

    public WideThread getWideThread() {
        return mWideThread;
    }

    public String toString() {
        String result;
        try {
            // Produces text like "com.x.Foo.bar (Foo.java:42)"; getSourceName and getLineNumber
            // absorb their own failures, so only failures from the type or method name reach the
            // catch.
            result = getOriginalFrame().getDeclaringTypeName() + "." + getOriginalFrame().getMethodName() + " (" + getSourceName() + ":" + getLineNumber() + ")";
        } catch (DebugException e) {
            result = super.toString();
        }
        return result;
    }

    public boolean canDisconnect() {
        // Disconnect requests act on the whole debug target, not just this frame's thread.
        return getDebugTarget().canDisconnect();
    }

    public void disconnect() throws DebugException {
        getDebugTarget().disconnect();
    }

    public boolean isDisconnected() {
        return getDebugTarget().isDisconnected();
    }
    
    /**
     * Returns the JAVA_FILE_NAME property of the line map matched to the wrapped frame, or null
     * when the server is not same-package or no map matches.
     */
    private String getRealSourcePath() {
        WideDebugTarget wideDebugTarget = (WideDebugTarget)getDebugTarget();
        if (wideDebugTarget.isSamePackageServer()) {
            LineMap map = wideDebugTarget.getJspLineMapManager().findLineMap(getOriginalFrame());
            if (map!=null) return (String)map.getProperty("JAVA_FILE_NAME");
        }
        return null;
    }

    public String getSourceName() throws DebugException {
        String name;
        try {
            name = getOriginalFrame().getSourceName();
        } catch (DebugException e) {
            // The error message is returned in angle brackets, for example "< timeout >", so
            // labels still render when the frame cannot be read.
            name = "< " + e.getMessage() + " >";
        }
        return name;
    }

    public String getOriginalJavaFile() {
        return mOriginalJavaFile;
    }

    /**
     * The locator class name is not recomputed, so it keeps the value derived from the first
     * frame.
     */
    public void update(IJavaStackFrame stackFrame) throws DebugException {
        mOriginalFrame = stackFrame;
        if(stackFrame!=null) {
            try {
                mOriginalJavaFile = stackFrame.getSourceName();
            } catch (DebugException e) {
                // Mirrors getSourceName's bracketed error text, so a failed read does not abort
                // the update.
                mOriginalJavaFile = "< " + e.getMessage() + " >";
            }
        }
    }
}
