/*
 * Connects a debug view to the debug plug-in's event stream. The constructor registers the handler
 * and dispose removes it, so a handler that is never disposed stays registered. handleDebugEvents
 * re-queues each event set with the view's asyncExec, where doHandleDebugEvents and
 * updateForDebugEvents run. AbstractDebugEventHandlerView calls viewBecomesVisible and
 * viewBecomesHidden, and viewBecomesVisible replays the suspend set kept in mMissedSuspend and
 * then refreshes.
 */
package com.m7.wide.eclipse.debugger.ui.views;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.ui.AbstractDebugView;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Listens for debug events on behalf of a debug view and hands them to the view on the display
 * thread. Events are processed while the view is visible; the last suspend that arrived while
 * it was hidden is processed when it becomes visible. updateForDebugEvents sees every event
 * set, visible or not.
 */
public abstract class AbstractDebugEventHandler implements IDebugEventSetListener {

	/**
	 * The view this handler updates.
	 */
	private AbstractDebugView mView;

	/**
	 * The last event set holding a suspend that arrived while the view was hidden; null when
	 * there is none. Read and written on the display thread.
	 */
	private DebugEvent[] mMissedSuspend;

	/**
	 * Registers this handler as a debug event listener for the given view.
	 * 
	 * @param view the view this handler updates
	 */
	public AbstractDebugEventHandler(AbstractDebugView view) {
		mView = view;
		// Listening starts here and lasts until dispose.
		DebugPlugin.getDefault().addDebugEventListener(this);
	}

	/**
	 * Moves the event set onto the display thread. Nothing is queued while the view has no
	 * viewer, and the check is repeated on the display thread because the view can be disposed
	 * in between.
	 * 
	 * @see IDebugEventSetListener#handleDebugEvents(DebugEvent[])
	 */
	public void handleDebugEvents(final DebugEvent[] events) {
		if (!isAvailable()) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				if (isAvailable()) {
					// Example: while the view is hidden, a suspend set A, a resume set B and a
					// suspend set C arrive. Only C is kept and B is dropped; the refresh in
					// viewBecomesVisible covers what B changed.
					if (isViewVisible()) {
						doHandleDebugEvents(events);
					} else if (hasSuspend(events)) {
						mMissedSuspend = events;
					}
					// Runs for every set that reaches the display thread, including sets skipped
					// above, as long as the view is still available.
					updateForDebugEvents(events);
				}
			}
		};
		// The listener returns at once; events is final so the runnable can read the same array
		// later.
		getView().asyncExec(r);
	}

	/**
	 * Tells whether the event set holds a suspend.
	 */
	private static boolean hasSuspend(DebugEvent[] events) {
		// An empty set has no suspend, and a single SUSPEND event anywhere marks the whole set.
		for (int i = 0; i < events.length; i++) {
			if (events[i].getKind() == DebugEvent.SUSPEND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Handles the given events while the view is visible; called on the display thread.
	 * 
	 * @param events the debug event set
	 */
	protected abstract void doHandleDebugEvents(DebugEvent[] events);

	/**
	 * Called on the display thread for every event set after doHandleDebugEvents, whether the
	 * view is visible or not. Does nothing by default.
	 * 
	 * @param events the debug event set
	 */
	protected void updateForDebugEvents(DebugEvent[] events) {
	}

	/**
	 * Refreshes the given element of a structured viewer; any other viewer is refreshed as a
	 * whole.
	 * 
	 * @param element the element to refresh
	 */
	protected void refresh(Object element) {
		Viewer viewer = getViewer();
		// A null viewer, as before the viewer is created, is ignored.
		if (viewer instanceof StructuredViewer) {
			((StructuredViewer)viewer).refresh(element);
		} else if (viewer != null) {
			viewer.refresh();
		}
	}

	/**
	 * Refreshes the whole viewer.
	 */
	protected void refresh() {
		Viewer viewer = getViewer();
		if (viewer != null) {
			viewer.refresh();
		}
	}

	/**
	 * Stops listening for debug events.
	 */
	public void dispose() {
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	/**
	 * Returns the view this handler updates.
	 * 
	 * @return the view
	 */
	protected AbstractDebugView getView() {
		return mView;
	}

	/**
	 * Returns the view's viewer, or null before it is created.
	 * 
	 * @return the viewer of the view
	 */
	protected Viewer getViewer() {
		return getView().getViewer();
	}

	/**
	 * True while the view has a viewer whose control is not disposed.
	 * 
	 * @return whether the view can be updated
	 */
	protected boolean isAvailable() {
		return getView().isAvailable();
	}

	/**
	 * True while the view is visible in its page.
	 * 
	 * @return whether the view is visible
	 */
	protected boolean isViewVisible() {
		return getView().isVisible();
	}

	/**
	 * Called when the view becomes visible. Events that arrived while it was hidden were not
	 * handled: the last suspend among them is handled now, as the view would have handled it,
	 * and the viewer is refreshed.
	 */
	protected void viewBecomesVisible() {
		DebugEvent[] missed = mMissedSuspend;
		// Cleared before handling so the set is replayed only once; a later call with nothing
		// missed only refreshes.
		mMissedSuspend = null;
		if (missed != null) {
			doHandleDebugEvents(missed);
		}
		// Refreshes even when no suspend was missed, to show what dropped non-suspend sets
		// changed.
		refresh();
	}

	/**
	 * Called when the view becomes hidden. Does nothing by default.
	 */
	protected void viewBecomesHidden() {
	}
}
