package com.m7.wide.eclipse.debugger.core;

import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaValue;

/**
 * <code>JspVariable</code>s are those variables declared in a JSP page, and
 * seen through a JSP context. All variables must be able to render their
 * references, their values and show as well whether are expanded or not.
 */
public interface JspVariable {

	/**
	 * The default type of variable.
	 */
	public final static int DEFAULT = 0;

	/**
	 * The variable has not been initialized yet.
	 */
	public final static int NOT_INITIALIZED = 1;

	/**
	 * Text used to display the variable; getName is returned separately.
	 */
	public String getLabel();

	/**
	 * Returns the reference type name of the JSP variable <code>null</code>
	 * for primitive types
	 * 
	 * @return The name of the variable type
	 */
	public String getReferenceTypeName();

	/**
	 * The value last given to the constructor or to setValue.
	 */
	public IValue getValue();

	/**
	 * Returns a comment that describes the variable in terms of the code from
	 * the location it represents.
	 */
	public String getComment();

	/**
	 * Returns the type of the variable
	 * 
	 * @see JspVariable.NOT_INITIALIZED
	 * @see JspVariable.DEFAULT
	 */
	public int getFlags();

	/**
	 * The name is passed back to setValue together with the new value.
	 */
	public String getName();

	/**
	 * Refreshes this JspVariable with what the page holds under its name now
	 * 
	 * @param name
	 *            The name of the variable
	 * @param type
	 *            The reference type name of the new value
	 * @param value
	 *            The new value
	 */
	public void setValue(String name, String type, IJavaValue value);

	/**
	 * Returns a full JSP-supported expression that can be used to find this JSP
	 * variable
	 * 
	 * @return An expression that can be used to find this JSP variable
	 */
	public String getExpression();

	/**
	 * Returns the ID assigned to this JspVariable
	 * 
	 * @return The ID assigned to this JspVariable
	 */
	public int getId();
}
