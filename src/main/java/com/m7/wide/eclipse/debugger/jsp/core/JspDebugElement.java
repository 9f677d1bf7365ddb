/*
 * Base for the JSP debug model's elements. It keeps the debug target given at construction, which
 * also supplies the launch, and a map of attributes. Its helpers send debug events through
 * DebugPlugin, and handleDebugEvents re-sends received events with this element as their source.
 */
package com.m7.wide.eclipse.debugger.jsp.core;

import com.m7.wide.eclipse.debugger.WideDebugModel;
import com.m7.wide.eclipse.debugger.core.BaseDebugElement;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

public abstract class JspDebugElement extends PlatformObject
  implements BaseDebugElement
{
  protected Map mPropertyMap = new HashMap (10);
  private IDebugTarget mDebugTarget;

  public JspDebugElement (IDebugTarget target)
  {
    mDebugTarget = target;
  }

  public String getModelIdentifier ()
  {
    return WideDebugModel.getModelIdentifier ();
  }
    
  public abstract String getLabel ();
  
  public IDebugTarget getDebugTarget ()
  {
    return mDebugTarget;
  }

  public ILaunch getLaunch ()
  {
    return mDebugTarget.getLaunch ();
  }

  public void fireEvent (DebugEvent event)
  {
    DebugEvent[] eventSet = new DebugEvent[1];
    eventSet[0] = event;
    fireEventSet (eventSet);
  }

  protected void fireEventSet (DebugEvent [] events)
  {
    DebugPlugin.getDefault().fireDebugEventSet(events);
  }
  
  /**
   * Builds new events whose source is this element, copying only kind and detail from each
   * original event, so listeners see them as coming from here.
   */
  protected void refireEventSet (DebugEvent [] origEvents)
  {
    DebugEvent [] events = new DebugEvent [origEvents.length];
    for (int i = 0, n = origEvents.length; i < n; ++i) {
      events [i] = new DebugEvent (this, origEvents [i].getKind(), 
                                   origEvents [i].getDetail ());
    }
    fireEventSet (events);
  }

  public void handleDebugEvents (DebugEvent [] events)
  {
    refireEventSet (events);
  }

  public Object getAttribute (Object key)
  {
    return mPropertyMap.get (key);
  }

  /**
   * A missing key yields the default; because setAttribute never stores null, a stored value is
   * never replaced by the default.
   */
  public Object getAttribute (Object key, Object defaultValue)
  {
    Object result = mPropertyMap.get (key);
    return result == null ? defaultValue : result;
  }

  public void setAttribute (Object key, Object value)
  {
    // Checked only when assertions are enabled. A null value removes the key, so getAttribute(key,
    // default) then returns the default.
    assert key != null;
    if (value == null)
      mPropertyMap.remove (key);
    else
      mPropertyMap.put (key, value);
  }
}
