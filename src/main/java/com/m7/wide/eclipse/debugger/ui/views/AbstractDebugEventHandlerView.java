/*
 * Ties an AbstractDebugEventHandler's life to the view. Visibility changes are passed on after the
 * view's own handling, and disposing the view disposes the handler so it stops listening.
 */
package com.m7.wide.eclipse.debugger.ui.views;

import org.eclipse.debug.ui.AbstractDebugView;

/**
 * Debug view that owns an event handler: the handler is told when the view is shown or hidden
 * and is disposed with the view.
 */
public abstract class AbstractDebugEventHandlerView extends AbstractDebugView {

	/**
	 * The handler updating this view; null until setEventHandler is called.
	 */
	private AbstractDebugEventHandler mEventHandler;

	/**
	 * Sets the handler that updates this view.
	 * 
	 * @param eventHandler the event handler
	 */
	protected void setEventHandler(AbstractDebugEventHandler eventHandler) {
		mEventHandler = eventHandler;
	}

	/**
	 * Disposes the event handler together with the view.
	 * 
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	public void dispose() {
		super.dispose();
		// The null checks cover subclasses that never call setEventHandler.
		if (mEventHandler != null) {
			mEventHandler.dispose();
		}
	}

	/**
	 * @see AbstractDebugView#becomesVisible()
	 */
	protected void becomesVisible() {
		// The handler's replay and refresh follow the view's own handling of becoming visible.
		super.becomesVisible();
		if (mEventHandler != null) {
			mEventHandler.viewBecomesVisible();
		}
	}

	/**
	 * @see AbstractDebugView#becomesHidden()
	 */
	protected void becomesHidden() {
		super.becomesHidden();
		if (mEventHandler != null) {
			mEventHandler.viewBecomesHidden();
		}
	}
}
