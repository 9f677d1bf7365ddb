/*
 * Builds the tree of the JSP Variables view by dispatching on the element's kind: frame, context,
 * JSP variable or plain debug variable. getChildren, hasChildren and getElements share that
 * dispatch, and any DebugException goes to the optional handler instead of reaching the viewer.
 * Every child handed out is recorded with its parent so that getParent can answer later. The
 * record lasts until the input changes or the provider is disposed. reportActivity has to run on
 * each suspend before the tree is refreshed, because isChanged compares each variable's id with
 * the current activity.
 */
package com.m7.wide.eclipse.debugger.ui.views.jspvariables;

import com.m7.wide.eclipse.debugger.core.JspFrame;
import com.m7.wide.eclipse.debugger.core.JspVariable;
import com.m7.wide.eclipse.debugger.core.JspVariableContext;
import com.m7.wide.eclipse.debugger.ui.views.ContextContentListener;
import com.m7.wide.eclipse.debugger.ui.views.DebugExceptionHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.debug.core.model.IVariable;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Tree content of the JSP Variables view: the input JSP frame has its variable contexts as
 * children, a context its JSP variables, and a variable the variables of its value.
 * <p>
 * Contexts collect their variables in the background and hand them back through
 * fireUpdateContent, which passes them on to the registered ContextContentListeners. Each
 * suspend counts as a new activity: getActivityId tells the contexts whether the variables they
 * collected last are still current, and variables created during the current activity are
 * reported as changed.
 * </p>
 */
public class JspVariablesViewContentProvider implements ITreeContentProvider {

	/**
	 * Current activity; starts at 1 because contexts start with a last collected id of 0.
	 */
	private int mActivityId = 1;

	/**
	 * Whether the current activity came from a breakpoint hit rather than a step or an
	 * evaluation.
	 */
	private boolean mBreakpointActivity = true;

	/**
	 * Parent of each element handed out by getChildren, for getParent.
	 */
	private Map mParentCache = new HashMap(10);

	/**
	 * Listeners told about new context content.
	 */
	private List mListeners = new ArrayList(2);

	/**
	 * Receives the DebugExceptions met while children are computed; may be null.
	 */
	private DebugExceptionHandler mExceptionHandler;

	/**
	 * Creates a content provider reporting child computation failures to the given handler.
	 * 
	 * @param exceptionHandler handler for DebugExceptions, or null to ignore them
	 */
	public JspVariablesViewContentProvider(DebugExceptionHandler exceptionHandler) {
		// May be null; both getChildren and hasChildren check for that before reporting.
		mExceptionHandler = exceptionHandler;
	}

	/**
	 * @see ITreeContentProvider#getChildren(Object)
	 */
	public Object[] getChildren(Object parent) {
		// Stays null for an unknown element kind, for a variable without a value, or when a call
		// throws; the check below turns that into an empty array.
		Object[] children = null;
		try {
			if (parent instanceof JspFrame) {
				children = ((JspFrame)parent).getJspContexts();
			} else if (parent instanceof JspVariableContext) {
				// The context receives this provider, through which it can read getActivityId and
				// later call fireUpdateContent.
				children = ((JspVariableContext)parent).getVariables(this);
			} else if (parent instanceof JspVariable) {
				// Tested before IVariable, so an element of both kinds takes this branch.
				children = getValueChildren(((JspVariable)parent).getValue());
			} else if (parent instanceof IVariable) {
				children = getValueChildren(((IVariable)parent).getValue());
			}
		} catch (DebugException e) {
			// The failure is reported and the element then shows no children, instead of the
			// exception reaching the viewer.
			if (mExceptionHandler != null) {
				mExceptionHandler.handleException(e);
			}
		}
		// JFace expects an array, so every null outcome becomes an empty one.
		if (children == null) {
			return new Object[0];
		}
		// Each child maps to the parent that listed it most recently; an element listed under two
		// parents keeps the last one. Keys compare by the elements' equals and hashCode.
		for (int i = 0; i < children.length; i++) {
			mParentCache.put(children[i], parent);
		}
		return children;
	}

