/*
 * A WideJavaStackFrame subclass with no behavior of its own. Its constructor passes the target,
 * thread, JDT frame and the isUserHaveSourceFilesForStackFrame flag unchanged to the superclass.
 */
package com.m7.wide.eclipse.debugger.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class Eclipse3WideJavaStackFrame extends WideJavaStackFrame
{
    public Eclipse3WideJavaStackFrame (IDebugTarget target,
                                       WideThread thread,
                                       IJavaStackFrame stackFrame,
                                       boolean isUserHaveSourceFilesForStackFrame) throws DebugException
    {
        super (target, thread, stackFrame, isUserHaveSourceFilesForStackFrame);
    }
}
