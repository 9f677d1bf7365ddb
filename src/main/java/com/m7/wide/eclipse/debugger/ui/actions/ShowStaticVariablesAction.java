/*
 * Filters static variables out of the variables view unless the inherited toggle value is on;
 * final statics are kept either way.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.WideDebugger;

import org.eclipse.debug.core.DebugException;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jface.viewers.Viewer;

/**
 * Toggles whether static variables are shown
 *
 */
public class ShowStaticVariablesAction extends VariableFilterAction
{	

	protected String getPreferenceKey ( )
	{
		return WideDebugger.PREF_SHOW_STATIC_VARIALBES;
	}
	
	public boolean select(Viewer viewer, Object parentElement, Object element)
	{
		if (element instanceof IJavaVariable) {
			IJavaVariable variable = (IJavaVariable) element;
			try {
				if (getValue()) {
					return true;
				}
				// Example with the toggle off: a static non-final field gives false and is hidden,
				// while a static final constant or an instance field gives true.
				return !variable.isStatic() || variable.isFinal();
			} catch (DebugException e) {
				// If the modifiers can't be read, the variable is shown rather than hidden.
				WideDebugger.log(e);
				return true;
			}
		}
		return true;
	}
}
