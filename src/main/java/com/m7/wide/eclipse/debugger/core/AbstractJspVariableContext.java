/*
 * Supplies the variable list for one JSP variable context, shown in the JSP variables view. The
 * list is gathered on the debugged Java thread and published on the UI thread. getVariables
 * returns at once with the last published list, or a placeholder variable on the first call, and
 * schedules a DebuggerTask in three hops: DebugPlugin async, then display async, then the Java
 * thread's runnable queue. The most recently created task is the only valid one, so older tasks
 * stop early. Subclasses do the collecting in the abstract getVariables and reuse variables
 * through the name-plus-value cache. updateCurrentJspFrame must set a frame before a task runs,
 * because the task reads mJspFrame.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.ui.views.jspvariables.JspVariablesViewContentProvider;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaThread;

public abstract class AbstractJspVariableContext extends WideDebugElement implements JspVariableContext
{

	/**
	 * True only while the UI runnable is handing a new list to the content provider. A
	 * getVariables call made during that window returns the published list without scheduling
	 * another task.
	 */
	private boolean mUpToDate = false;

	public AbstractJspVariableContext(IDebugTarget target)
	{
		super(target);
	}

	public String getModelIdentifier()
	{
		return WideDebugModel.getModelIdentifier();
	}

	private DebuggerTask mTask;
	private static final String JSP_VARIABLES_CACHE = "JSP_VARIABLES_CACHE";
	private static final String VISIT_FRAME = "VISIT_FRAME: ";

	protected JspVariable[] mVariables;
	protected int mLastId = 0;
	protected JspFrame mJspFrame;
	/**
	 * Weak keys: a cache entry stays only while its VariableKey is strongly reachable. mKeysMap
	 * holds each key as a value under its IValue, so a key lives as long as that IValue does.
	 */
	private Map mKeysMap = new WeakHashMap();
	private Map mVarsMap = new WeakHashMap();

	public JspVariable[] getVariables(final JspVariablesViewContentProvider contentProvider)
	{
		// This placeholder is returned when nothing has been published yet.
		JspVariable[] result = new JspVariable[] { new TemporaryJspVariable(getDebugTarget()) };

		synchronized (this)
		{
			if (mUpToDate && mVariables != null)
			{
				return mVariables;
			}

			// Any published list is returned straight away while the refresh runs in the
			// background.
			if (mVariables != null)
			{
				result = mVariables;
			}

			// Assigning mTask makes any earlier task invalid, because isValid compares identity
			// with mTask.
			mTask = new DebuggerTask()
			{
				public void run()
				{
					try
					{
						String attribute = VISIT_FRAME + getLabel();
						// The frame attribute is keyed by this context's label, so each context
						// marks its own first visit to a given frame.
						boolean visited = ((Boolean) mJspFrame.getAttribute(attribute, Boolean.FALSE)).booleanValue();
						int id = contentProvider.getActivityId();

						// Optimizations
						{
							// If the provider's activity id equals the id of the last collection,
							// nothing is collected. Example: last run with id 3, asked again with
							// id 3, so it returns.
							if (id == mLastId)
								return;

							if (!visited)
							{
								mJspFrame.setAttribute(attribute, Boolean.TRUE);
								// On the first visit to a frame the id passed on is 0, whatever
								// the provider reported.
								id = 0;
							}
						}

						// A newer getVariables call has replaced this task, so its work is
						// dropped.
						if (!isValid())
						{
							return;
						}

						JspVariable[] result = null;
						DebuggerTask task = null;
						// The current task is read under the lock and passed to the subclass,
						// which can then call isValid while it walks the attributes.
						synchronized (AbstractJspVariableContext.this)
						{
							task = mTask;
						}

						/*
						* lock the original Java thread while collecting the variables
						*/
						synchronized (mJspFrame.getOriginalFrame().getThread())
						{
							result = getVariables(mJspFrame, id, task);
						}
						// null from the subclass means it gave up, for example because the frame
						// resumed or the task was superseded.
						if (!isValid() || result == null)
						{
							return;
						}

						final JspVariable[] variables = result;

						// The id is recorded before the UI update runs, so a repeat request with
						// the same id is skipped even if publishing has not happened yet.
						mLastId = id;
						Helper.getDisplay().asyncExec(new Runnable()
						{
							public void run()
							{
								try
								{
									synchronized (AbstractJspVariableContext.this)
									{
										// Compared by identity, element by element; when the same
										// objects come back in the same order, no update is fired.
										boolean same = mVariables != null && mVariables.length == variables.length;

										if (same)
										{
											for (int i = 0; i < mVariables.length; i++)
											{
												if (mVariables[i] != variables[i])
												{
													same = false;
													break;
												}
											}
										}
										if (same)
											return;
										mVariables = variables;
										mUpToDate = true;
									}
									// Fired outside the lock, so the provider may call
									// getVariables again and get the just-published list while
									// mUpToDate is still true.
									if (variables != null)
									{
										contentProvider.fireUpdateContent(AbstractJspVariableContext.this, variables);
									}
								} finally
								{
									// Resetting in finally means the next request after this
									// update schedules a fresh collection.
									synchronized (AbstractJspVariableContext.this)
									{
										mUpToDate = false;
									}
								}
							}
						});
					} catch (DebugException e)
					{
						WideDebugger.log(e);
					}
				}

				public boolean isValid()
				{
					synchronized (AbstractJspVariableContext.this)
					{
						return mTask == this;
					}
				}
			};

			// Captured in a final local so the inner runnables queue this exact task even if mTask
			// changes meanwhile.
			final DebuggerTask task = mTask;

			Runnable postEventDispatch = new Runnable()
			{
				public void run()
				{
					Runnable postEventProcess = new Runnable()
					{
						public void run()
						{
							((IJavaThread) mJspFrame.getOriginalFrame().getThread()).queueRunnable(task);
						}
					};

					Helper.getDisplay().asyncExec(postEventProcess);
				}
			};

			// The chain runs on DebugPlugin's async queue, then the display thread, and finally
			// the debugged Java thread via queueRunnable.
			DebugPlugin.getDefault().asyncExec(postEventDispatch);
		}

		return result;
	}

	protected abstract JspVariable[] getVariables(JspFrame frame, int id, DebuggerTask task) throws DebugException;

	private Map getVariableCache()
	{
		return mVarsMap;
	}

	public void updateCurrentJspFrame(JspFrame frame)
	{
		mJspFrame = frame;
	}

	protected void cacheVariable(VariableKey key, JspVariable variable)
	{
		mKeysMap.put(key.mValue, key);
		getVariableCache().put(key, variable);
	}

	protected void cacheAll(List vars) throws DebugException
	{
		// The cache is cleared and refilled from the given list only, so variables missing from
		// the latest round drop out.
		getVariableCache().clear();
		for (int i = 0; i < vars.size(); i++)
		{
			JspVariableImpl var = (JspVariableImpl) vars.get(i);
			// Every element must be a JspVariableImpl whose key is a VariableKey, or the casts
			// throw.
			cacheVariable((AbstractJspVariableContext.VariableKey) var.getKey(), var);
		}
	}

	protected JspVariable fromCache(VariableKey key)
		{
		return (JspVariable) getVariableCache().get(key);
		}

	/**
	 * Identifies a variable by attribute name together with its debug value. Two keys are equal
	 * only when the names match and the values are equal, so the same name with a different value
	 * object gives a new key. Name and value must be non-null, because equals and hashCode call
	 * methods on both. hashCode adds the two hashes, which stays consistent with equals.
	 */
	protected static class VariableKey
	{
		private final IValue mValue;
		private final String mName;

		VariableKey(String name, IValue value) throws DebugException
		{
			mName = name;
			mValue = value;
		}

		public boolean equals(Object o)
		{
			if (o == this)
				return true;

			if (!(o instanceof VariableKey))
				return false;

			VariableKey key = (VariableKey) o;

			return mName.equals(key.mName) && mValue.equals(key.mValue);
		}

		public int hashCode()
		{
			return mName.hashCode() + mValue.hashCode();
		}
	}
}
