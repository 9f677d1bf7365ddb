package com.m7.wide.eclipse.debugger.core;

/**
 * Action codes that decide what a JSP debugger thread does after a suspend: the value returned
 * by the breakpoint managers' breakpointHit, and the value of a breakpoint's ACTION_ATTR marker
 * attribute. They have the same values as the codes of {@link DebuggerJavaThread}.
 */
public interface IDebuggerAction
{
    /** Resume the thread: the suspend is not for the user. */
    int RESUME_ACTION = 1;

    /** Suspend the thread and show it to the user. */
    int SUSPEND_ACTION = 2;

    /** Step on until the thread reaches generated code of a JSP line. */
    int STEP_TO_JSP_ACTION = 3;

    /** Step out of the current frame. */
    int STEP_RETURN_ACTION = 4;

    /** Step into the code the current JSP line calls. */
    int STEP_INTO_ACTION = 5;

    /** Suspend on the exception reported by a JSP error page. */
    int SUSPEND_PAGE_EXCEPTION_ACTION = 6;
}
