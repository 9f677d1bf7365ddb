/*
 * Shows output collected from a JSP frame selected in the Debug view. A selection change calls
 * setViewerInput, which checks the server's SUPPORT_STREAMS property and creates a CollectorTask.
 * At most one runnable is queued on the frame's Java thread at a time. A newer selection
 * invalidates and replaces mTask, and the queued runnable keeps looping until it has run the
 * latest task. Tasks report through StreamsCallback. On the UI thread it either highlights text
 * appended to the previous output in red or replaces the text, with an optional italic message
 * prefix. mTask is read and written only under the view's monitor. The text state is changed in UI
 * runnables and reset by cleanOutput and cleanUp.
 */
package com.m7.wide.eclipse.debugger.ui.views.streams;

import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.core.JavaFrame;
import com.m7.wide.eclipse.debugger.core.JspFrame;
import org.eclipse.ui.console.actions.TextViewerAction;
import com.m7.wide.eclipse.debugger.ui.preferences.SwtUtil;
import com.m7.wide.eclipse.debugger.ui.views.AbstractDebugEventHandler;
import com.m7.wide.eclipse.debugger.ui.views.AbstractDebugEventHandlerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.text.IFindReplaceTarget;
import org.eclipse.jface.text.ITextOperationTarget;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.INullSelectionListener;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.texteditor.FindReplaceAction;
import org.eclipse.ui.texteditor.ITextEditorActionConstants;
import org.eclipse.ui.texteditor.IUpdate;

