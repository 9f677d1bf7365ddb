/*
 * Adapts JspInspectExpression for Eclipse 3 and exposes, as a static helper, the error-message
 * extraction of the JDT inspect expression.
 */
package com.m7.wide.eclipse.debugger.ui;

import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.eval.IEvaluationResult;
import org.eclipse.jdt.internal.debug.ui.display.JavaInspectExpression;

/**
 * Eclipse 3 form of JspInspectExpression, which reports errors through
 * IErrorReportingExpression.
 */
public class Eclipse3JspInspectExpression extends JspInspectExpression {

	/**
	 * Creates the expression of a value.
	 * 
	 * @param expression the text shown for the expression
	 * @param value its value
	 */
	public Eclipse3JspInspectExpression(String expression, IJavaValue value) {
		// All state is set up by the JspInspectExpression constructor; this class adds none.
		super(expression, value);
	}

	/**
	 * The error messages of an evaluation: its compilation errors, or else the message of the
	 * exception it threw; none for a null result.
	 * 
	 * @param result an evaluation result, or null
	 * @return the messages, never null
	 */
	public static String[] getErrorMessages(IEvaluationResult result) {
		// Delegates unchanged to the static method of JavaInspectExpression from JDT's internal
		// debug UI package; nothing is added or filtered.
		return JavaInspectExpression.getErrorMessages(result);
	}
}
