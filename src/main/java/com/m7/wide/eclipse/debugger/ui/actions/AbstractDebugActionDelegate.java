/*
 * Gives the debugger's actions one way to enable and run. The workbench calls one of the init
 * methods, then selectionChanged(IAction, ISelection), which records the proxy action. After that,
 * both selection paths feed update, which stores the selection in mSelection and sets the
 * enablement. run reads that stored selection, so the action works on what the last update saw.
 * Subclasses supply doAction and may narrow isEnabledFor and give the error texts.
 */
package com.m7.wide.eclipse.debugger.ui.actions;

import com.m7.wide.eclipse.debugger.WideDebugger;

import java.util.Iterator;

import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IViewActionDelegate;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Action delegate for a workbench window or a view that applies doAction to each element of the
 * selection it follows. A window delegate follows the Debug view selection; a view delegate
 * follows its view's selection. The action is enabled when the selection is not empty and
 * isEnabledFor accepts every element. Failures of doAction are collected and shown in one error
 * dialog.
 */
public abstract class AbstractDebugActionDelegate implements IWorkbenchWindowActionDelegate, IViewActionDelegate, ISelectionListener {

	/**
	 * The proxy action this delegate works for; known after the first selection change.
	 */
	private IAction mAction;

	/**
	 * The view this delegate belongs to, when it is a view action.
	 */
	private IViewPart mViewPart;

	/**
	 * The window this delegate works in.
	 */
	private IWorkbenchWindow mWindow;

	/**
	 * The selection the action applies to.
	 */
	private IStructuredSelection mSelection = StructuredSelection.EMPTY;

	/**
	 * Follows the Debug view selection of the window.
	 * 
	 * @see IWorkbenchWindowActionDelegate#init(IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		// The window is stored first, so getShell and dispose can reach it even when the page
		// lookup below finds nothing.
		setWindow(window);
		IWorkbenchPage page = window.getActivePage();
		if (page != null) {
			// Seeds the selection from the Debug view at once, so run has elements before any
			// change notification arrives; enablement is still set only by update.
			ISelection selection = page.getSelection(IDebugUIConstants.ID_DEBUG_VIEW);
			if (selection instanceof IStructuredSelection) {
				mSelection = (IStructuredSelection)selection;
			}
		}
		// Registered for one part id, so only Debug view selections reach
		// selectionChanged(IWorkbenchPart, ISelection); dispose removes this same registration.
		window.getSelectionService().addSelectionListener(IDebugUIConstants.ID_DEBUG_VIEW, this);
	}

	/**
	 * @see IViewActionDelegate#init(IViewPart)
	 */
	public void init(IViewPart view) {
		// A view delegate registers no listener; its selection arrives only through the IAction
		// form of selectionChanged.
		mViewPart = view;
	}

	/**
	 * Stops following the Debug view selection.
	 * 
	 * @see IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		if (mWindow != null) {
			mWindow.getSelectionService().removeSelectionListener(IDebugUIConstants.ID_DEBUG_VIEW, this);
		}
		// With the selection dropped, a run after dispose iterates over nothing.
		mSelection = StructuredSelection.EMPTY;
	}

	/**
	 * Applies doAction to every element of the selection that isEnabledFor accepts, under a busy
	 * cursor. DebugExceptions do not stop the loop; they are reported together afterwards.
	 * 
	 * @see org.eclipse.ui.IActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// Copied into a final local, so the Runnable works on the selection as it was when run
		// started, even if update replaces mSelection meanwhile.
		final IStructuredSelection selection = getSelection();
		// A MultiStatus with no children is OK and takes on an error severity only when a failing
		// status is merged into it, so the isOK test below tells whether any element failed.
		final MultiStatus status = new MultiStatus(WideDebugger.getUniqueIdentifier(), DebugException.REQUEST_FAILED, getStatusMessage(), null);
		BusyIndicator.showWhile(Display.getCurrent(), new Runnable() {
			public void run() {
				Iterator elements = selection.iterator();
				while (elements.hasNext()) {
					Object element = elements.next();
					try {
						// Each element is checked again and a rejected one is skipped rather than
						// failed. Example: with three elements where the second throws, the first
						// and third still run and the status ends with one child.
						if (isEnabledFor(element)) {
							doAction(element);
						}
					} catch (DebugException e) {
						status.merge(e.getStatus());
					}
				}
			}
		});
		if (!status.isOK()) {
			Shell shell = getShell();
			// With no shell to parent a dialog, the failures go to the plug-in log instead.
			if (shell != null) {
				ErrorDialog.openError(shell, getErrorDialogTitle(), getErrorDialogMessage(), status);
			} else {
				WideDebugger.log(status);
			}
		}
	}

	/**
	 * The shell of the window, or of the view's site, or null.
	 */
	private Shell getShell() {
		if (mWindow != null) {
			return mWindow.getShell();
		}
		if (mViewPart != null) {
			return mViewPart.getSite().getShell();
		}
		return null;
	}