	/**
	 * The variables of a value, or none for a null value.
	 */
	private Object[] getValueChildren(IValue value) throws DebugException {
		// A variable whose value is null has no children.
		if (value == null) {
			return null;
		}
		return value.getVariables();
	}

	/**
	 * @see ITreeContentProvider#getParent(Object)
	 */
	public Object getParent(Object element) {
		// Null for an element never returned by getChildren or getElements, or for one returned
		// before the cache was cleared.
		return mParentCache.get(element);
	}

	/**
	 * Contexts are asked through hasVariables, so their variables are not collected before the
	 * context is expanded.
	 * 
	 * @see ITreeContentProvider#hasChildren(Object)
	 */
	public boolean hasChildren(Object element) {
		// Mirrors the dispatch of getChildren, so the expand arrow agrees with what expanding will
		// show.
		try {
			if (element instanceof JspFrame) {
				return ((JspFrame)element).hasJspContexts();
			}
			if (element instanceof JspVariableContext) {
				return ((JspVariableContext)element).hasVariables();
			}
			IValue value = null;
			if (element instanceof JspVariable) {
				value = ((JspVariable)element).getValue();
			} else if (element instanceof IVariable) {
				value = ((IVariable)element).getValue();
			}
			// False for a null value and for element kinds this provider does not know.
			return value != null && value.hasVariables();
		} catch (DebugException e) {
			if (mExceptionHandler != null) {
				mExceptionHandler.handleException(e);
			}
			// On failure the element is drawn without an expand arrow.
			return false;
		}
	}

	/**
	 * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(Object)
	 */
	public Object[] getElements(Object input) {
		// The top-level contexts get the input frame as their parent in the cache, so getParent of
		// a context returns the frame.
		return getChildren(input);
	}

	/**
	 * A new input makes the cached parents useless.
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(Viewer, Object, Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Cached elements belong to the old input, so they are all dropped, whatever the new input
		// is.
		mParentCache.clear();
	}

	/**
	 * @see org.eclipse.jface.viewers.IContentProvider#dispose()
	 */
	public void dispose() {
		mParentCache.clear();
		// After dispose, fireUpdateContent reaches no listener.
		mListeners.clear();
	}

	/**
	 * Starts a new activity; called for every suspend that is not an implicit evaluation.
	 * 
	 * @param breakpoint whether the suspend came from a breakpoint
	 */
	public void reportActivity(boolean breakpoint) {
		// Example: the first suspend moves the id from 1 to 2, the next from 2 to 3. A context
		// that last collected at 2 sees 3 and knows its variables are stale.
		mActivityId++;
		mBreakpointActivity = breakpoint;
	}

	/**
	 * Returns the id of the current activity.
	 * 
	 * @return the activity id
	 */
	public int getActivityId() {
		return mActivityId;
	}

	/**
	 * A variable counts as changed when it was created during the current activity and that
	 * activity was a step or an evaluation. After a breakpoint hit, or on the first visit of a
	 * frame (id 0), nothing is reported as changed.
	 * 
	 * @param variable a JSP variable of this view
	 * @return whether the variable is new or has a new value since the previous suspend
	 */
	public boolean isChanged(JspVariable variable) {
		// Example: after reportActivity(false) the id is 5. A variable with id 5 is changed and
		// one with id 4 is not. After reportActivity(true) no variable is changed.
		return !mBreakpointActivity && variable.getId() != 0 && variable.getId() == mActivityId;
	}

	/**
	 * Passes newly collected variables of a context to the listeners; called on the display
	 * thread.
	 * 
	 * @param context the context whose variables were collected
	 * @param variables the variables collected
	 */
	public void fireUpdateContent(JspVariableContext context, JspVariable[] variables) {
		// The loop runs over a snapshot, so a listener added during a callback is first told on
		// the next call.
		Object[] listeners = mListeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			((ContextContentListener)listeners[i]).updateContent(context, variables);
		}
	}

	/**
	 * Adds a listener for new context content; adding it twice has no effect.
	 * 
	 * @param listener the listener
	 */
	public void addContextContentListener(ContextContentListener listener) {
		// contains uses equals, so an equal listener is not added again and each listener hears
		// each update once.
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
}
