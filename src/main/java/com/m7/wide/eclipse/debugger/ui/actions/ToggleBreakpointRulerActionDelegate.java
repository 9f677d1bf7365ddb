package com.m7.wide.eclipse.debugger.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Delegate for the toggle breakpoint action in the vertical ruler.
 *
 */
public class ToggleBreakpointRulerActionDelegate extends AbstractRulerActionDelegate
{

	/**
	 * @see AbstractRulerActionDelegate#createAction(ITextEditor, IVerticalRulerInfo)
	 */
	protected IAction createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo)
	{
		// Each editor and ruler gets a new ManageJspBreakpointRulerAction, which handles ruler
		// clicks for JSP breakpoints.
		return new ManageJspBreakpointRulerAction(editor, rulerInfo);
	}
	
	
}
