package com.m7.wide.eclipse.debugger.core;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * Temporary variable can be used in lists instead of real variable. 
 * It can be usefull to construct tree presentation.
 */
public class TemporaryJspVariable extends WideDebugElement implements JspVariable
{
	/**
	 * Placeholder labelled "...": setValue does nothing, so it never turns into a real variable,
	 * and its flags and id are always 0.
	 */
	public TemporaryJspVariable(IDebugTarget target) 
	{
		super(target);
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getLabel()
     */
	public String getLabel() {
		return "...";
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getReferenceTypeName()
     */
	public String getReferenceTypeName() {
		return "";
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getValue()
     */
	public IValue getValue() {
		// Null, not a value object; callers that display values must check for it.
		return null;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getComment()
     */
	public String getComment() {
		return "";
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getFlags()
     */
	public int getFlags() {
		return 0;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getName()
     */
	public String getName() {
		return "...";
	}

	/** 
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#setValue(java.lang.String, java.lang.String, org.eclipse.jdt.debug.core.IJavaValue)
     */
	public void setValue(String valueString, String referenceTypeName, IJavaValue value) 
	{
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getExpression()
     */
	public String getExpression() {
		// A placeholder has no expression to evaluate.
		return null;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getId()
     */
	public int getId() {
		return 0;
	}

}
