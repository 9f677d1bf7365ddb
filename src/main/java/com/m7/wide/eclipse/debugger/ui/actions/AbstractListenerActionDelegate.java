package com.m7.wide.eclipse.debugger.ui.actions;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionDelegate2;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * Action delegate that listens for debug events and updates
 * its action when they occur.
 *
 * <p>
 * Clients may subclass this class.
 * </p>
 */
public abstract class AbstractListenerActionDelegate extends AbstractDebugActionDelegate implements IDebugEventSetListener, IActionDelegate2 {

	/**
	 * @see IActionDelegate2#init(IAction)
	 */
	public void init(IAction action) {
	}

	/**
	 * @see IActionDelegate2#runWithEvent(IAction, Event)
	 */
	public void runWithEvent(IAction action, Event event) {
		run(action);
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		super.dispose();
		// Removes the listener added in init, so a disposed delegate stops receiving debug events.
		DebugPlugin.getDefault().removeDebugEventListener(this);
	}

	/*
	 * @see org.eclipse.debug.core.IDebugEventSetListener#handleDebugEvents(org.eclipse.debug.core.DebugEvent[])
	 */
	public void handleDebugEvents(final DebugEvent[] events) {
		// Debug events may arrive off the UI thread. With no window or action there is nothing to
		// update, and without a live shell there is no display to post to.
		if (getWindow() == null || getAction() == null) {
			return;
		}
		Shell shell = getWindow().getShell();
		if (shell == null || shell.isDisposed()) {
			return;
		}
		Runnable r = new Runnable() {
			public void run() {
				// The shell is checked again because it can be disposed between posting this
				// runnable and running it.
				Shell shell = getWindow().getShell();
				if (shell != null && !shell.isDisposed()) {				
					for (int i = 0; i < events.length; i++) {
						// skip events without a source
						if (events[i].getSource() != null) {
							// Events run in array order, and an event with a null source is never
							// handled.
							doHandleDebugEvent(events[i]);
						}
					}
				}
			}
		};
		// asyncExec moves the updates onto the UI thread without making the event dispatcher wait
		// for them.
		shell.getDisplay().asyncExec(r);
	}

	/**
	 * Handles dispatched debug events.
	 * Subclasses should override as required.
	 * 
	 * @param event dispatched event
	 */
	protected void doHandleDebugEvent(DebugEvent event) {
		switch (event.getKind()) {
			case DebugEvent.RESUME:
				// implicit evaluations do not change the action state
				if (event.isEvaluation() && (event.getDetail() & DebugEvent.EVALUATION_IMPLICIT) != 0) {
				} else {
					update(getAction(), getSelection());
				}
				break;
			case DebugEvent.SUSPEND:
				update(getAction(), getSelection());
				break;
			case DebugEvent.CREATE:
				update(getAction(), getSelection());
				break;
			case DebugEvent.TERMINATE:
				update(getAction(), getSelection());
				break;
		}		
	}				

	/**
	 * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		super.init(window);
		DebugPlugin.getDefault().addDebugEventListener(this);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.ui.actions.IDebugActionDelegate#init(org.eclipse.ui.IViewPart)
	 */
	public void init(final IViewPart view) {
		super.init(view);
		DebugPlugin.getDefault().addDebugEventListener(this);
		// Without a window, handleDebugEvents would return early for delegates hosted in a view.
		setWindow(view.getViewSite().getWorkbenchWindow()); //set the window here so the getWindow method can still be used
		Shell shell = view.getSite().getShell();
		if (shell != null) {
			Display display = shell.getDisplay();		
			if (display != null) {
				// The first update is queued for the UI thread, so the action starts in step with
				// the current selection before any debug event arrives.
				display.asyncExec(new Runnable() {
					public void run() {
						update(getAction(), getSelection());
					
		           	}
				});
			}
		}
	}
}
