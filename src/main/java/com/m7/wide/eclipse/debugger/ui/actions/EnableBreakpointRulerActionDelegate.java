/*
 * Supplies the vertical-ruler action that enables or disables JSP breakpoints: createAction wraps
 * the given editor and ruler info in an EnableDisableJspBreakpointRulerAction.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.ui.texteditor.AbstractRulerActionDelegate;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Eclipse3 implementation of AbstractRulerActionDelegate
 *
 */
public class EnableBreakpointRulerActionDelegate extends AbstractRulerActionDelegate {

	protected IAction	createAction(ITextEditor editor, IVerticalRulerInfo rulerInfo) {
        return new EnableDisableJspBreakpointRulerAction(editor, rulerInfo);
    }
	
}
