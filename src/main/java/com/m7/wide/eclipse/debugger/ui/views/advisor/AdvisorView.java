/*
 * Debug view that shows advisor output in a read-only text viewer, which it registers as a problem
 * listener on creation and unregisters on dispose. createViewer builds the viewer and its context
 * menu, then createActions sets up the enable toggle, select-all, copy and find/replace actions;
 * fillContextMenu and configureToolBar place these actions together with the clear-output action.
 * Find/replace works through getAdapter, which hands the viewer's find/replace target to the
 * FindReplaceAction. The viewer calls back into updateSelectionDependentActions and updateActions
 * when its selection or document changes.
 */
package com.m7.wide.eclipse.debugger.ui.views.advisor;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.ProblemListener;
import org.eclipse.ui.console.actions.TextViewerAction;
import com.m7.wide.eclipse.debugger.ui.preferences.SwtUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;

public class AdvisorView extends AbstractDebugView {

	public static final String ADVISOR_COPY_ACTION=ITextEditorActionConstants.SELECT_ALL+".Advisor"; //$NON-NLS-1$
	public static final String ADVISOR_SELECT_ALL_ACTION=ITextEditorActionConstants.COPY+".Advisor"; //$NON-NLS-1$
	public static final String ADVISOR_CLEAR_ACTION=ITextEditorActionConstants.DELETE+".Advisor"; //$NON-NLS-1$

	// Help context ID for this view's context
	private static final String HELP_ID="advisor_view_help_id"; //$NON-NLS-1$

	// Advisor view selection dependent actions
	private List mSelectionActions = new ArrayList(3);

	/**
	 * The clear action is not registered with setAction, so both the context menu and the toolbar
	 * reach it through this field.
	 */
	private ClearOutputAction mClearOutputAction;

	@Override
	protected Viewer createViewer(Composite parent) {
		// The viewer is registered as a problem listener here and removed in dispose, so each
		// reported problem replaces its text while the view exists.
		AdvisorViewer advisorViewer=new AdvisorViewer(parent,SWT.H_SCROLL|SWT.V_SCROLL);

		WideDebugger.addProblemListener(advisorViewer);
		// The viewer needs this view so that menu filling and action updates are routed back to
		// it.
		advisorViewer.createContextMenu(this);
		SwtUtil.setHelp(advisorViewer.getControl(),HELP_ID);

		return advisorViewer;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void createActions() {
		// The clear action holds the viewer directly, so it relies on the viewer already built by
		// createViewer.
		mClearOutputAction=new ClearOutputAction((AdvisorViewer)getViewer());

		IAction a=new EnableAdvisorAction(this);
		// Registered under a plain key that fillContextMenu, configureToolBar and initActionState
		// look up again.
		setAction("EnableAdvisor",a); //$NON-NLS-1$

		// These actions run the viewer's own text operations; the two empty strings leave the
		// tooltip and description blank.
		TextViewerAction action=new TextViewerAction((ITextViewer)getViewer(),ITextOperationTarget.SELECT_ALL);
		action.configureAction(AdvisorMessages.getString("AdvisorView.Select_&All"),"",""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		setAction(ADVISOR_SELECT_ALL_ACTION,action);	

		action=new TextViewerAction((ITextViewer)getViewer(),ITextOperationTarget.COPY);
		action.configureAction(AdvisorMessages.getString("AdvisorView.&Copy"),"",""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		setAction(ADVISOR_COPY_ACTION,action);	

		// FindReplaceAction reads its labels from keys starting with find_replace_action. in this
		// bundle and gets its target through getAdapter.
		ResourceBundle bundle= ResourceBundle.getBundle("com.m7.wide.eclipse.debugger.ui.views.advisor.AdvisorMessages"); //$NON-NLS-1$
		
		setAction(ITextEditorActionConstants.FIND, new FindReplaceAction(bundle, "find_replace_action.", this)); //$NON-NLS-1$

		// Update selection dependent actions
		mSelectionActions.add(ADVISOR_COPY_ACTION);
		// Update simple text actions 
		updateAction(ITextEditorActionConstants.FIND);
		// Only the copy action is listed for selection-driven updates, while find is refreshed
		// here and on each document change.
		setInitialContent();
	}

	protected void setInitialContent() {
		ISelection s=getSite().getPage().getSelection(IDebugUIConstants.ID_DEBUG_VIEW);

		if(s instanceof IStructuredSelection && !s.isEmpty()) {
		}
	}

	/**
	 * The help id is attached directly to the viewer's control in createViewer instead.
	 */
	@Override
	protected String getHelpContextId() {
		return null;
	}

	/**
	 * Copy, select all and find come first from the viewer, then clear, the enable toggle and the
	 * standard additions group for contributions.
	 */
	@Override
	protected void fillContextMenu(IMenuManager menu) {
		( (AdvisorViewer)getViewer()).fillDetailContextMenu(this,menu);
		menu.add(mClearOutputAction);
		menu.add(new Separator("TOGGLE_VIEW")); //$NON-NLS-1$
		menu.add(getAction("EnableAdvisor")); //$NON-NLS-1$
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	@Override
	protected void configureToolBar(IToolBarManager tbm) {

		// The named separators are group markers that give other contributions insertion points
		// ahead of the toggle.
		tbm.add(new Separator(getClass().getName()));
		tbm.add(new Separator("renderGroup")); //$NON-NLS-1$
		tbm.add(new Separator("TOGGLE_VIEW")); //$NON-NLS-1$
		tbm.add(getAction("EnableAdvisor")); //$NON-NLS-1$
		tbm.add(mClearOutputAction);
	}

	@Override
	public void dispose() {
		// The viewer can be null if it was never created; the cast holds because createViewer
		// returns an AdvisorViewer, which is a ProblemListener.
		Viewer viewer=getViewer();
		if(viewer!=null)
			WideDebugger.removeProblemListener((ProblemListener)viewer);
		super.dispose();
	}

	protected void updateSelectionDependentActions() {
		// Each stored id is refreshed through updateAction, which skips ids with no action or with
		// actions that do not implement IUpdate.
		Iterator iterator=mSelectionActions.iterator();

		while(iterator.hasNext())
			updateAction((String)iterator.next());
	}

	private void updateAction(String actionId) { 
		IAction action=getAction(actionId);

		if(action instanceof IUpdate)
			((IUpdate)action).update();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getAdapter(Class key) {
		// The find/replace action asks the view for this adapter, so the viewer's target is
		// returned instead of the default lookup.
		if(IFindReplaceTarget.class.equals(key))
			return ((AdvisorViewer)getViewer()).getFindReplaceTarget();
		return super.getAdapter(key);
	}

	protected void updateActions() {
		// Update simple text actions 
		updateAction(ITextEditorActionConstants.FIND);
	}

	/**
	 * Only the text widget's wrap flag changes here; WordWrapAction keeps the preference.
	 */
	public void toggleWordWrap(final boolean wrap) {
		((AdvisorViewer)getViewer()).getTextWidget().setWordWrap(wrap);
	}

	@Override 
	protected void initActionState(IAction action) {
		String actionId=action.getId();

		// The base initialisation is skipped for the enable toggle, whose check state is already
		// set from the advisor preference in its constructor.
		if(!actionId.equals(getAction("EnableAdvisor").getId()))  //$NON-NLS-1$
			super.initActionState(action);

	}
}
