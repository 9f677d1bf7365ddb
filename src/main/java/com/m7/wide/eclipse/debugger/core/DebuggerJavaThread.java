/*
 * Debugger thread contract with a switch for showing JSP breakpoints and access to the underlying
 * JDT thread. It also holds numeric action codes and the attribute key, derived from the plugin
 * id, under which an action is stored.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.debug.core.model.IFilteredStep;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaThread;

public interface DebuggerJavaThread extends IThread, IFilteredStep, BaseDebugElement
{

	String ACTION_ATTR = WideDebugger.getUniqueIdentifier() + ".breakpointAction";

	int NO_ACTION = -1;
	int RESUME_ACTION = 1;
	int SUSPEND_ACTION = 2;
	int STEP_TO_JSP_ACTION = 3;
	int STEP_RETURN_ACTION = 4;
	int STEP_INTO_ACTION = 5;
	public static final int SUSPEND_PAGE_EXCEPTION_ACTION = 6;

	void setShowJspBreakpoints(boolean value);

	IJavaThread getOriginalThread();

}
