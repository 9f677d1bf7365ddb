/*
 * Callback through which debug exceptions are passed to one handling method.
 */
package com.m7.wide.eclipse.debugger.ui.views;

import org.eclipse.debug.core.DebugException;

public interface DebugExceptionHandler {
	public void handleException(DebugException ex);
}
