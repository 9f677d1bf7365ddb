/*
 * Turns the selected JSP variables into inspect expressions in the debug expression manager and
 * then brings the Expressions view forward. selectionChanged stores the latest selection in
 * mSelection. run reads it, creates one Eclipse3JspInspectExpression per variable from its name
 * and Java value, adds each to the manager and then shows the view.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.core.JspVariable;
import com.m7.wide.eclipse.debugger.ui.Eclipse3JspInspectExpression;

import java.util.Iterator;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * Adds the selected JSP variables to the expression view.
 */
public class InspectAction implements IObjectActionDelegate {

	/**
	 * Last selection handed over by the workbench; it is null until the first selectionChanged,
	 * and in that case run does nothing.
	 */
	private ISelection mSelection;

	public InspectAction() {
	}

	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
	}
	
	public void run(IAction action) {
		if (mSelection == null)
			return;
		
		if (mSelection instanceof IStructuredSelection) {
			// Each element is cast to JspVariable, so the selection is expected to hold only JSP
			// variables.
			for (Iterator iter = ((IStructuredSelection)mSelection).iterator();iter.hasNext();) {
				JspVariable variable = (JspVariable)iter.next();
				Eclipse3JspInspectExpression expr = new Eclipse3JspInspectExpression(variable.getName(), (IJavaValue)variable.getValue());
				DebugPlugin.getDefault().getExpressionManager().addExpression(expr);
			}
				
		} else if (mSelection instanceof IVariable) {
			JspVariable variable = (JspVariable)mSelection;
			Eclipse3JspInspectExpression expr = new Eclipse3JspInspectExpression(variable.getName(), (IJavaValue)variable.getValue());
			DebugPlugin.getDefault().getExpressionManager().addExpression(expr);
		}

		showExpressionsView();
	}
	
	private void showExpressionsView() {
		IWorkbenchPage	page = DebugUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
		// The view is opened if this page lacks it and otherwise just raised; a PartInitException
		// from opening it is ignored, which leaves the expressions added but the view unshown.
		IViewPart		part = page.findView("org.eclipse.debug.ui.ExpressionView");

		if (part == null) {
			try {
				page.showView("org.eclipse.debug.ui.ExpressionView");
			} catch (PartInitException e1) {
			}
		} else
			page.bringToTop(part);		
	}

	public void selectionChanged(IAction action, ISelection selection) {
		mSelection = selection;
	}

}
