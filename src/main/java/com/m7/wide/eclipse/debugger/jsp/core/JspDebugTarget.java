/*
 * Wraps an existing Eclipse debug target so that JSP-aware thread proxies, stack frames and
 * breakpoints appear in the debug model in its place. The constructor builds the line-map and
 * breakpoint managers and registers this object as a platform debug event filter and breakpoint
 * listener. It then builds proxies for the threads that already exist, fires CREATE and schedules
 * a resume. Events from the wrapped target flow through filterDebugEvents, are grouped by source,
 * and go to this target, a DebuggerThread proxy or a stack frame proxy; only events that no proxy
 * takes are handed back. Proxies live in mThreads under the instance lock, and a TERMINATE event
 * triggers cleanUp, which undoes the registrations. Most control and state queries are forwarded
 * to the wrapped target.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.bea.workshop.wls.core.server.CorePlugin;
import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.core.DebugTarget;
import com.m7.wide.eclipse.debugger.core.Eclipse3ExceptionListener;
import com.m7.wide.eclipse.debugger.core.ErrorPageHandler;
import com.m7.wide.eclipse.debugger.core.ExceptionListener;
import com.m7.wide.eclipse.debugger.core.Helper;
import com.m7.wide.eclipse.debugger.core.JavaFrame;
import com.m7.wide.eclipse.debugger.core.JspBreakpoint;
import com.m7.wide.eclipse.debugger.core.WideDebugConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventFilter;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IStepFilters;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdi.TimeoutException;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * 
 * 
 * An IDebugTarget implementation that proxies another IDebugTarget.
 * Keeps a set of active threads.
 * Creates IThread proxies for each IThread in active while handling events
 * (which are firest by the proxied debugger target)
 */
public class JspDebugTarget extends JspDebugElement implements DebugTarget, IDebugEventFilter, IPropertyChangeListener, IStepFilters
{
  public static final String VM_VERSION = "VM_VERSION";
  /**
   * Maps each original IThread to its DebuggerThread proxy; reads and writes go through
   * getWideThread, threadTerminated, cleanUp and getModelThreads, which all hold the instance
   * lock.
   */
  private Map mThreads = new HashMap();
  private final IDebugTarget mOriginalDebugTarget;
  private final JspLineMapManager mJspLineMapManager;
  private final ServerConfiguration mServerConfig;
  private final JspBreakpointManager mBreakpointManager;
  private final DebugConfiguration mDebugConfig;
  private final JspServices mJspServices;
  private final ILaunch mLaunch;
  private final ExceptionListener mExceptionListener;
  private static final Log mLog = LogMgr.getLog("debugger.core");
  private ErrorPageHandler mErrorPageHandler;


  /**
   * Create a JspDebugTarget that proxies the given debug target
   */
  public JspDebugTarget(DebugConfiguration debugConfig, ServerConfiguration serverConfig, final ILaunch launch, IDebugTarget debugTarget, final Map attributes) throws CoreException
  {
    // The parent element is null because this is the root of the model; getDebugTarget returns
    // this object instead.
    super(null);
    assert debugTarget != null;
    mJspServices = serverConfig.getJspServices(debugConfig);
    // Caller attributes are copied first, so the DEBUG_CONFIG, APPLICATION_SERVER and manager
    // entries set below replace any entries with the same keys.
    mPropertyMap.putAll(attributes);
    mOriginalDebugTarget = debugTarget;
    mLaunch = launch;
    mDebugConfig = debugConfig;
    mServerConfig = serverConfig;
    setAttribute("DEBUG_CONFIG", debugConfig);
    setAttribute("APPLICATION_SERVER", serverConfig);
    // Both managers receive this object while construction is still running, and each is also
    // stored as an attribute so other elements can find it by key.
    mJspLineMapManager = new JspLineMapManager(this);
    setAttribute("LINE_MAP_MANAGER", mJspLineMapManager);
    mBreakpointManager = new JspBreakpointManager(this);
    setAttribute("BREAKPOINT_MANAGER", mBreakpointManager);
    // From here on the breakpoint manager receives workspace breakpoint changes; cleanUp removes
    // it again.
    DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener(mBreakpointManager);
    // After this call every platform debug event passes through filterDebugEvents, including
    // events from unrelated targets, which are returned untouched.
    DebugPlugin.getDefault().addDebugEventFilter(this);
    // Only threads that exist now get proxies here; threads started later get one lazily when
    // their first event reaches getWideThread.
    initThreads();
    WideDebugger.addPropertyListener(this);
    mExceptionListener = new Eclipse3ExceptionListener(this);
    mErrorPageHandler = new ErrorPageHandler(this);
    fireEvent( new DebugEvent(this, DebugEvent.CREATE));
    // The resume is posted to the display thread, so it runs after this constructor returns.
    resumeTarget();
    // The ACTIVE flag is set last and is cleared again by terminate and cleanUp.
    mDebugConfig.setProperty("ACTIVE", Boolean.TRUE);
  }

