/*
 * Captures a tree viewer's expanded elements and selection, at construction or through saveState,
 * and reapplies them to a tree viewer through restoreState.
 */
package com.m7.wide.eclipse.debugger.ui.views;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;

public class ViewerState {
	private Object[] mExpandedElements=null;
	private ISelection mSelection=null;
	
	public ViewerState(TreeViewer tv) {
		super();
		saveState(tv);
	}
	
	public void saveState(TreeViewer tv) {
		mExpandedElements=tv.getExpandedElements();
		mSelection=tv.getSelection();
	}

	/**
	 * Each part is reapplied only if it is not null.
	 */
	public void restoreState(TreeViewer tv) {
		if(mExpandedElements!=null)
			tv.setExpandedElements(mExpandedElements);
		if(mSelection!=null)
			tv.setSelection(mSelection);
	}
}
