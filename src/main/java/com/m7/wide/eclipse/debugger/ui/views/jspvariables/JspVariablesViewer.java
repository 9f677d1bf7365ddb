/*
 * Shows the JSP Variables tree and keeps it current while context content arrives late. As a
 * ContextContentListener it receives each context's freshly collected variables. It refreshes only
 * that context's subtree, saving and restoring the viewer state around the refresh. doUpdateItem
 * runs for every item JFace updates and decides its colour. JSP variables ask the content
 * provider's isChanged, and plain debug variables ask the debug model's hasValueChanged. The red
 * marking of JSP variables needs a JspVariablesViewContentProvider as content provider; with any
 * other provider they stay uncoloured.
 */
package com.m7.wide.eclipse.debugger.ui.views.jspvariables;

import com.m7.wide.eclipse.debugger.core.JspVariable;
import com.m7.wide.eclipse.debugger.core.JspVariableContext;
import com.m7.wide.eclipse.debugger.ui.views.ContextContentListener;
import com.m7.wide.eclipse.debugger.ui.views.ViewerState;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree of the JSP Variables view. It refreshes a context when the context's variables arrive,
 * keeping expanded elements and selection, and shows changed variables in red.
 */
public class JspVariablesViewer extends TreeViewer implements ContextContentListener {

	/**
	 * Creates the tree in the given parent.
	 * 
	 * @param parent the parent control
	 * @param style SWT style bits of the tree
	 */
	public JspVariablesViewer(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Refreshes the context whose variables were collected, then puts back the expanded elements
	 * and the selection it had.
	 * 
	 * @see ContextContentListener#updateContent(JspVariableContext, JspVariable[])
	 */
	public void updateContent(JspVariableContext context, JspVariable[] vars) {
		// Content can arrive after the view has closed; returning early keeps the disposed tree
		// untouched.
		if (getControl() == null || getControl().isDisposed()) {
			return;
		}
		// The state is captured before the refresh, which rebuilds the items under the context and
		// would otherwise lose their expansion and selection.
		ViewerState state = new ViewerState(this);
		refresh(context);
		state.restoreState(this);
	}

	/**
	 * Colours changed JSP variables, and variables whose value changed, red.
	 * 
	 * @see org.eclipse.jface.viewers.AbstractTreeViewer#doUpdateItem(Item, Object)
	 */
	protected void doUpdateItem(Item item, Object element) {
		super.doUpdateItem(item, element);
		// Only tree items are coloured; a disposed item is left alone.
		if (!(item instanceof TreeItem) || item.isDisposed()) {
			return;
		}
		boolean changed = false;
		if (element instanceof JspVariable) {
			IContentProvider provider = getContentProvider();
			if (provider instanceof JspVariablesViewContentProvider) {
				changed = ((JspVariablesViewContentProvider)provider).isChanged((JspVariable)element);
			}
		} else if (element instanceof IVariable) {
			try {
				changed = ((IVariable)element).hasValueChanged();
			} catch (DebugException e) {
				// A variable whose change state cannot be read is shown as unchanged.
				changed = false;
			}
		}
		// The red comes from the display's system colours, which SWT owns and which are not
		// disposed here.
		if (changed) {
			((TreeItem)item).setForeground(item.getDisplay().getSystemColor(SWT.COLOR_RED));
		}
	}
}