  public IProcess getProcess()
  {
    return getOriginalDebugTarget().getProcess();
  }

  /**
   * @see IDebugTarget#getThreads()
   */
  public IThread[] getThreads() throws DebugException
  {
    Collection threads = getModelThreads();
    // Returns a snapshot of the proxies rather than the original threads, while hasThreads asks
    // the wrapped target, so the two can briefly disagree.
    return (IThread[]) (IThread[]) threads.toArray(new IThread[threads.size()]);
  }

  /**
   * @see IDebugTarget#hasThreads()
   * mJspDebugTarget.hasThreads() delegated to mOriginalDebugTarget.hasThreads()
   */
  public boolean hasThreads() throws DebugException
  {
    return getOriginalDebugTarget().hasThreads();
  }

  /**
   * @see IDebugTarget#getName()
   */
  public String getName() throws DebugException
  {
    return getOriginalDebugTarget().getName();
  }

  /**
   * @see IDebugTarget#supportsBreakpoint
   */
  public boolean supportsBreakpoint(IBreakpoint breakpoint)
  {
    // JSP breakpoints are always claimed here; any other breakpoint is accepted only if the
    // wrapped target supports it.
    return breakpoint instanceof JspBreakpoint || getOriginalDebugTarget().supportsBreakpoint(breakpoint);
  }

  /**
   * @see IDebugTarget#canTerminate()
   * mJspDebugTarget.canTerminate() delegated to mOriginalDebugTarget.canTerminate()
   */
  public boolean canTerminate()
  {
    return getOriginalDebugTarget().canTerminate();
  }

  /**
   * @see IDebugTarget#isTerminated
   * mJspDebugTarget.isTerminated() delegated to mOriginalDebugTarget.isTerminated()
   */
  public boolean isTerminated()
  {
    return getOriginalDebugTarget().isTerminated();
  }

  /**
   * mJspDebugTarget.terminate() delegated to mOriginalDebugTarget.terminate()
   * @see IDebugTarget#terminate()
   */
  public void terminate() throws DebugException
  {
    // The flag is cleared before forwarding, so it is false even if the wrapped terminate throws.
    mDebugConfig.setProperty("ACTIVE", Boolean.FALSE);
    getOriginalDebugTarget().terminate();
  }

  /**
   * @see IDebugTarget#canResume()
   * mJspDebugTarget.canResume() delegated to mOriginalDebugTarget.canResume()
   */
  public boolean canResume()
  {
    return getOriginalDebugTarget().canResume();
  }

  /**
   * mJspDebugTarget.canSuspend() delegated to mOriginalDebugTarget.canSuspend()
   * @see IDebugTarget#canSuspend()
   */
  public boolean canSuspend()
  {
    return getOriginalDebugTarget().canSuspend();
  }

  /**
   * mJspDebugTarget.isSuspended() delegated to mOriginalDebugTarget.isSuspended()
   * @see IDebugTarget#isSuspended()
   */
  public boolean isSuspended()
  {
    return getOriginalDebugTarget().isSuspended();
  }

