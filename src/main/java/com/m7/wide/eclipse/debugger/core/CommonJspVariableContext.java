/*
 * Lists the attributes of one page-context scope by invoking methods inside the debugged VM. It
 * reads the page context object from a local variable in the JSP's Java frame and enumerates
 * getAttributeNamesInScope. It fetches each attribute with getAttribute and reuses a cached
 * variable when name and value match. It replaces the cache with this round's variables and
 * returns them sorted by name, ignoring case.
 */
package com.m7.wide.eclipse.debugger.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jface.resource.ImageDescriptor;

public class CommonJspVariableContext extends AbstractJspVariableContext
{

	private int mScope;
	private String mLabel;
	private String mScopeText;

	public CommonJspVariableContext(IDebugTarget target, int scope, String scopeText, String label)
	{
		super(target);
		mScope = scope;
		mLabel = label;
		mScopeText = scopeText;
	}

	public String getLabel()
	{
		return mLabel;
	}

	public JspVariable[] getVariables(JspFrame frame, int id, DebuggerTask task) throws DebugException
	{
		// null tells the caller to drop the result: the frame is no longer suspended, or a newer
		// task has replaced this one.
		if (!frame.isSuspended() || !task.isValid())
			return null;

		DebugTarget wideDebugTarget = (DebugTarget) getDebugTarget();
		IJavaDebugTarget target = (IJavaDebugTarget) wideDebugTarget.getAdapter(IJavaDebugTarget.class);

		// The scope number is turned into a value in the target VM so it can be passed as a method
		// argument.
		final IJavaValue scope = target.newValue(mScope);

		final ArrayList attributeList = new ArrayList();
		// The name of the local variable that holds the page context comes from the server's JSP
		// services.
		String pageContextVariableName = (String) wideDebugTarget.getJspServices().getProperty("PAGE_CONTEXT_VARIABLE_NAME");

		IJavaStackFrame javaStackFrame = (IJavaStackFrame) frame.getAdapter(IJavaStackFrame.class);
		IJavaVariable pageContextVariable = javaStackFrame.findVariable(pageContextVariableName);

		// A frame without that variable yields an empty array, not null, so an empty list still
		// gets published.
		if (pageContextVariable == null)
			return new JspVariable[0];

		IValue value = pageContextVariable.getValue();

		if (value instanceof IJavaObject)
		{
			final IJavaObject pageContext = (IJavaObject) value;
			final IJavaThread javaThread = (IJavaThread) frame.getThread().getAdapter(IJavaThread.class);
			IJavaValue attributeNames = pageContext.sendMessage("getAttributeNamesInScope", "(I)Ljava/util/Enumeration;", new IJavaValue[] { scope }, javaThread, false);

			if (attributeNames instanceof IJavaObject)
			{
				IJavaObject enumerator = (IJavaObject) attributeNames;
				while (hasMoreElements(enumerator, javaThread))
				{
					// Checked again on every element, because each method call runs in the target
					// VM and the user may resume or request a new refresh meanwhile.
					if (!frame.isSuspended() || !task.isValid())
						return null;
					IJavaObject name = nextElement(enumerator, javaThread);

					IJavaValue attribute = (IJavaValue) pageContext.sendMessage("getAttribute", "(Ljava/lang/String;I)Ljava/lang/Object;", new IJavaValue[] { name, scope }, javaThread,
							false);

					String referenceTypeName = attribute.getReferenceTypeName();

					VariableKey variableKey = new VariableKey(name.getValueString(), attribute);
					JspVariable variable = fromCache(variableKey);

					if (variable == null)
					{
						String expression = pageContextVariableName + ".getAttribute(\"" + name.getValueString() + "\", /*" + mScopeText + "*/" + mScope + ")";
						variable = new JspVariableImpl(getDebugTarget(), name.getValueString(), referenceTypeName, attribute, expression, id, variableKey);
						attributeList.add(variable);
						// A new variable already holds its value from the constructor, so setValue
						// is skipped.
						continue;
					}

					attributeList.add(variable);
					// A cached variable is reused as the same object and refreshed in place, which
					// lets the published-list comparison find no change.
					variable.setValue(name.getValueString(), referenceTypeName, attribute);
				}
			}
		}

		// The cache is replaced with exactly this round's variables, so attributes that vanished
		// are dropped.
		cacheAll(attributeList);

		JspVariable[] result = (JspVariable[]) attributeList.toArray(new JspVariable[attributeList.size()]);

		// Case-insensitive name order: "Apple", "banana", "Cart".
		Arrays.sort(result, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				return ((JspVariable) o1).getName().compareToIgnoreCase(((JspVariable) o2).getName());
			}
		});

		return result;

	}

	private IJavaObject nextElement(IJavaObject emumerator, IJavaThread javaThread) throws DebugException
	{
		IJavaValue value = (IJavaValue) emumerator.sendMessage("nextElement", "()Ljava/lang/Object;", null, javaThread, false);
		return (IJavaObject) value;
	}

	private boolean hasMoreElements(IJavaObject emumerator, IJavaThread javaThread) throws DebugException
	{
		IJavaValue value = (IJavaValue) emumerator.sendMessage("hasMoreElements", "()Z", null, javaThread, false);
		// The boolean result is read through its string form.
		return value.getValueString().equals("true");
	}

	/**
	 * Always reports that variables exist, whether or not the scope has any attributes.
	 */
	public boolean hasVariables()
	{
		return true;
	}

	public ImageDescriptor getImageDescriptor()
	{
		return null;
	}

}
