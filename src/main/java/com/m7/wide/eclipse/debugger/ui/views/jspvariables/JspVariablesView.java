/*
 * Shows the variables of the JSP frame selected in the Debug view as a tree above a read-only
 * detail pane. setViewerInput changes the tree's input only when a different single JspFrame, or
 * none, is selected. It saves the old frame's expanded state in mExpandedStates and restores the
 * new frame's state. Selecting a variable fills the detail pane through populateDetailPane, which
 * computes the text in the background. The JspVariablesViewEventHandler installed in createViewer
 * handles debug events, and clearExpandedVariables drops the saved states for a given thread,
 * target or frame.
 */
package com.m7.wide.eclipse.debugger.ui.views.jspvariables;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.JspFrame;
import com.m7.wide.eclipse.debugger.core.JspVariable;
import com.m7.wide.eclipse.debugger.ui.JspVariablesViewModelPresentation;
import com.m7.wide.eclipse.debugger.ui.views.AbstractDebugEventHandlerView;
import com.m7.wide.eclipse.debugger.ui.views.DebugExceptionHandler;
import com.m7.wide.eclipse.debugger.ui.views.ViewerState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.debug.ui.IValueDetailListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.INullSelectionListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The JSP Variables view (com.m7.nitrox.JspVariableView): the variable contexts of the JSP frame
 * selected in the Debug view, as a tree, above a detail pane showing the value of the selected
 * variable.
 */
