/*
 * Debug element contract adding a display label, keyed attributes with an optional default, and
 * event firing.
 */
package com.m7.wide.eclipse.debugger.core;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.IDebugElement;

public interface BaseDebugElement extends IDebugElement {

	public abstract String getLabel();

	public abstract Object getAttribute(Object key);

	public abstract Object getAttribute(Object key, Object def);

	public abstract void setAttribute(Object key, Object value);

	public abstract void fireEvent(DebugEvent event);

}