  /**
   * mJspDebugTarget.resume() delegated to mOriginalDebugTarget.resume()
   * @see IDebugTarget#resume()
   */
  public void resume() throws DebugException
  {
    getOriginalDebugTarget().resume();
  }

  /**
   * mJspDebugTarget.suspend() delegated to mOriginalDebugTarget.suspend()
   * @see IDebugTarget#suspend()
   */
  public void suspend() throws DebugException
  {
    getOriginalDebugTarget().suspend();
  }

  /**
   * @see IBreakpointListener
   */
  public void breakpointAdded(IBreakpoint breakpoint)
  {
    // A CoreException from isRegistered is logged only at debug level; JDI timeouts and any other
    // exception go to the plugin log as errors, so the listener never throws.
    try
    {
      // Only breakpoints that are not registered are passed on to the original target.
      if (breakpoint.isRegistered() == false)
      {
        getOriginalDebugTarget().breakpointAdded(breakpoint);
      }
    }
    catch (CoreException e)
    {
      mLog.debug(e);
    }
    catch (TimeoutException e)
    {
      // Catch a jdi timeout while creating the breakpoint.
      CorePlugin.getLevelLog().log(
        CorePlugin.createErrorStatus(
          "JspDebugTarget exception",
          e));
    }
    catch(Exception e)
    {
      // Catch all other exceptions.
      CorePlugin.getLevelLog().log(
        CorePlugin.createErrorStatus(
          "JspDebugTarget exception",
          e));
    }
  }

  /**
   * @see IBreakpointListener
   */
  public void breakpointRemoved(IBreakpoint breakpoint, IMarkerDelta delta)
  {
    // Unlike breakpointAdded, only CoreException is caught here, so runtime exceptions from the
    // wrapped target propagate to the caller.
    try
    {
      // see breakpointAdded
      if (breakpoint.isRegistered() == false)
      {
        getOriginalDebugTarget().breakpointRemoved(breakpoint, delta);
      }
    }
    catch (CoreException e)
    {
      mLog.debug(e);
    }
  }

  /**
   * @see IBreakpointListener
   */
  public void breakpointChanged(IBreakpoint breakpoint, IMarkerDelta delta)
  {
    try
    {
      // see breakpointAdded
      if (breakpoint.isRegistered() == false)
      {
        getOriginalDebugTarget().breakpointChanged(breakpoint, delta);
      }
    }
    catch (CoreException e)
    {
      mLog.debug(e);
    }
  }

  /**
   * @see IDebugTarget#canDisconnect()
   * mJspDebugTarget.canDisconnect() delegated to mOriginalDebugTarget.canDisconnect()
   */
  public boolean canDisconnect()
  {
    return getOriginalDebugTarget().canDisconnect();
  }

  /**
   * @see IDebugTarget#disconnect()
   * mJspDebugTarget.disconnect() delegated to mOriginalDebugTarget.disconnect()
   */
  public void disconnect() throws DebugException
  {
    getOriginalDebugTarget().disconnect();
  }

  /**
   * @see IDebugTarget#isDisconnected()
   * mJspDebugTarget.isDisconnected() delegated to mOriginalDebugTarget.isDisconnected()
   */
  public boolean isDisconnected()
  {
    return getOriginalDebugTarget().isDisconnected();
  }

  /**
   * mJspDebugTarget.supportsStorageRetrieval() delegated to mOriginalDebugTarget.supportsStorageRetrieval()
   * @see IDebugTarget#supportsStorageRetrieval()
   */
  public boolean supportsStorageRetrieval()
  {
    return getOriginalDebugTarget().supportsStorageRetrieval();
  }

  /**
   * @see IDebugTarget#getMemoryBlock(long, long)
   * mJspDebugTarget.getMemoryBlock(long, long) delegated to mOriginalDebugTarget.getMemoryBlock(long, long)
   */
  public IMemoryBlock getMemoryBlock(long startAddress, long length) throws DebugException
  {
    return getOriginalDebugTarget().getMemoryBlock(startAddress, length);
  }

