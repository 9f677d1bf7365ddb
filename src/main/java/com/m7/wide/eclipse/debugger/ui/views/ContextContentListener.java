/*
 * Callback that receives a variable context together with the array of its variables.
 */
package com.m7.wide.eclipse.debugger.ui.views;

import com.m7.wide.eclipse.debugger.core.JspVariable;
import com.m7.wide.eclipse.debugger.core.JspVariableContext;

public interface ContextContentListener {
	public void updateContent(JspVariableContext context,JspVariable[] vars);
}