	/**
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// This is the only place the proxy action is captured; until it runs, getAction returns
		// null and update ignores Debug view changes.
		setAction(action);
		update(action, selection);
	}

	/**
	 * Follows a Debug view selection change in a window.
	 * 
	 * @see ISelectionListener#selectionChanged(IWorkbenchPart, ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		update(getAction(), selection);
	}

	/**
	 * Takes the selection and enables the action for it; a selection that is not structured
	 * disables the action. Does nothing before the action is known.
	 * 
	 * @param action the proxy action
	 * @param selection the new selection
	 */
	protected void update(IAction action, ISelection selection) {
		if (action == null) {
			return;
		}
		if (selection instanceof IStructuredSelection) {
			mSelection = (IStructuredSelection)selection;
			// Enablement and the elements that run later both come from the same stored selection.
			action.setEnabled(getEnableStateForSelection(mSelection));
		} else {
			mSelection = StructuredSelection.EMPTY;
			action.setEnabled(false);
		}
	}

	/**
	 * True when the selection is not empty and every element is accepted by isEnabledFor.
	 * 
	 * @param selection the selection
	 * @return whether the action can run on the selection
	 */
	protected boolean getEnableStateForSelection(IStructuredSelection selection) {
		// An empty selection disables the action, although the loop below would accept it.
		if (selection.isEmpty()) {
			return false;
		}
		Iterator elements = selection.iterator();
		while (elements.hasNext()) {
			// One rejected element disables the whole action: if a subclass accepts only one kind
			// of element, a selection mixing kinds gives false.
			if (!isEnabledFor(elements.next())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the action can run on the element; true by default.
	 * 
	 * @param element a selected element
	 * @return whether doAction applies to the element
	 */
	protected boolean isEnabledFor(Object element) {
		return true;
	}

	/**
	 * Performs the action on one selected element.
	 * 
	 * @param element a selected element
	 * @throws DebugException if the action fails on the element
	 */
	protected abstract void doAction(Object element) throws DebugException;

	/**
	 * Message of the status that collects the failures.
	 * 
	 * @return the status message
	 */
	protected String getStatusMessage() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Message of the dialog reporting failures.
	 * 
	 * @return the error dialog message
	 */
	protected String getErrorDialogMessage() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Title of the dialog reporting failures.
	 * 
	 * @return the error dialog title
	 */
	protected String getErrorDialogTitle() {
		return ""; //$NON-NLS-1$
	}

	/**
	 * Returns the selection the action applies to.
	 * 
	 * @return the current selection, never null
	 */
	protected IStructuredSelection getSelection() {
		return mSelection;
	}

	/**
	 * Returns the proxy action, or null before the first selection change.
	 * 
	 * @return the action
	 */
	protected IAction getAction() {
		return mAction;
	}

	/**
	 * Sets the proxy action.
	 * 
	 * @param action the action
	 */
	protected void setAction(IAction action) {
		mAction = action;
	}

	/**
	 * Returns the view of a view action, or null.
	 * 
	 * @return the view
	 */
	protected IViewPart getView() {
		return mViewPart;
	}

	/**
	 * Returns the window this delegate works in, or null.
	 * 
	 * @return the window
	 */
	protected IWorkbenchWindow getWindow() {
		return mWindow;
	}

	/**
	 * Sets the window this delegate works in.
	 * 
	 * @param window the window
	 */
	protected void setWindow(IWorkbenchWindow window) {
		mWindow = window;
	}
}