  /**
   * @see IDebugEventFilter#filterDebugEvents(DebugEvent[])
   */
  public DebugEvent[] filterDebugEvents(DebugEvent[] events)
  {
    // Only the first event is checked for its source type and target, and the whole array is
    // treated as belonging to the same target as that event.
    if (events != null && events.length >= 1)
    {
      DebugEvent event = events[0];
      if (!(event.getSource() instanceof IDebugElement))
      {
        return events;
      }
      for (int i = 0; i < events.length; i ++)
      {
        mLog.debug("Event: " + events[i]);
      }
      // only filter our original debug target
      if (((IDebugElement) event.getSource()).getDebugTarget() != getOriginalDebugTarget())
      {
        return events;
      }

      // for each thread, stack frame, process,
      // filter the events accordingly
      // for unfiltered events, refire
      List unfilteredEvents = new ArrayList();
      // Grouping lets each element handle all its events from this batch in one call; the group
      // order is that of a HashMap, not the original order.
      Iterator groupedEvents = groupEvents(events);
      while (groupedEvents.hasNext())
      {
        List eventList = (List) groupedEvents.next();
        DebugEvent[] eventSet = new DebugEvent[eventList.size()];
        eventSet = (DebugEvent[]) (DebugEvent[]) eventList.toArray(eventSet);
        Object source = eventSet[0].getSource();
        if (source instanceof IDebugTarget)
        {
          // handleDebugEvents also refires these events, so they are not added to the returned
          // set.
          handleDebugEvents(eventSet);
        }
        else if (source instanceof IThread)
        {
          // The proxy is created on demand; it is null for terminated or non-Java threads, and
          // then these events are neither handled nor returned.
          DebuggerThread thread = getWideThread((IThread) source);
          if (thread != null)
          {
            thread.handleDebugEvents(eventSet);
          }
        }
        else if (source instanceof IStackFrame)
        {
          IStackFrame stackFrame = (IStackFrame) source;
          DebuggerThread thread = getWideThread(stackFrame.getThread());
          // A frame whose proxy cannot be found is passed back unchanged; if the thread itself has
          // no proxy the events are dropped.
          JavaStackFrame wideStackFrame = null;
          if (thread != null)
          {
            try
            {
              wideStackFrame = thread.getModelStackFrame(stackFrame);
            }
            catch (DebugException e)
            {
              // ignore thread possibly terminated
              mLog.debug(e.getMessage(), e);
            }
            if (wideStackFrame != null)
            {
              wideStackFrame.handleDebugEvents(eventSet);
            }
            else
            {
              unfilteredEvents.addAll(eventList);
            }
          }
        }
        else
        {
          // Events from any other source, such as a process, are returned for normal delivery.
          unfilteredEvents.addAll(eventList);
        }
      }
      if (unfilteredEvents.isEmpty())
      {
        // A null result tells the platform that every event was consumed. Example: a SUSPEND from
        // a thread with a proxy plus a CHANGE from the process yields an array holding just the
        // CHANGE.
        return null;
      }
      else
      {
        return (DebugEvent[]) (DebugEvent[]) unfilteredEvents.toArray(new DebugEvent[unfilteredEvents.size()]);
      }
    }
    return events;
  }

  /**
   * @see org.eclipse.debug.core.model.IDebugElement#getLabel()
   */
  public String getLabel()
  {
    return null;
  }

  /**
   * @see org.eclipse.debug.core.model.IDebugElement#getDebugTarget()
   */
  public IDebugTarget getDebugTarget()
  {
    return this;
  }

  /**
   * @see org.eclipse.debug.core.model.IDebugElement#getLaunch()
   */
  public ILaunch getLaunch()
  {
    return mLaunch;
  }

  /**
   * @return the IDebugTarget that we are proxing
   */
  public IDebugTarget getOriginalDebugTarget()
  {
    return mOriginalDebugTarget;
  }

