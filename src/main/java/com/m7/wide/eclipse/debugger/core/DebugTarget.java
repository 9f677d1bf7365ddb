/*
 * Debug target that can map JDT stack frames to its own frames and exposes the debug configuration
 * and JSP services.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspServices;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

public interface DebugTarget extends IDebugTarget, BaseDebugElement {

	public JavaFrame findFrame(IJavaStackFrame jframe);

	public DebugConfiguration getDebugConfig();

	public JspServices getJspServices();

}
