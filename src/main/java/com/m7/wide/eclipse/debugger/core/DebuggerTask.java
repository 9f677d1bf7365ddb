/*
 * Runnable that reports whether its work is still current.
 */
package com.m7.wide.eclipse.debugger.core;

public interface DebuggerTask extends Runnable {
	public abstract boolean isValid();

	public abstract void run();
}
