package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.ui.views.jspvariables.JspVariablesViewContentProvider;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * <code>JspVariableContext</code>s represent containers for
 * <code>JspVariables</code> that share the same origin or nature.
 */
public interface JspVariableContext extends IDebugElement {

	/**
	 * The view's content provider is passed in, so the context can shape the variables it returns
	 * for that view.
	 */
	public JspVariable[] getVariables(
			JspVariablesViewContentProvider jspVariablesViewContentProvider)
			throws DebugException;

	/**
	 * Lets a caller check for content without fetching the variables.
	 */
	public boolean hasVariables();

	/**
	 * The image shown for this context.
	 */
	public ImageDescriptor getImageDescriptor();

	/** 
	 * Sets the JSP frame this context currently belongs to
	 */
	public void updateCurrentJspFrame(JspFrame jspFrame);

}