public class StreamsView extends AbstractDebugEventHandlerView 
		implements ISelectionListener, INullSelectionListener {

	/**
	 * Keys under which createActions registers the two text actions. The one named for copy is
	 * also the only selection-dependent action.
	 */
	public static final String ADVISOR_COPY_ACTION= ITextEditorActionConstants.SELECT_ALL + ".Streams"; //$NON-NLS-1$
	public static final String ADVISOR_SELECT_ALL_ACTION= ITextEditorActionConstants.COPY + ".Streams"; //$NON-NLS-1$
	public static final String ADVISOR_CLEAR_ACTION= ITextEditorActionConstants.DELETE + ".Streams"; //$NON-NLS-1$
	
	private static final String HELP_ID= "advisor_view_help_id"; //$NON-NLS-1$
			
	/**
	 * Ids of the actions that updateSelectionDependentActions refreshes. createActions adds only
	 * ADVISOR_COPY_ACTION.
	 */
	private List mSelectionActions= new ArrayList(3);
		
	private ClearOutputAction mClearOutputAction;
	
	/**
	 * Task that the queued debuggee-thread runnable should run next. It is null when no runnable
	 * is pending, and it is accessed only under the view's monitor.
	 */
	CollectorTask mTask = null;
	/**
	 * Frame whose output was shown last. A new callback compares against it to decide whether the
	 * text continues the earlier output.
	 */
	private JspFrame mLastFrame;
	/**
	 * Red range over the text appended by the last update, or null if there is none.
	 */
	private StyleRange mLastRange;
	/**
	 * Italic range over mMessage at offset 0 of the widget, or null when no message is shown.
	 */
	private StyleRange mMessageStyleRange;
	/**
	 * Output text last shown, without the message prefix.
	 */
	private String mData = ""; //$NON-NLS-1$
	/**
	 * Prefix shown before the output. It is either empty or the enable-streams message.
	 */
	private String mMessage = ""; //$NON-NLS-1$
	/**
	 * Set by modified() while the view is hidden, so that becomesVisible reloads the content.
	 */
	private boolean mModified;
	
	protected Viewer createViewer(Composite parent) {
		StreamsViewer viewer = new StreamsViewer(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.createContextMenu(this);
		SwtUtil.setHelp(viewer.getControl(), HELP_ID);
		// Listens only to Debug view selections. dispose removes this listener.
		getSite().getPage().addSelectionListener(IDebugUIConstants.ID_DEBUG_VIEW, this);
		setEventHandler(createEventHandler());
		return viewer;
	}
	
	/**
	 * Resets every piece of output state and strips all style ranges from the widget while holding
	 * the monitor. Unlike cleanUp, it does not check which target the last frame belongs to.
	 */
	protected void cleanOutput() {
		synchronized (this) {
			mTask = null;
			mLastFrame = null;
			mData = ""; //$NON-NLS-1$
			mMessage = ""; //$NON-NLS-1$
			mModified = false;
			mMessageStyleRange = null;
			mLastRange = null;
			StyledText text = ((StreamsViewer)getViewer()).getTextWidget();
			if(!text.isDisposed()) {
				int count = text.getCharCount();
				text.replaceStyleRanges(0, count, new StyleRange[0]);
			}
		}
	}
	
	protected void cleanUp(DebugTarget target) {
		synchronized (this) {
			// Only state from the terminating target is discarded. Output shown for another
			// target's frame is kept.
			if (mLastFrame != null && mLastFrame.getDebugTarget() != target) {
				return;
			}
			mTask = null;
			mLastFrame = null;
			mData = ""; //$NON-NLS-1$
			mMessage = ""; //$NON-NLS-1$
			mMessageStyleRange = null;
			markNotModified();
		}
	}
	
	protected void markNotModified() {
		if (mLastRange != null) {
			Display display = getViewer().getControl().getDisplay();
			// The widget is touched only inside asyncExec, so callers need not be on the UI
			// thread.
			display.asyncExec(new Runnable() {
				public void run() {
					// Checked again because mLastRange can be cleared between scheduling and
					// running.
					if (mLastRange != null) {
						StyledText text = ((StreamsViewer)getViewer()).getTextWidget();
						if(!text.isDisposed()) {
							text.replaceStyleRanges(mLastRange.start, mLastRange.length, new StyleRange[0]);
						}
						mLastRange = null;
					}
				}
			});
		}
	}
	
	protected AbstractDebugEventHandler createEventHandler() {
		return new StreamsViewEventHandler(this);
	}

	protected void createActions() {
		mClearOutputAction= new ClearOutputAction(this);
			
		TextViewerAction action= new TextViewerAction((ITextViewer)getViewer(), ITextOperationTarget.SELECT_ALL);
		action.configureAction(StreamsMessages.getString("StreamsView.Select_&All"), "", ""); //$NON-NLS-1$
		setAction(ADVISOR_SELECT_ALL_ACTION, action);
		
		action= new TextViewerAction((ITextViewer)getViewer(), ITextOperationTarget.COPY);
		action.configureAction(StreamsMessages.getString("StreamsView.&Copy"), "", ""); //$NON-NLS-1$
		setAction(ADVISOR_COPY_ACTION, action);

		// FindReplaceAction reads its labels from this bundle under the find_replace_action. key
		// prefix.
		ResourceBundle bundle = ResourceBundle.getBundle("com.m7.wide.eclipse.debugger.ui.views.streams.StreamsMessages");
		setAction(ITextEditorActionConstants.FIND, new FindReplaceAction(bundle, "find_replace_action.", this)); //$NON-NLS-1$
		
		mSelectionActions.add(ADVISOR_COPY_ACTION);

		updateAction(ITextEditorActionConstants.FIND);
		
		// Loads the current Debug view selection once the actions exist.
		setInitialContent();
	}
	
	protected void setInitialContent() {
		ISelection selection= getSite().getPage().getSelection(IDebugUIConstants.ID_DEBUG_VIEW);
		// Empty or non-structured selections leave the output unchanged.
		if (selection instanceof IStructuredSelection && !selection.isEmpty()) {
			setViewerInput((IStructuredSelection) selection);
		}
	}

	protected String getHelpContextId() {
		return null;
	}

	protected void fillContextMenu(IMenuManager menu) {
		((StreamsViewer)getViewer()).fillDetailContextMenu(this, menu);
		menu.add(mClearOutputAction);
		menu.add(new Separator("TOGGLE_VIEW"));
		menu.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
	}
	
	protected void configureToolBar(IToolBarManager tbm) {
		tbm.add(new Separator(getClass().getName()));
		tbm.add(new Separator(IDebugUIConstants.RENDER_GROUP));
		tbm.add(new Separator("TOGGLE_VIEW"));
		tbm.add(mClearOutputAction);
	}
	
	public void dispose() {
		getSite().getPage().removeSelectionListener(IDebugUIConstants.ID_DEBUG_VIEW, this);
		super.dispose();
	}

	protected void updateSelectionDependentActions() {
		Iterator iterator= mSelectionActions.iterator();
		while (iterator.hasNext())
			updateAction((String)iterator.next());
	}
	
	private void updateAction(String actionId) {
		IAction action= getAction(actionId);
		if (action instanceof IUpdate)
			((IUpdate) action).update();
	}
	
	/**
	 * Find/replace works on the viewer's text. All other adapter requests go to the superclass.
	 */
	public Object getAdapter(Class adapter) {
		if (IFindReplaceTarget.class.equals(adapter))
			return ((StreamsViewer)getViewer()).getFindReplaceTarget();
		return super.getAdapter(adapter);
	}
	
	protected void updateActions() {
		updateAction(ITextEditorActionConstants.FIND);
	}

	public void toggleWordWrap(boolean on) {
		StreamsViewer viewer = (StreamsViewer)getViewer();
		viewer.getTextWidget().setWordWrap(on);
	}
	
	/**
	 * Initializes the state of every action except the enable-streams action.
	 */
	protected void initActionState(IAction action) {
		String actionID = action.getId();

		// Requires an action registered as EnableStreams. Its id is compared with the given
		// action's id, and only a match skips the default initialisation.
		if (!actionID.equals(getAction("EnableStreams").getId())) {
			super.initActionState(action);
		}
		return;
	}

	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// Selections are ignored while the view is unavailable or hidden. A reload on becoming
		// visible happens only if modified() was called in the meantime.
		if(!isAvailable() || !isVisible()) {
			return;
		}

		if (selection == null) {
			// A null selection becomes an empty one, which leaves the output unchanged because
			// only a single JspFrame is processed.
			setViewerInput(new StructuredSelection());
		} else if (selection instanceof IStructuredSelection) {
			setViewerInput((IStructuredSelection) selection);
		}
	}
	
	protected void setViewerInput(final IStructuredSelection ssel) {
		JavaFrame frame = null;
		// Only a selection of exactly one JspFrame starts collection.
		if (ssel.size() == 1) {
			Object next = ssel.getFirstElement();
			if (next instanceof JspFrame) {
				final JspFrame jspFrame = (JspFrame)next;
				
				IDebugTarget target = jspFrame.getDebugTarget();
				if(target instanceof DebugTarget) {
					// A missing SUPPORT_STREAMS property counts as false and shows the
					// not-supported message. Targets that are not DebugTarget skip this check.
					Boolean bool = (Boolean)((DebugTarget)target).getDebugConfig().getServerConfiguration().getProperty("SUPPORT_STREAMS", Boolean.FALSE);
					if(!bool.booleanValue()) {
						notSupported();
						return;
					}
				}
					
				synchronized (this) {
					CollectorTask task = CollectorTaskFactory.collectorTask((JspFrame)next, new StreamsCallback());
					// With no pending task, a new runnable is queued on the frame's Java thread.
					// Otherwise the pending task is marked invalid and replaced, and the runnable
					// already queued picks up the new one.
					if (mTask == null) {
						mTask = task;
						IThread thread = ((JspFrame)next).getOriginalFrame().getThread();
						IJavaThread jthread = (IJavaThread)thread.getAdapter(IJavaThread.class);
						
						// Runs the current task on the debuggee thread until no newer task has replaced it
						jthread.queueRunnable(new Runnable() {
							public void run() {
								// reset stays true if the loop exits by an exception. The finally
								// block then clears mTask, so the next selection can queue a new
								// runnable.
								boolean reset = true;
								try {
									CollectorTask task;
									do {
										synchronized (StreamsView.this) {
											task = mTask;
										}
										if(task != null) {
											try {
												synchronized (jspFrame.getOriginalFrame().getThread()) {
													task.run();
												}
											}
											catch (DebugException e) {
												WideDebugger.log(e);
											}
										}
										else {
											WideDebugger.log("!!! Unexpected state !!!"); //$NON-NLS-1$
										}
									} while(done(task));
									reset = false;
								} finally {
									if(reset) {
										WideDebugger.log("!!! Unexpected state !!!");
										synchronized (StreamsView.this) {
											mTask = null;
										}
									}
								}
							}
							
							// Ends the loop only when the task just run is still current. Clearing
							// mTask under the monitor here means a selection arriving afterwards
							// queues a fresh runnable.
							public boolean done(CollectorTask task) {
								synchronized (StreamsView.this) {
									if(task == mTask) {
										mTask = null;
										return false;
									}
									return true;
								}
							}
						});					
					}
					else {
						mTask.setValid(false);
						mTask = task;
					}
				}
			} 
		}
	}

	private void notSupported() {
		Display display = getViewer().getControl().getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				StyledText text = ((StreamsViewer)getViewer()).getTextWidget();
				// The message is written only while the widget holds fewer than 5 characters, so
				// existing output is not overwritten.
				if (!text.isDisposed() && text.getText().length() < 5) {
					String message = StreamsMessages.getString("StreamsNotSupported.text");
					text.setText(message);
					text.setStyleRange(mesageStyleRange(message));
				}
			}
		});
	}
	
	/**
	 * Passes collected text to the UI thread. There, done chooses between appending with a red
	 * highlight, leaving the text, or replacing it.
	 */
	class StreamsCallback implements OutputClallback {
		public void done(final JspFrame jspFrame, final String frameText) {
			Display display = getViewer().getControl().getDisplay();
			display.asyncExec(new Runnable() {
				public void run() {
					try {
						StyledText textWidget = ((StreamsViewer)getViewer()).getTextWidget();
						if(!textWidget.isDisposed()) {
							int count = mData.length();
							if(mLastRange != null) {
								  // The old red highlight is removed before deciding, so at most
								  // one appended range is ever marked.
								  textWidget.replaceStyleRanges(mLastRange.start, mLastRange.length, new StyleRange[0]);
							}
							int l = frameText.length();
							int nCount = Math.min(l, count);
							int min = Math.min(100, nCount);
							// Compares at most the first 100 characters of the old and new output.
							// Example: old text of 250 characters and new text of 300 give min
							// 100. If those prefixes match for the same frame, the last 50
							// characters are shown in red.
							String oldPrefix = mData.substring(0, min);
							String newPrefix = frameText.substring(0, min);
														
							// The frame counts as the same when it is the identical JspFrame or
							// wraps the same original frame.
							boolean bool = (jspFrame == mLastFrame) || (mLastFrame != null &&	jspFrame.getOriginalFrame() == mLastFrame.getOriginalFrame());
														
							if(bool && oldPrefix.equals(newPrefix))	{
								if(count < frameText.length()) {
									String appendix = frameText.substring(count);
									mData = frameText;
									textWidget.setText(mMessage + frameText);
									mLastRange = new StyleRange();
									// Offsets include mMessage, because the widget shows the
									// message before the data.
									mLastRange.start = count + mMessage.length();
									mLastRange.length = appendix.length();
									mLastRange.foreground = textWidget.getDisplay().getSystemColor(SWT.COLOR_RED);
								
									textWidget.setStyleRange(mLastRange);
								}
								else if(count == frameText.length()) {
									// Equal length leaves the text untouched, without a highlight.
									mLastRange = null;
								}
								else {
									// Shorter output with a matching prefix replaces the text
									// without a highlight.
									mLastRange = null;
									mData = frameText;
									textWidget.setText(mMessage + frameText);
								}
							}
							else {
								mLastRange = null;
								// A different frame or a changed prefix replaces the text, and
								// formatMessage decides the prefix first.
								formatMessage(textWidget, bool);
								mData = frameText;
								textWidget.setText(mMessage + frameText);
							}
							mLastFrame = jspFrame;
							// Puts the caret at the end of the text.
							textWidget.setSelection(textWidget.getCharCount(), textWidget.getCharCount());
							if(mMessageStyleRange != null) {
								// The message range is applied again after the text has been set.
								textWidget.setStyleRange(mMessageStyleRange);
							}
						}
					} catch (RuntimeException e) {
						// Runtime errors are logged, so a failed update does not escape the UI
						// runnable.
						WideDebugger.log(e);
					}
				}

				private void formatMessage(StyledText textWidget, boolean bool) {
					// The enable-streams message is set only when the same frame produced output
					// that does not extend the earlier output, earlier output existed and no
					// message is shown yet. In every other case the message and its range are
					// removed.
					if(bool && mData != null && mData.length() > 0 && mMessage.length() == 0) {
						mMessage = StreamsMessages.getString("EnableOutStreamMessage"); //$NON-NLS-1$
						if(mMessageStyleRange != null) {
							textWidget.replaceStyleRanges(mMessageStyleRange.start, mMessageStyleRange.length, new StyleRange[0]);
						}
						mMessageStyleRange = mesageStyleRange(mMessage);
					}
					else {
						if(mMessageStyleRange != null) {
							textWidget.replaceStyleRanges(mMessageStyleRange.start, mMessageStyleRange.length, new StyleRange[0]);
							mMessageStyleRange = null;
						}
						mMessage = ""; //$NON-NLS-1$
					}
				}
			});
		}
	}

	protected void becomesHidden() {
		super.becomesHidden();
		// Cleared on hiding, so only events seen while hidden mark the view modified.
		mModified = false;
	}
	
	protected void becomesVisible() {
		super.becomesVisible();
		// Reloads from the current Debug view selection only if a suspend or resume arrived while
		// the view was hidden.
		if(mModified) {
			setInitialContent();
		}
	}

	public void modified() {
		mModified = true;
	}

	private StyleRange mesageStyleRange(String message) {
		StyleRange range = new StyleRange();
		// Starts at offset 0 because the message is always placed at the start of the widget text.
		range.start = 0;
		range.length = message.length();
		range.fontStyle = SWT.ITALIC;
		return range;
	}
}
