/*
 * Passes debug events to the streams view. Suspends other than implicit evaluations refresh the
 * view. Resumes other than step starts and evaluations remove the red highlight of new output.
 * Change events refresh the changed variable or the whole view. Through updateForDebugEvents,
 * termination of a DebugTarget clears that target's output. A suspend or resume that is not an
 * evaluation and arrives while the view is hidden marks the view modified, so it reloads when
 * shown.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.ui.views.AbstractDebugEventHandler;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.model.IExpression;
import org.eclipse.debug.core.model.ISuspendResume;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.AbstractDebugView;

public class StreamsViewEventHandler extends AbstractDebugEventHandler {

	public StreamsViewEventHandler(AbstractDebugView view) {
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

	protected void doHandleSuspendEvent(DebugEvent event) {
		if (event.getDetail() != DebugEvent.EVALUATION_IMPLICIT) {
			// A source that is no longer suspended by the time the event is handled is skipped.
			if (event.getSource() instanceof ISuspendResume && !((ISuspendResume)event.getSource()).isSuspended()) {
				return;
			}
			refresh();
		}
	}

	protected void doHandleChangeEvent(DebugEvent event) {
		// STATE changes refresh only an IVariable source. Any other change refreshes everything
		// unless an expression caused it.
		if (event.getDetail() == DebugEvent.STATE) {
			if (event.getSource() instanceof IVariable) {
				refresh(event.getSource());
			}		
		} else if (!(event.getSource() instanceof IExpression)) {
			refresh();
		}
	}

	protected void updateForDebugEvents(DebugEvent[] events) {
		for (int i= 0; i < events.length; i++) {
			DebugEvent event= events[i];
			switch (event.getKind()) {
				case DebugEvent.TERMINATE: 
					doHandleTerminateEvent(event);
					break;

				case DebugEvent.SUSPEND:
				case DebugEvent.RESUME:
					// Only events arriving while the view is hidden are recorded, since a visible
					// view handles them directly.
					if(!isViewVisible()) {
						if(!event.isEvaluation()) {
							getStreamsView().modified();
						}
					}
					break;
			}
		}	
	}
	
	protected void doHandleResumeEvent(DebugEvent event) {
		if (!event.isStepStart() && !event.isEvaluation()) {
			getStreamsView().markNotModified();
		}
	}
	
	protected void doHandleTerminateEvent(DebugEvent event) {
		// Only terminations whose source is a DebugTarget clear the output. Sources of other types
		// are ignored.
		if(event.getSource() instanceof DebugTarget) {
			getStreamsView().cleanUp((DebugTarget)event.getSource());
		}
	}
	
	protected StreamsView getStreamsView() {
		return (StreamsView)getView();
	}
}
