/*
 * Passes debug events to the JSP variables view. doHandleDebugEvents dispatches suspend, resume
 * and change events, and updateForDebugEvents handles terminate events. A resume that is neither a
 * step start nor an evaluation empties the viewer input. A suspend reports activity to the content
 * provider, refreshes the view and fills the detail pane. A terminate drops the remembered
 * expanded variables for the event source.
 */
package com.m7.wide.eclipse.debugger.ui.views.jspvariables;

import com.m7.wide.eclipse.debugger.ui.views.AbstractDebugEventHandler;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class JspVariablesViewEventHandler extends AbstractDebugEventHandler {
	/**
	 * Constructs an event handler on the given view.
	 */
	public JspVariablesViewEventHandler(AbstractDebugView view) {
		super(view);
	}

	protected void doHandleDebugEvents(DebugEvent[] events) {
		for (int i= 0; i < events.length; i++) {
			DebugEvent event= events[i];
			switch (event.getKind()) {
				case DebugEvent.SUSPEND: 
					doHandleSuspendEvent(event);
					break;
				case DebugEvent.RESUME:
					doHandleResumeEvent(event);
					break;
				case DebugEvent.CHANGE: 
					doHandleChangeEvent(event);
					break;
			}
		}
	}

	protected void updateForDebugEvents(DebugEvent[] events) {
		for (int i= 0; i < events.length; i++) {
			DebugEvent event= events[i];
			switch (event.getKind()) {
				case DebugEvent.TERMINATE: 
					doHandleTerminateEvent(event);
					break;
			}
		}	
	}
	
	protected void doHandleResumeEvent(DebugEvent event) {
		if (!event.isStepStart() && !event.isEvaluation()) {
			getVariablesView().setViewerInput(StructuredSelection.EMPTY);
		}
	}
	
	private JspVariablesViewContentProvider getJspVariablesContentProvider(Viewer viewer) {
		// Requires the viewer to be a TreeViewer whose content provider is a
		// JspVariablesViewContentProvider, or the casts throw ClassCastException.
		return (JspVariablesViewContentProvider)((TreeViewer)viewer).getContentProvider();
	}
	
	protected void doHandleTerminateEvent(DebugEvent event) {
		getVariablesView().clearExpandedVariables(event.getSource());
	}
	
	protected void doHandleSuspendEvent(DebugEvent event) {
		// Suspends with detail EVALUATION_IMPLICIT cause no refresh and no detail-pane update.
		if (event.getDetail() != DebugEvent.EVALUATION_IMPLICIT) {
			// A source that is no longer suspended by the time the event is handled is skipped.
			if (event.getSource() instanceof ISuspendResume && !((ISuspendResume)event.getSource()).isSuspended()) {
				return;
			}
			Viewer viewer = getVariablesView().getViewer();
			if (viewer instanceof JspVariablesViewer) {
				// Activity is reported as true only when a breakpoint caused the suspend.
				getJspVariablesContentProvider(viewer).reportActivity(event.getDetail() == DebugEvent.BREAKPOINT);
			}
			refresh();
			getVariablesView().populateDetailPane();					

		}
	}
	
	protected void doHandleChangeEvent(DebugEvent event) {
		// STATE changes refresh only the changed variable, and only when the source is an
		// IVariable. Any other change refreshes the whole view unless an expression caused it.
		if (event.getDetail() == DebugEvent.STATE) {
			if (event.getSource() instanceof IVariable) {
				refresh(event.getSource());
			}		
		} else if (!(event.getSource() instanceof IExpression)) {
			refresh();
		}
	}
	
	protected JspVariablesView getVariablesView() {
		return (JspVariablesView)getView();
	}
	
	/**
	 * @see AbstractDebugEventHandler#viewBecomesVisible()
	 */
	protected void viewBecomesVisible() {
		super.viewBecomesVisible();
		// The detail pane is filled again each time the view is shown.
		getVariablesView().populateDetailPane();
	}
}
