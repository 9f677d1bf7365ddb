/*
 * Object contribution that turns selected JspVariables into watch expressions. selectionChanged
 * keeps the latest selection; run creates one expression per selected element, binds each to the
 * current debug context and brings the Expressions view forward.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.core.JspVariable;

import java.util.Iterator;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IWatchExpression;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Adds a Watch expression for a JspVariable
 *
 */
public class WatchAction implements IObjectActionDelegate
{
	/**
	 * The last selection passed to selectionChanged, read by run.
	 */
	private ISelection mSelection;

	/* (non-Javadoc)
	 * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
	 */
	public void setActivePart(IAction action, IWorkbenchPart targetPart)
	{
	}

	public void run(IAction action) {
		if (mSelection == null) return;
		
		if (mSelection instanceof IStructuredSelection) {
			Iterator iter = ((IStructuredSelection) mSelection).iterator();
			while (iter.hasNext()) {
				// Each element is cast to JspVariable, so the structured selection is expected to
				// hold only JSP variables.
				JspVariable variable =(JspVariable)iter.next();
				createExpression(variable);
			}
		} else if ( mSelection instanceof JspVariable ) {
			createExpression((JspVariable)mSelection);
		}
	}
	
	/**
	 * Opens the Expressions view in the active page if it is not there, otherwise brings it to the
	 * top; a failure to open is ignored.
	 */
	private void showExpressionsView() {
		IWorkbenchPage page = DebugUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart part = page.findView(IDebugUIConstants.ID_EXPRESSION_VIEW);
		if (part == null) {
			try {
				page.showView(IDebugUIConstants.ID_EXPRESSION_VIEW);
			} catch (PartInitException e) {
				// Ignore
			}
		} else {
			page.bringToTop(part);
		}
	}
	
	private void createExpression(JspVariable variable) {
		// The watch text comes from the variable's expression and is registered with the global
		// expression manager before its context is set.
		IWatchExpression expression = DebugPlugin.getDefault().getExpressionManager().newWatchExpression(variable.getExpression());
		DebugPlugin.getDefault().getExpressionManager().addExpression(expression);

		// A debug element is used as is, a launch gives its debug target, and anything else leaves
		// the context null.
		IAdaptable object= DebugUITools.getDebugContext();
		Object o = null;
		if(object instanceof IDebugElement) {
			o =  (IDebugElement)object;
		} else if(object instanceof ILaunch) {
			o = ((ILaunch)object).getDebugTarget();
		} 
		expression.setExpressionContext((IDebugElement)o);
		showExpressionsView();
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// Stored for run.
		mSelection = selection;
	}
}
