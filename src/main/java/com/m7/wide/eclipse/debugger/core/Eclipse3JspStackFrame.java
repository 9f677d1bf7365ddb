/*
 * A JspStackFrame subclass with no behavior of its own. Its constructor passes the target, thread,
 * JDT frame, JSP file and JSP line unchanged to the superclass.
 */
package com.m7.wide.eclipse.debugger.core;

import java.io.File;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

public class Eclipse3JspStackFrame extends JspStackFrame
{

    public Eclipse3JspStackFrame (IDebugTarget target,
                                  WideThread thread,
                                  IJavaStackFrame stackFrame,
                                  File jspFile,
                                  int jspLine) throws DebugException
    {
        super (target, thread, stackFrame, jspFile, jspLine);
    }
}