  /**
   * @return the IJavaDebugTarget proxied
   */
  public IJavaDebugTarget getOriginalJavaDebugTarget()
  {
    // Returns null when the wrapped target does not adapt to IJavaDebugTarget.
    return (IJavaDebugTarget) mOriginalDebugTarget.getAdapter(IJavaDebugTarget.class);
  }

  public ApplicationServer getAppServer()
  {
    return mServerConfig.getServer();
  }

  public DebugConfiguration getDebugConfig()
  {
    return mDebugConfig;
  }

  public ServerConfiguration getServerConfiguration()
  {
    return mServerConfig;
  }

  /**
   * @param thread to get corresponding DebuggerThread of
   * @return the corresponding Wide IThread proxy to the given IThread
   */
  protected synchronized DebuggerThread getWideThread(IThread thread)
  {
    // First lookup creates and caches the proxy; a null result is not cached, so a later lookup
    // for the same thread tries again.
    DebuggerThread wideThread = (DebuggerThread) mThreads.get(thread);
    if (wideThread == null)
    {
      wideThread = createThread(thread);
    }
    return wideThread;
  }

  /**
   * Does not lock on its own; getWideThread and initThreads hold the instance lock when they reach
   * it.
   */
  protected DebuggerThread createThread(IThread thread)
  {
    // Terminated threads get no proxy, so late events from a dead thread do not re-add it to the
    // map.
    if (thread.isTerminated())
    {
      return null;
    }
    IJavaThread javaThread = (IJavaThread) thread.getAdapter(IJavaThread.class);
    if (javaThread == null)
    {
      return null;
    }
    DebuggerThread wideThread = new DebuggerThread(this, javaThread);
    mThreads.put(thread, wideThread);
    return wideThread;
  }

  /**
   * Clean up when thread terminated
   */
  public synchronized void threadTerminated(IThread thread)
  {
    mThreads.remove(thread);
  }

  /**
   * Clean up when process terminated
   */
  protected void cleanUp()
  {
    // Listeners are removed first so no further events or preference changes arrive while the
    // managers are being torn down.
    WideDebugger.removePropertyListener(this);
    mDebugConfig.setProperty("ACTIVE", Boolean.FALSE);
    DebugPlugin.getDefault().removeDebugEventFilter(this);
    DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener(mBreakpointManager);
    synchronized(this)
    {
      mThreads.clear();
    }
    mBreakpointManager.cleanUp();
    mJspLineMapManager.cleanUp();
    ((WideDebugConfiguration) mDebugConfig).cleanUp();
    mExceptionListener.cleanUp();
    mErrorPageHandler.cleanUp();
    ApplicationServerManager.getInstance().deactivate(mServerConfig);
    // notify the launches that they are removed
    if (mLaunch instanceof Launch)
    {
      ((Launch)mLaunch).launchRemoved(mLaunch);
    }
    else
    {
      assert false;
    }

    // The wrapped target's launch is notified as well, because it can be a different launch object
    // from mLaunch.
    ILaunch tempLaunch = mOriginalDebugTarget.getLaunch();
    if (tempLaunch instanceof Launch)
    {
      ((Launch)tempLaunch).launchRemoved(tempLaunch);
    }
    else
    {
      assert false;
    }
  }

  /**
   * Groups the debug events that occurred in the same event set (have the same source element).
   *
   * @param events the events to be grouped
   * @return events grouped by source
   */
  private Iterator groupEvents(DebugEvent[] events)
  {
    // Events are keyed by source with equals and hashCode, and each list keeps the relative order
    // of its events. Example: A1, B1, A2 become the lists [A1, A2] and [B1].
    Map groupedEvents = new HashMap();
    int n = events.length;
    for (int i = 0; i < n; i++)
    {
      Object source = events[i].getSource();
      List list = (List) groupedEvents.get(source);
      if (list == null)
      {
        list = new ArrayList();
        groupedEvents.put(source, list);
      }
      list.add(events[i]);
    }
    return groupedEvents.values().iterator();
  }

  public JspLineMapManager getJspLineMapManager()
  {
    return mJspLineMapManager;
  }

