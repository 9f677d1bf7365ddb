package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.eclipse.debugger.WideDebugModel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

/**
 * Base for the proxy debug elements. The target may be null only when a subclass overrides
 * getDebugTarget and getLaunch, as WideDebugTarget does.
 */
public abstract class WideDebugElement extends PlatformObject implements 
			BaseDebugElement
{
	/** The additional attributes for this debug element. */
	protected Map mPropertyMap = new HashMap( 10 );
	/** 
	 * The debug target (our proxy) for this debug element.
	 */
	private IDebugTarget mDebugTarget;
	
   /**
    * Creates a new WideDebugElement.
    */
	public WideDebugElement( IDebugTarget target )
	{
      super();
		mDebugTarget = target;
	}
	
	
	/* (non-Javadoc)
	 * @see org.eclipse.debug.core.model.IDebugElement#getModelIdentifier()
	 */
	public String getModelIdentifier() 
	{
		return WideDebugModel.getModelIdentifier();
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getLabel()
	 */
	public abstract String getLabel();
	
	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getDebugTarget()
	 */
	public IDebugTarget getDebugTarget() 
	{
		return mDebugTarget;
	}

	/**
	 * @see org.eclipse.debug.core.model.IDebugElement#getLaunch()
	 */
	public ILaunch getLaunch() 
	{
		// A subclass that passed a null target to the constructor must override this, or it throws
		// NullPointerException.
		return mDebugTarget.getLaunch();
	}

	/**
	 * Fire the given debug event.
	 */
	public void fireEvent( DebugEvent event )
	{
		DebugEvent[] eventSet = new DebugEvent[ 1 ];
		eventSet[ 0 ] = event;
		fireEventSet( eventSet );
	}
	
	/**
	 * Fires the given set of debug events.
	 * @param events the events to fire
	 */
	protected void fireEventSet( DebugEvent[] events )
	{
		DebugPlugin.getDefault().fireDebugEventSet( events );
	}
	
	/**
	 * Re-fires the given event set, replacing any proxy event sources with
	 * the actual Wide element.
	 * 
	 * @param origEvents the event set to refire
	 */
	protected void refireEventSet( DebugEvent[] origEvents ) 
	{
		// Only kind and detail are copied. The data attached to each original event is not carried
		// over to its replacement.
		DebugEvent[] events = new DebugEvent[ origEvents.length ];
		for ( int i = 0, n = origEvents.length; i < n; i++ )
			events[ i ] = 
					new DebugEvent( this, origEvents[ i ].getKind(), 
							origEvents[ i ].getDetail() );
		fireEventSet( events );
	}
	
	/**
	 * Refires a set of events where the event source is an original JDT
	 * element that's been "wrapped" by a WideJava* element.  Re-sets the
	 * event source to be the appropriate Wide element.
	 * 
	 * @param eventSet the set of events to refire
	 */
	public void handleDebugEvents( DebugEvent[] eventSet )
	{
		refireEventSet( eventSet );
	}
	
   /**
    * @see BaseDebugElement#getAttribute(Object)
    */
   public Object getAttribute(Object name) 
   {
   	return mPropertyMap.get( name );
   }
   
   
  /**
   * @see BaseDebugElement#getAttribute(java.lang.Object,java.lang.Object)
   */
   public Object getAttribute( Object name, Object defaultValue )
   {
   		// Because setAttribute never stores null, a null here always means the name is absent.
   		Object value = mPropertyMap.get( name );
   		if ( value == null )
   			value = defaultValue;
   		return value;
   }

   /**
    * @see BaseDebugElement#setAttribute(java.lang.Object,java.lang.Object)
    */
   public void 	setAttribute(Object name, Object value) 
   {
   	assert name != null;
   	
   	// A null value removes the name rather than storing null, so the map never holds null values.
   	if ( value == null )
   		mPropertyMap.remove( name );
   	else
   		mPropertyMap.put( name, value );
   }
 }
