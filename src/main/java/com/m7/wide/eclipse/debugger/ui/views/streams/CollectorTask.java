/*
 * Unit of stream-collection work that can be run or marked invalid.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import org.eclipse.debug.core.DebugException;

public interface CollectorTask {
	void setValid(boolean valid);
	
	void run() throws DebugException;
}
