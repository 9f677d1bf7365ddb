/*
 * Adapts the shared exception listener to the JDT breakpoint listener callbacks. Installing a
 * breakpoint always returns the fixed value 4. A breakpoint hit asks handleBreakpointHit for a
 * vote and passes it on.
 */
package com.m7.wide.eclipse.debugger.core;

import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jdt.debug.core.IJavaBreakpointListener;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jface.util.IPropertyChangeListener;

public class Eclipse3ExceptionListener extends ExceptionListener
                                       implements IJavaBreakpointListener,
                                                  IPropertyChangeListener
{

    public Eclipse3ExceptionListener (DebugTarget debugTarget)
    {
        super (debugTarget);
    }


    /**
     * Returns 4 for every target, breakpoint and type, so no argument affects the answer.
     */
    public int installingBreakpoint (IJavaDebugTarget target,
                                      IJavaBreakpoint breakpoint,
                                      IJavaType type)
    {
        return 4;
    }


    /**
     * @see org.eclipse.jdt.debug.core.IJavaBreakpointListener#breakpointHit(org.eclipse.jdt.debug.core.IJavaThread, org.eclipse.jdt.debug.core.IJavaBreakpoint)
     */
    public int breakpointHit (IJavaThread thread,
                              IJavaBreakpoint breakpoint)
    {
        // Starts at 4, so any vote other than 1, 2 or 4 from handleBreakpointHit falls back to 4.
        // For example, a vote of 3 returns 4 because no case matches.
        int result = 4;
        // Maps the vote of the shared exception listener to the listener's result.
        switch (super.handleBreakpointHit (thread, breakpoint))
        {
            case 1:
                result = 1;
                break;
                
            case 2:
                result = 2;
                break;
                
            case 4:
                result = 4;
                break;
        }
        return result;
    }

}
