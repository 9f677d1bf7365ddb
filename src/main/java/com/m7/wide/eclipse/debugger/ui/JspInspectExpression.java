/*
 * Reuses the Java debugger's inspect expression, changing only its model identifier, which is what
 * routes it to the JSP model presentation instead of the Java one.
 */
package com.m7.wide.eclipse.debugger.ui;

import com.m7.wide.eclipse.debugger.WideDebugModel;

import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.ui.display.JavaInspectExpression;

/**
 * Expression shown in the Expressions view for an inspected JSP variable: the variable's name
 * with its Java value. It belongs to the JSP debug model, so the JSP model presentation gives it
 * its image. It removes itself from the view when its debug target terminates.
 */
public class JspInspectExpression extends JavaInspectExpression {

	/**
	 * Creates the expression of a value.
	 * 
	 * @param expression the text shown for the expression
	 * @param value its value
	 */
	public JspInspectExpression(String expression, IJavaValue value) {
		super(expression, value);
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier()
	 */
	public String getModelIdentifier() {
		// Overriding only this method changes which presentation handles the expression; the name,
		// the value and the handling of termination stay with JavaInspectExpression.
		return WideDebugModel.getModelIdentifier();
	}
}
