package com.m7.wide.eclipse.debugger.core;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IFilteredStep;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IJavaModifiers;
import org.eclipse.jdt.debug.core.IJavaStackFrame;

/**
 * <code>JavaFrame</code>s, as <code>JspFrame</code>s, are used to supply the
 * contents of a Java stack frame that appears in the Stack View. For most
 * things, except a few, the methods of this interfaces redirect the client to
 * the original <code>IJavaStackFrame</code>.
 */
public interface JavaFrame extends IStackFrame, IJavaModifiers, IFilteredStep,
		BaseDebugElement {

	/**
	 * Returns the original Java stack frame this frame is based on.
	 * 
	 * @return The original frame
	 */
	public IJavaStackFrame getOriginalFrame();

	/**
	 * Returns the name of the source where the code being currently executed
	 * resides
	 * 
	 * @return The source name of the string
	 */
	public String getSourceName() throws DebugException;

	/**
	 * Return the name of the class where the bicodes being currently executed
	 * reside
	 * 
	 * @return The name of the class
	 */
	public String getLocatorClassName() throws DebugException;

}