public class JspVariablesView extends AbstractDebugEventHandlerView
		implements ISelectionListener, INullSelectionListener, DebugExceptionHandler {

	/**
	 * Splits the tree from the detail pane; the page control of this view.
	 */
	private SashForm mSashForm;

	/**
	 * Read-only text viewer showing the detail of the selected value.
	 */
	private TextViewer mDetailViewer;

	/**
	 * Label provider of the tree; also computes the details.
	 */
	private JspVariablesViewModelPresentation mModelPresentation;

	/**
	 * Content provider of the tree.
	 */
	private JspVariablesViewContentProvider mContentProvider;

	/**
	 * Expanded elements and selection of each frame shown before, restored when the frame is
	 * shown again.
	 */
	private Map mExpandedStates = new HashMap(10);

	/**
	 * @see org.eclipse.debug.ui.AbstractDebugView#createViewer(Composite)
	 */
	protected Viewer createViewer(Composite parent) {
		mSashForm = new SashForm(parent, SWT.VERTICAL);

		JspVariablesViewer viewer = new JspVariablesViewer(mSashForm, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		mContentProvider = new JspVariablesViewContentProvider(this);
		mModelPresentation = new JspVariablesViewModelPresentation();
		viewer.setContentProvider(mContentProvider);
		viewer.setLabelProvider(mModelPresentation);
		// Hash lookup lets the tree find an element's item by equals and hashCode when a single
		// element is refreshed.
		viewer.setUseHashlookup(true);
		mContentProvider.addContextContentListener(viewer);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Any change of the tree's selection, including one caused by a new input,
				// recomputes the detail.
				populateDetailPane();
			}
		});

		mDetailViewer = new TextViewer(mSashForm, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		mDetailViewer.setDocument(new Document());
		mDetailViewer.setEditable(false);
		mDetailViewer.getTextWidget().setFont(JFaceResources.getFont("org.eclipse.debug.ui.DetailPaneFont")); //$NON-NLS-1$
		// The tree gets two thirds of the height and the detail pane one third.
		mSashForm.setWeights(new int[] {2, 1});

		// Other workbench parts and contributed actions see the selected variables through the
		// site.
		getSite().setSelectionProvider(viewer);
		// Listens only to the Debug view; dispose removes this listener.
		getSite().getPage().addSelectionListener(IDebugUIConstants.ID_DEBUG_VIEW, this);
		// Installed last, once the viewer exists.
		setEventHandler(new JspVariablesViewEventHandler(this));
		return viewer;
	}

	/**
	 * The sash holding tree and detail pane is the page shown by this view.
	 * 
	 * @see org.eclipse.debug.ui.AbstractDebugView#getDefaultControl()
	 */
	protected Control getDefaultControl() {
		return mSashForm;
	}

	/**
	 * Takes the current Debug view selection.
	 * 
	 * @see org.eclipse.debug.ui.AbstractDebugView#createActions()
	 */
	protected void createActions() {
		// Relies on the viewer already existing, since setViewerInput does nothing while getViewer
		// is null.
		setInitialContent();
	}

	/**
	 * Shows the frame currently selected in the Debug view, if any.
	 */
	protected void setInitialContent() {
		ISelection selection = getSite().getPage().getSelection(IDebugUIConstants.ID_DEBUG_VIEW);
		if (selection instanceof IStructuredSelection) {
			setViewerInput((IStructuredSelection)selection);
		}
	}

	/**
	 * @see org.eclipse.debug.ui.AbstractDebugView#getHelpContextId()
	 */
	protected String getHelpContextId() {
		return null;
	}

	/**
	 * @see org.eclipse.debug.ui.AbstractDebugView#fillContextMenu(IMenuManager)
	 */
	protected void fillContextMenu(IMenuManager menu) {
		menu.add(new Separator(IDebugUIConstants.EMPTY_VARIABLE_GROUP));
		menu.add(new Separator(IDebugUIConstants.VARIABLE_GROUP));
		menu.add(new Separator(IDebugUIConstants.RENDER_GROUP));
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}

	/**
	 * @see org.eclipse.debug.ui.AbstractDebugView#configureToolBar(IToolBarManager)
	 */
	protected void configureToolBar(IToolBarManager tbm) {
		tbm.add(new Separator(getClass().getName()));
		tbm.add(new Separator(IDebugUIConstants.RENDER_GROUP));
		tbm.add(new Separator("TOGGLE_VIEW")); //$NON-NLS-1$
	}

	/**
	 * Follows the Debug view selection while the view is visible; becomesVisible catches up with
	 * what was missed while hidden.
	 * 
	 * @see ISelectionListener#selectionChanged(IWorkbenchPart, ISelection)
	 */
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (!isAvailable() || !isVisible()) {
			return;
		}
		// A null selection empties the view, like any selection without a single JSP frame. A
		// selection that is not structured is ignored.
		if (selection == null) {
			setViewerInput(StructuredSelection.EMPTY);
		} else if (selection instanceof IStructuredSelection) {
			setViewerInput((IStructuredSelection)selection);
		}
	}

	/**
	 * Shows the single selected JSP frame; any other selection empties the view. The expanded
	 * state of the frame shown before is kept, and the state kept for the new frame is restored.
	 * 
	 * @param ssel a Debug view selection
	 */
	public void setViewerInput(IStructuredSelection ssel) {
		Object frame = null;
		// Example: one selected JspFrame gives that frame. Two frames, a thread or a frame that is
		// not a JSP frame give null, which empties the tree.
		if (ssel.size() == 1 && ssel.getFirstElement() instanceof JspFrame) {
			frame = ssel.getFirstElement();
		}
		JspVariablesViewer viewer = (JspVariablesViewer)getViewer();
		if (viewer == null) {
			return;
		}
		Object current = viewer.getInput();
		// Compared by identity, not equals: reselecting the same frame object leaves the tree, its
		// expansion and the detail pane as they are.
		if (current == frame) {
			return;
		}
		if (current != null) {
			// Saved under the old frame before setInput replaces the tree. This is the only put
			// into the map, and clearExpandedVariables is the only place entries are removed.
			mExpandedStates.put(current, new ViewerState(viewer));
		}
		viewer.setInput(frame);
		if (frame != null) {
			// A frame shown before gets its expansion and selection back; a frame with no saved
			// state is shown as setInput leaves it.
			ViewerState state = (ViewerState)mExpandedStates.get(frame);
			if (state != null) {
				state.restoreState(viewer);
			}
		}
		// Brings the pane in line with the new input, which also clears it when the tree has been
		// emptied.
		populateDetailPane();
	}

	/**
	 * Forgets the expanded states kept for frames of the given thread or debug target, or for the
	 * given frame itself.
	 * 
	 * @param source the source of a terminate event
	 */
	public void clearExpandedVariables(Object source) {
		Iterator frames = mExpandedStates.keySet().iterator();
		while (frames.hasNext()) {
			Object key = frames.next();
			// Example: a thread as source removes the states of all its frames, and a debug target
			// as source removes those of every thread in it. A key identical to the source is
			// removed as well. Iterator.remove avoids a ConcurrentModificationException while
			// walking the keys.
			if (key == source) {
				frames.remove();
			} else if (key instanceof IStackFrame) {
				IStackFrame frame = (IStackFrame)key;
				if (frame.getThread() == source || frame.getDebugTarget() == source) {
					frames.remove();
				}
			}
		}
	}

	/**
	 * Shows the detail of the single selected variable's value in the detail pane; with no such
	 * selection the pane is emptied. The detail is computed in the background and shown only if
	 * the selection has not changed meanwhile.
	 */
	public void populateDetailPane() {
		if (!isAvailable() || mDetailViewer == null) {
			return;
		}
		final IDocument document = mDetailViewer.getDocument();
		// Kept final so the background result can be checked against it later.
		final IStructuredSelection selection = (IStructuredSelection)getViewer().getSelection();
		IValue value = null;
		if (selection.size() == 1) {
			Object element = selection.getFirstElement();
			try {
				// JspVariable is tested first, so such an element is read through its own
				// getValue.
				if (element instanceof JspVariable) {
					value = ((JspVariable)element).getValue();
				} else if (element instanceof IVariable) {
					value = ((IVariable)element).getValue();
				}
			} catch (DebugException e) {
				// After a failure, value stays null, so the pane is emptied below.
				handleException(e);
			}
		}
		// No single selected variable, a failed read or a null value all clear the pane.
		if (value == null) {
			document.set(""); //$NON-NLS-1$
			return;
		}
		mModelPresentation.computeDetail(value, new IValueDetailListener() {
			public void detailComputed(IValue computedValue, final String result) {
				// The result is applied on the display thread through the view's asyncExec.
				asyncExec(new Runnable() {
					public void run() {
						// A late result is dropped: if another element is now selected, or the
						// view is gone, the document is left alone. A null detail is shown as
						// empty text.
						if (isAvailable() && selection.equals(getViewer().getSelection())) {
							document.set(result == null ? "" : result); //$NON-NLS-1$
						}
					}
				});
			}
		});
	}

	/**
	 * Switches word wrap of the detail pane.
	 * 
	 * @param on whether long lines wrap
	 */
	public void toggleDetailPaneWordWrap(boolean on) {
		if (mDetailViewer != null) {
			mDetailViewer.getTextWidget().setWordWrap(on);
		}
	}

	/**
	 * Failures reading variables are logged; the tree shows what could be read.
	 * 
	 * @see DebugExceptionHandler#handleException(DebugException)
	 */
	public void handleException(DebugException ex) {
		// Only logs; populateDetailPane then empties the pane for the variable that failed.
		WideDebugger.log(ex);
	}

	/**
	 * Catches up with the Debug view selection missed while hidden, then lets the event handler
	 * refresh.
	 * 
	 * @see AbstractDebugEventHandlerView#becomesVisible()
	 */
	protected void becomesVisible() {
		// Taken before super so that the handler's replay of a missed suspend, and its refresh,
		// act on the frame selected now.
		setInitialContent();
		super.becomesVisible();
	}

	/**
	 * @see org.eclipse.ui.IWorkbenchPart#dispose()
	 */
	public void dispose() {
		// The tree disposes its content and label providers itself.
		getSite().getPage().removeSelectionListener(IDebugUIConstants.ID_DEBUG_VIEW, this);
		// The selection listener is already removed when super.dispose also disposes the event
		// handler.
		super.dispose();
	}
}