  /**
   * Watch for resume, suspend, terminate and change debug events of the original target
   */
  public void handleDebugEvents(DebugEvent[] origEvents)
  {
    // Each event is acted on by kind, and the whole group is refired afterwards; two events of the
    // same kind in one group run their action twice.
    int n = origEvents.length;
    for ( int i = 0; i < n; i++)
    {
      switch (origEvents[i].getKind())
      {
        case DebugEvent.RESUME:
          // Iterates a copy of the proxies, so a callback that changes mThreads does not break the
          // loop.
          Iterator iter = getModelThreads().iterator();
          while (iter.hasNext())
          {
            DebuggerThread thread = (DebuggerThread) iter.next();
            thread.debugTargetResumed();
          }
          break;
        case DebugEvent.SUSPEND:
          iter = getModelThreads().iterator();
          while (iter.hasNext())
          {
            DebuggerThread thread = (DebuggerThread) iter.next();
            thread.debugTargetSuspended();
          }
          break;
        case DebugEvent.TERMINATE:
          // Cleanup runs before the refire below, so listeners see TERMINATE only after the
          // teardown is done.
          cleanUp();
          break;
        case DebugEvent.CHANGE:
          iter = getModelThreads().iterator();
          while (iter.hasNext())
          {
            DebuggerThread thread = (DebuggerThread) iter.next();
            // A CHANGE on the target is passed to every thread proxy as a hot replace.
            thread.hotReplace();
          }
          break;
        default:
          break;
      }
    }
    refireEventSet(origEvents);
  }

  /**
   * Create an IThread proxy for every existing IThread
   */
  protected synchronized void initThreads()
  {
    try
    {
      // On a DebugException the error is only logged, and proxies are then created lazily as
      // events arrive.
      IThread[] threads = getOriginalDebugTarget().getThreads();
      int n = threads.length;
      for (int i = 0; i < n; i++)
      {
        getWideThread(threads[i]);
      }
    }
    catch (DebugException e)
    {
      mLog.debug(e.getMessage(), e);
    }
  }

  /**
   * Get the JSP breakpoint manager for this JSP debug target
   */
  public JspBreakpointManager getBreakpointManager()
  {
    return mBreakpointManager;
  }

  synchronized public Collection getModelThreads()
  {
    // The copy lets callers iterate without holding the lock while the map changes.
    return new ArrayList(mThreads.values());
  }

  /**
   * @see JspDebugElement#setAttribute(Object, Object)
   */
  public void setAttribute(Object key, Object value)
  {
    // The synchronized block takes the same lock as getAttribute, so attribute reads and writes
    // are serialized.
    synchronized(this)
    {
      super.setAttribute(key, value);
    }
  }

  /**
   * @see JspDebugElement#getAttribute(Object)
   */
  synchronized public Object getAttribute(Object key)
  {
    return super.getAttribute(key);
  }

  /**
   * Resume target when launching.  Otherwise, target will
   * be started in Suspended state initially.
   */
  protected void resumeTarget()
  {
    Helper.getDisplay().asyncExec(new Runnable()
    {
      public void run()
      {
        try
        {
          // Checked when the task runs, so a target that is already running is left alone.
          if (getOriginalDebugTarget().isSuspended())
          {
            getOriginalDebugTarget().resume();
          }
        }
        catch (DebugException e)
        {
          mLog.debug(e.getMessage(), e);
        }
      }
    });
  }

