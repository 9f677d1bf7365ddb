package com.m7.wide.eclipse.debugger.core;

/**
 * <code>JspFrame</code>s are used for supplying those frames that appear
 * on the Stack View. This is why they should be as identifiable to their
 * originating <code>IJavaStackFrame</code> as possible, and
 * <code>JavaFrame</code> is the key for accomplishing this.
 */
public interface JspFrame extends JavaFrame {

	/**
	 * Returns all of the variable contexts that have JspVariables.
	 * 
	 * @return A list of all the JspContexts which hold variables
	 */
	public JspVariableContext[] getJspContexts();

	/**
	 * If this <code>JspFrame</code> has contexts.
	 * 
	 * @return If this frame has JspContexts.
	 */
	public boolean hasJspContexts();
}
