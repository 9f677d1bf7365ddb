/*
 * Adapts the boolean handlers inherited from WideBreakpointManager to the integer votes of the JDT
 * breakpoint listener interface. Each callback delegates to its handler and maps true to
 * DONT_CARE, and false to DONT_INSTALL or DONT_SUSPEND.
 */
package com.m7.wide.eclipse.debugger.core;

import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;

/**
 * Eclipse 3 binding of the JSP breakpoint manager: the JDT breakpoint callbacks are answered
 * from the shared handlers of WideBreakpointManager. A handler that lets the breakpoint install
 * or suspend answers DONT_CARE, so the votes of other listeners (for example the exception
 * listener's DONT_SUSPEND) still decide.
 */
public class Eclipse3WideBreakpointManager extends WideBreakpointManager
{
    /**
     * Creates the manager of the given target; see WideBreakpointManager.
     *
     * @param target the JSP debug target
     */
    public Eclipse3WideBreakpointManager(WideDebugTarget target)
    {
        super(target);
    }

    /**
     * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#installingBreakpoint(org.eclipse.jdt.debug.core.IJavaDebugTarget, org.eclipse.jdt.debug.core.IJavaBreakpoint, org.eclipse.jdt.debug.core.IJavaType)
     */
    public int installingBreakpoint(IJavaDebugTarget target, IJavaBreakpoint breakpoint,
            IJavaType type)
    {
        // DONT_CARE, rather than INSTALL, leaves the decision to other listeners, while a false
        // handler result vetoes installing the breakpoint in this type.
        return handleInstallingBreakpoint(target, breakpoint, type)
                ? IJavaBreakpointListener.DONT_CARE : IJavaBreakpointListener.DONT_INSTALL;
    }

    /**
     * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#breakpointHit(org.eclipse.jdt.debug.core.IJavaThread, org.eclipse.jdt.debug.core.IJavaBreakpoint)
     */
    public int breakpointHit(IJavaThread thread, IJavaBreakpoint breakpoint)
    {
        // A false handler result lets the thread run on instead of suspending, while true defers
        // to the other listeners' votes.
        return handleBreakpointHit(thread, breakpoint)
                ? IJavaBreakpointListener.DONT_CARE : IJavaBreakpointListener.DONT_SUSPEND;
    }
}