  /**
   * Returns collection of jsp java lines that are on the stack of this
   * DebugTarget.  If null, it is not active at all.
   */
  public Set getActiveJavaLines(String jspFileName)
  {
    // Collects the JspStackFrame objects, not line numbers, whose source file matches; a null name
    // matches every JSP frame, and null is returned rather than an empty set when nothing matches.
    Set lines = null;
    Collection threads = getModelThreads();
    for (Iterator iter = threads.iterator(); iter.hasNext();)
    {
      DebuggerThread thread = (DebuggerThread) iter.next();
      try
      {
        IStackFrame[] frames = thread.getStackFrames();
        int n = frames.length;
        for (int i = 0; i < n; i++)
        {
          IStackFrame frame = frames[i];
          if (frame instanceof JspStackFrame)
          {
            JspStackFrame jspFrame = (JspStackFrame) frame;
            String sourceName = jspFrame.getSourceName();
            // File.equals compares path names, so "a/x.jsp" matches a frame named "a/x.jsp" but
            // not an absolute path to the same file.
            if ((jspFileName == null) || new File(jspFileName).equals(new File(sourceName)))
            {
              if (lines == null)
              {
                lines = new HashSet();
              }
              lines.add(jspFrame);
            }
          }
        }
      }
      catch (DebugException e)
      {
        // A thread whose frames cannot be read is skipped, and the scan goes on with the next
        // thread.
        mLog.debug(e);
      }
    }
    return lines;
  }

  public Object getAdapter(Class adapter)
  {
    if (adapter == IJavaDebugTarget.class)
    {
      // Java-specific requests go to the wrapped target's Java adapter, while generic and JSP
      // lookups resolve to this proxy.
      return getOriginalJavaDebugTarget();
    }
    else if (adapter == IDebugTarget.class)
    {
      return this;
    }
    else if (adapter == JspDebugTarget.class)
    {
      return this;
    }
    else
    {
      return super.getAdapter(adapter);
    }
  }

  /**
   * Resets the stack frames of all threads
   */
  public void refresh()
  {
    // Each proxy drops its cached frames so that they are rebuilt with the current display
    // preferences.
    Iterator iter = getModelThreads().iterator();
    while (iter.hasNext())
    {
      DebuggerThread thread = (DebuggerThread) iter.next();
      thread.resetStackFrames();
    }
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    // Only the two preferences that change how frames are shown trigger a rebuild; other
    // preference changes are ignored.
    if(WideDebugger.PREF_SHOW_SERVER_INTERNAL_CLASSES.equals(event.getProperty()) ||
       WideDebugger.PREF_SHOW_SOURCE_TYPE.equals(event.getProperty()))
    {
      refresh();
    }
  }

  public JavaFrame findFrame(IJavaStackFrame frame)
  {
    // The first thread proxy that can map the frame wins; errors are logged and the search goes
    // on, and the result is null if no thread knows the frame.
    Collection threads = getModelThreads();
    Iterator iter = threads.iterator();
    JavaFrame modelFrame = null;
    while (modelFrame == null && iter.hasNext())
    {
      DebuggerThread thread = (DebuggerThread) iter.next();
      try
      {
        modelFrame = thread.getModelStackFrame(frame);
      }
      catch (DebugException e)
      {
        mLog.debug(e);
      }
    }
    return modelFrame;
  }
  
  public ErrorPageHandler getErrorPageHandler()
  {
    return mErrorPageHandler;
  }
  
  /*
   * Delegates to IStepFilters
   * *****************************************************************************************
   */
  public boolean supportsStepFilters()
  {
    // Step filtering is reported only if the wrapped Java target adapts to IStepFilters; otherwise
    // this reports false, and setStepFiltersEnabled does nothing.
    IStepFilters filters = (IStepFilters)getOriginalJavaDebugTarget().getAdapter(IStepFilters.class);
    if (filters != null)
    {
      return filters.supportsStepFilters();
    }
    return false;
  }

  public boolean isStepFiltersEnabled()
  {
    IStepFilters filters = (IStepFilters)getOriginalJavaDebugTarget().getAdapter(IStepFilters.class);
    if (filters != null)
    {
      return filters.isStepFiltersEnabled();
    }
    return false;
  }

  public void setStepFiltersEnabled(boolean enabled)
  {
    IStepFilters filters = (IStepFilters)getOriginalJavaDebugTarget().getAdapter(IStepFilters.class);
    if (filters != null)
    {
      filters.setStepFiltersEnabled(enabled);
    }
  }
  
  public JspServices getJspServices()
  {
    return mJspServices;
  }
}
