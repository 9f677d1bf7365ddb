/*
 * Status whose plugin id is always the debugger's identifier and whose code is 0.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.core.runtime.Status;

public class DebuggerStatus extends Status {

	public DebuggerStatus(int severity, String message, Throwable e) {
		super(severity, WideDebugger.getUniqueIdentifier(), 0, message, e);
	}

}
