/*
 * Holds one JSP debugger variable: a name, a type name, a JDT Java value, and the expression, id
 * and key supplied by its creator. The getters return these as stored. setValue replaces the name,
 * type and value in place, while flags, expression, id and key stay fixed. The flags value chooses
 * the comment text, and 1 means not initialized.
 */
package com.m7.wide.eclipse.debugger.core;

import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaValue;

public class JspVariableImpl extends WideDebugElement implements JspVariable	
{
	private IJavaValue mValue;
	private String mName;

	private String mType;
	private int mFlags;
	private String mExpression;
	private int mId;
	/**
	 * Opaque key returned unchanged by getKey; UserJspVariableContext builds it from a
	 * name-plus-type string and the value.
	 */
	private Object mKey;
	
	private boolean mValueChanged;
	
	public JspVariableImpl(IDebugTarget target, String name, String type, 
						   IJavaValue value, String expression, int id, Object key) {
		// Passes flags 0, so getComment returns an empty string for variables built this way.
		this(target, name, type, value, 0, expression, id, key);
	}

	public JspVariableImpl(IDebugTarget target, String name, String type, 
			   IJavaValue value, int flags, String expression, int id, Object key) 
	{
		super(target);
		mName = name;
		mValue = value;
		mType = type;
		mFlags = flags;
		mExpression = expression;
		mId = id;
		mKey = key;
	}
	
	public String getLabel() 
	{
		return mName;
	}
	
	public IValue getValue() 
	{
		return mValue;
	}
	
	public String getModelIdentifier() 
	{
		// The same identifier for every instance, whatever its debug target.
		return "com.m7.wide.debugger.jsp";
	}

	public void setValue(String name, String type, IJavaValue value) 
	{
		mName = name;
		mValue = value;
		mType = type;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getName()
     */
	public String getName() {
		return mName;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getReferenceTypeName()
     */
	public String getReferenceTypeName() 
	{
		return mType;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getComment()
     */
	public String getComment() 
	{
		// flag value 1 marks a variable that is not initialized
		if (mFlags == 1)
			return DebuggerCoreMessages.getString("AvailableVariablesContext.[not_initialized]");
		
		return "";
	}

	/**
	 * Flags passed to the constructor
     */
	public int getFlags() 
	{
		return mFlags;
	}
	
	public String getExpression()
	{
		return mExpression;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getId()
     */
	public int getId() {
		return mId;
	}

	/**
	 * @see com.m7.wide.eclipse.debugger.core.JspVariable#getKey()
     */
	public Object getKey() {
		return mKey;
	}
}
