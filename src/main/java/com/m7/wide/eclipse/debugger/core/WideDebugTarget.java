package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.LogMgr;
import com.m7.wide.appserver.ApplicationServer;
import com.m7.wide.appserver.ApplicationServerManager;
import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.JspServices;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.WideDebugger;
import com.m7.wide.eclipse.debugger.redirect.Redirector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IMemoryBlock;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * This debug target is a proxy around a JDT target.  This is done so we
 * can maintain the original JDT target, and functionality, while adding
 * our own.  All events are re-fired against the Wide debug target.
 */
public abstract class WideDebugTarget extends WideDebugElement
   implements DebugTarget, IDebugEventFilter, IPropertyChangeListener
{
   /**
    * The Wide threads, keyed by their JDT threads, in the order they were made: the Debug view
    * places a thread at its index among getThreads()
    */
    private Map mThreads = new LinkedHashMap();
    /** The original, wrapped debug target */
    private final IDebugTarget mOriginalDebugTarget;
    /** The JSP line map manager */
    private final JspLineMapManager mJspLineMapManager;
    /** The server configuration */
    private final ServerConfiguration mServerConfig;
    /** The Wide breakpoint manager */
    private final WideBreakpointManager mBreakpointManager;
    /** The debug configuration object */
    private final DebugConfiguration mDebugConfig;
    /**
     * JSP services for this debug configuration. The constructor reads the same-package flag from
     * them.
     */
    private final JspServices mJspServices;
    /** The exception listener for this target */
    private final ExceptionListener mExceptionListener;
    /** The error page handler for this target */
    private ErrorPageHandler mErrorPageHandler;
    /** If true, then class are generated in the same package as their
     * JSP source.  By "class" we include Java and helper classes */
    private final boolean mSamePackageServer;
    /** Standard JDT launch object */
    protected final ILaunch mLaunch;

   private static final Log mLog = LogMgr.getLog( "debugger.core" );
   
   public WideDebugTarget( DebugConfiguration debugConfig, 
   				ServerConfiguration serverConfig, ILaunch launch,
            IDebugTarget debugTarget, Map attributes ) 
            throws CoreException
   {
      /*
       * We are our own top-level object.  We don't have a real top-level
       * object per se.
       */
      super(null);
      // super(null) is safe only because getDebugTarget and getLaunch are overridden below to use
      // this object and mLaunch.
      assert debugTarget != null;

      mJspServices = serverConfig.getJspServices( debugConfig );
      // The property must be a Boolean, or this cast throws ClassCastException. An absent property
      // counts as false.
      mSamePackageServer = 
         ((Boolean) mJspServices.getProperty( "GENERATE_CLASSES_IN_SAME_PACKAGE",
            Boolean.FALSE )).booleanValue();
      
      // Caller attributes go in first, so the DEBUG_CONFIG and APPLICATION_SERVER entries below
      // replace any same-named keys. A null map throws here.
      mPropertyMap.putAll( attributes );
      
      setAttribute( "DEBUG_CONFIG", debugConfig );
      setAttribute( "APPLICATION_SERVER", serverConfig );
      
      mOriginalDebugTarget = debugTarget;
   	mLaunch = launch;
   	
      mDebugConfig = debugConfig;
      mServerConfig = serverConfig;
      // This object is passed out before mBreakpointManager, mExceptionListener and
      // mErrorPageHandler are assigned. Those fields are still null at this point.
      mJspLineMapManager = Factory.newJspLineMapManager( this );
      setAttribute( "LINE_MAP_MANAGER", mJspLineMapManager );
      
      // Register breakpoint manager
      mBreakpointManager = Factory.newWideBreakpointManager( this );
      setAttribute( "BREAKPOINT_MANAGER", mBreakpointManager );
      
      // From here on this target receives breakpoint changes and filters every debug event set.
      // This happens before the existing threads are wrapped.
      DebugPlugin.getDefault().getBreakpointManager().addBreakpointListener
            ( mBreakpointManager );
      DebugPlugin.getDefault().addDebugEventFilter( this );
      
      // wrap all the existing threads
      initThreads();
      // listen for changes to our Wide preferences
      WideDebugger.addPropertyListener( this );
      mExceptionListener = Factory.newExceptionListener( this );
      mErrorPageHandler = new ErrorPageHandler( this );
      
      // CREATE is fired before the resume request. resumeTarget only queues the resume, so it runs
      // after this constructor returns.
      fireEvent( new DebugEvent( this, DebugEvent.CREATE ) );
      resumeTarget();
      // Notify the debug configuration that we're a valid target
      mDebugConfig.setProperty( "ACTIVE", Boolean.TRUE );
   }
   
   /**
    * @see org.eclipse.debug.core.model.IDebugTarget#getProcess()
    */
   public IProcess getProcess()
   {
      return getOriginalDebugTarget().getProcess();
   }

   /**
    * @see org.eclipse.debug.core.model.IDebugTarget#getThreads()
    */
   public IThread[] getThreads() throws DebugException 
   {
      Collection threads = getModelThreads();
      // Built from the wrapped model threads only. Threads that could not be wrapped (terminated
      // or non-Java) are not listed.
      return( IThread[] )( IThread[] )threads.toArray
                                      ( new IThread[ threads.size() ] );
   }

   /**
    * @see org.eclipse.debug.core.model.IDebugTarget#hasThreads()
    */
   public boolean hasThreads() throws DebugException
   {
      // Answered by the original target, not by the wrapped thread map.
      return getOriginalDebugTarget().hasThreads();
   }

   /**
    * @see org.eclipse.debug.core.model.IDebugElement#getName()
    */
   public String getName() throws DebugException 
   {
      return getOriginalDebugTarget().getName();
   }

   /**
    * @see org.eclipse.debug.core.model.IDebugTarget#supportsBreakpoint
    *                                                ( IBreakpoint breakpoint )
    */
   public boolean supportsBreakpoint( IBreakpoint breakpoint )
   {
   	// JspBreakpoints are accepted even when the JDT target would reject them.
   	return( breakpoint instanceof JspBreakpoint ) || 
   		   getOriginalDebugTarget().supportsBreakpoint( breakpoint );
   }

   /**
    * @see org.eclipse.debug.core.model.ITerminate#canTerminate()
    */
   public boolean canTerminate()
   {
      return getOriginalDebugTarget().canTerminate();
     
   }
   
   /**
    * @see org.eclipse.debug.core.model.ITerminate#isTerminated()
    */
   public boolean isTerminated()
   {
      return getOriginalDebugTarget().isTerminated();
   }

   /**
    * @see org.eclipse.debug.core.model.ITerminate#terminate()
    */
   public void terminate() throws DebugException 
   {
   	// Notify the debug configuration that we're not valid any more
   	mDebugConfig.setProperty( "ACTIVE", Boolean.FALSE );
   	// Cleanup is not done here. It happens when the original target's TERMINATE event comes back
   	// through filterDebugEvents.
   	getOriginalDebugTarget().terminate();
   }

   /**
    * @see org.eclipse.debug.core.model.ISuspendResume#canResume()
    */
   public boolean canResume()
   {

      return getOriginalDebugTarget().canResume();
   }

   /**
    * @see org.eclipse.debug.core.model.ISuspendResume#canSuspend()
    */
   public boolean canSuspend()
   {
      return getOriginalDebugTarget().canSuspend();
   }

   /**
    * @see org.eclipse.debug.core.model.ISuspendResume#isSuspended()
    */
   public boolean isSuspended()
   {
      return getOriginalDebugTarget().isSuspended();
   }

   /**
    * @see org.eclipse.debug.core.model.ISuspendResume#resume()
    */
   public void resume() throws DebugException 
   {
      getOriginalDebugTarget().resume();
   }

   /**
    * @see org.eclipse.debug.core.model.ISuspendResume#suspend()
    */
   public void suspend() throws DebugException 
   {
      getOriginalDebugTarget().suspend();
   }

   /**
    * @see org.eclipse.debug.core.IBreakpointListener#breakpointAdded
    *                                     ( IBreakpoint breakpoint )
    */
   public void breakpointAdded( IBreakpoint breakpoint )
   {
      try 
      {
         // Only breakpoints not registered with the breakpoint manager are forwarded. A failing
         // isRegistered check is logged at debug level and the change is dropped.
         if ( !breakpoint.isRegistered() )
            getOriginalDebugTarget().breakpointAdded( breakpoint );
      }
      catch ( CoreException e )
      {
         mLog.debug( e );
      }
   }

   /**
    * @see org.eclipse.debug.core.IBreakpointListener#breakpointRemoved
    *                    ( IBreakpoint breakpoint, IMarkerDelta delta )
    */
   public void breakpointRemoved( IBreakpoint breakpoint, IMarkerDelta delta )
   {
      try 
      {
         if ( !breakpoint.isRegistered() )
            getOriginalDebugTarget().breakpointRemoved( breakpoint, delta );
      }
      catch ( CoreException e )
      {
         mLog.debug( e );
      }
   }

   /**
    * @see org.eclipse.debug.core.IBreakpointListener#breakpointChanged
    *                    ( IBreakpoint breakpoint, IMarkerDelta delta )
    */
   public void breakpointChanged( IBreakpoint breakpoint, IMarkerDelta delta )
   {
      try 
      {
         if ( !breakpoint.isRegistered() )
            getOriginalDebugTarget().breakpointChanged( breakpoint, delta );
      }
      catch ( CoreException e )
      {
         mLog.debug( e );
      }
   }

   /**
    * @see org.eclipse.debug.core.model.IDisconnect#canDisconnect()
    */
   public boolean canDisconnect()
   {
      return getOriginalDebugTarget().canDisconnect();
   }

   /**
    * @see org.eclipse.debug.core.model.IDisconnect#disconnect()
    */
   public void disconnect() throws DebugException 
   {
      getOriginalDebugTarget().disconnect();
   }

   /**
    * @see org.eclipse.debug.core.model.IDisconnect#isDisconnected()
    */
   public boolean isDisconnected()
   {
      return getOriginalDebugTarget().isDisconnected();
   }

   /**
    * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#supportsStorageRetrieval()
    */
   public boolean supportsStorageRetrieval()
   {
      return getOriginalDebugTarget().supportsStorageRetrieval();
   }

   /**
    * @see org.eclipse.debug.core.model.IMemoryBlockRetrieval#getMemoryBlock
    *                          ( long startAddress, long length )
    */
   public IMemoryBlock getMemoryBlock( long startAddress, long length ) 
                                 throws DebugException 
   {
      return getOriginalDebugTarget().getMemoryBlock( startAddress, length );
   }
   
   /**
    * Intercepts the events of the original debug target and hands them to
    * the matching Wide elements.  Events that can't be handed on are
    * passed through unchanged.
    */
   public DebugEvent[] filterDebugEvents( DebugEvent[] events )
   {
      // A null or empty set passes through unchanged.
      if ( events == null || events.length < 1 )
         return events;
      
      DebugEvent event = events[ 0 ];
      // Ownership is decided by the first event alone. The whole set is then treated as belonging,
      // or not belonging, to this target.
      if ( !( event.getSource() instanceof IDebugElement ) )
         return events;
      for ( int i = 0; i < events.length; i++ )
      {
      	  mLog.debug( "Event: " + events[ i ] );
      }      
      IDebugTarget debugTarget = 
            ( (IDebugElement) event.getSource() ).getDebugTarget();
      // Identity comparison: only events from the exact wrapped target instance are intercepted.
      if ( debugTarget != getOriginalDebugTarget() )
         return events;

      // else, this is one of our events, and we are responsible for it
      List unfilteredEvents = new ArrayList();
      // Groups come back in hash order, not event order. Inside each group the original order is
      // kept.
      for ( Iterator iter = groupEvents( events ); iter.hasNext(); )
      {
         List eventList = ( List) iter.next();
         DebugEvent[] eventSet = new DebugEvent[ eventList.size() ];
         eventSet = ( DebugEvent[] )eventList.toArray( eventSet );
         
         // Each group holds at least one event, so index 0 exists.
         Object source = eventSet[ 0 ].getSource();
         
         if ( source instanceof IDebugTarget )
            handleDebugEvents( eventSet );
         else if ( source instanceof IThread ) 
         {
            // If no WideThread can be made, these events are neither re-fired nor returned, so
            // they vanish from the set.
            WideThread thread = getWideThread( (IThread) source );
            
            if ( thread != null )
               thread.handleDebugEvents( eventSet );
         }
         else if ( source instanceof IStackFrame ) 
         {
            IStackFrame stackFrame = ( IStackFrame) source;
            WideThread thread = getWideThread( stackFrame.getThread() );
            if ( thread != null )
            {
            	WideJavaStackFrame wideStackFrame = null;
            	try {
            	wideStackFrame = thread.getWideStackFrame( stackFrame );
            	} catch ( DebugException dbe ) {
            		mLog.debug( dbe.getMessage(), dbe );
            	}
               // A frame this thread does not know is passed through with its original source.
               if ( wideStackFrame != null )
                  wideStackFrame.handleDebugEvents( eventSet );
               else
                  unfilteredEvents.addAll( eventList );
            }
         } 
         else 
         	unfilteredEvents.addAll( eventList );
         
      }
      // Returning null removes the entire set from platform dispatch.
      if ( unfilteredEvents.isEmpty() )
         return null;
      else
         return ( DebugEvent[] )
               unfilteredEvents.toArray
                  ( new DebugEvent[ unfilteredEvents.size() ] );
   }

   
   /**
    * @see org.eclipse.debug.core.model.IDebugElement#getLabel()
    */
   public String getLabel() 
   {
   	return null;
   }

   /**
    * I am our own top-level parent.
    * 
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
    * Get the original wrapped debug target.
    * @return the original, wrapped debug target
    */
   public IDebugTarget getOriginalDebugTarget() 
   {
   	return mOriginalDebugTarget;
   }
   
   /**
    * Get the original wrapped debug target as an IJavaDebugTarget.
    * @return the original, wrapped debug target
    */
   public IJavaDebugTarget getOriginalJavaDebugTarget() 
   {
   	// Null when the original target cannot adapt to IJavaDebugTarget.
   	return ( IJavaDebugTarget )
   		mOriginalDebugTarget.getAdapter( IJavaDebugTarget.class );
   }

   /**
    * Get the application server object associated with this debug target.
    * 
    * @return the appserver object or null
    */
   public ApplicationServer getAppServer()
   {
      return mServerConfig.getServer();
   }
   
   /**
    * Get the debug configuration.
    * @return the debug configuration or null
    */
   public DebugConfiguration getDebugConfig()
   {
   	return mDebugConfig;
   }
   
   /**
    * @return the server configuration
    */
   public ServerConfiguration getServerConfiguration()
   {
   	return mServerConfig;
   }
   
   /**
    * Get the thread object associated with this JDT thread.  Create one if
    * necessary.  Returns null if the thread is terminated or is not a
    * Java thread.
    * 
    * @param thread the JDT thread to associate with an existing or new thread
    * @return the thread object or null
    */
   protected synchronized WideThread getWideThread( IThread thread )
   {
      // mThreads is guarded by this object's lock. Every access in this class holds it.
      WideThread wideThread = ( WideThread) mThreads.get( thread );

      if ( wideThread == null )
         wideThread = createThread( thread );
      
      return wideThread;
   }
   
   /**
    * Create a thread object for the given JDT thread.  Returns null if the
    * thread is terminated or is not a Java thread.
    * 
    * @param thread the JDT thread to create the WideThread for
    * @return the newly created WideThread or null if we cannot create one
    */
   protected WideThread createThread( IThread thread )
   {
   	// Nothing is cached for a terminated or non-Java thread, so a later lookup tries again.
   	if ( thread.isTerminated() )
   		return null;
   	
   	IJavaThread javaThread = ( IJavaThread)
				thread.getAdapter( IJavaThread.class );
		
		if ( javaThread == null )
         return null;
		
      WideThread wideThread = Factory.newWideThread
                                   ( this, javaThread );
      // Keyed by the IThread passed in, not by its IJavaThread adapter, so lookups must use the
      // same object.
      mThreads.put( thread, wideThread );
      
      return wideThread;
   }
   
   /**
    * Notification that a Java thread has terminated.  We must remove it
    * from our list of active threads.
    */
   public synchronized void threadTerminated( IThread thread )
   {
      mThreads.remove( thread );
      
   }
   
   /**
    * Listeners and the event filter are removed first, so no events or preference changes arrive
    * while the managers below are torn down.
    */
   protected void cleanUp() 
   {
      WideDebugger.removePropertyListener( this );
      // Notify the debug configuration that we're not valid any more
   	mDebugConfig.setProperty( "ACTIVE", Boolean.FALSE );
   	DebugPlugin.getDefault().removeDebugEventFilter( this );
      DebugPlugin.getDefault().getBreakpointManager().removeBreakpointListener
            ( mBreakpointManager );
      synchronized ( this )
      {
         mThreads.clear();
      }
      // mDebugConfig must be a WideDebugConfiguration, or the cast below throws
      // ClassCastException.
      mBreakpointManager.cleanUp();
      mJspLineMapManager.cleanUp();
      ( ( WideDebugConfiguration )mDebugConfig ).cleanUp();
      mExceptionListener.cleanUp();
      mErrorPageHandler.cleanUp();

      ApplicationServerManager.getInstance().deactivate( mServerConfig );
      Redirector.stop( this );
   }
   
   /**
    * Group the events by their source objects.  This allows us to more
    * efficiently process event set, by sending all similar events off at
    * once.
    * 
    * @param events all event objects
    * @return an iterator over the list of different sources
    */
   private Iterator groupEvents( DebugEvent[] events )
   {
      // Grouping uses the sources' equals and hashCode. For example, [A suspend, B change, A
      // resume] becomes {A: [suspend, resume], B: [change]}.
      Map groupedEvents = new HashMap();
      for ( int i = 0, n = events.length; i < n; i++ )
      {
         Object source = events[ i ].getSource();
         List list = ( List )groupedEvents.get( source );
         if ( list == null )
         {
            list = new ArrayList();
            groupedEvents.put( source, list );
         }
         list.add( events[ i ] );
      }
      return groupedEvents.values().iterator();
   }
   
   /**
    * Get the JSP line map manager object for this application/debug target.
    * 
    * @return the JSP line map manager associated with this debug target
    */
  public JspLineMapManager getJspLineMapManager()
  {
  	return mJspLineMapManager;
  }
   
   /**
    * Handles event sets whose source is the original debug target, passes
    * them on to the model threads and re-fires them against this target.
    */
   public void handleDebugEvents( DebugEvent[] origEvents ) 
   {
      // The event kinds are acted on first and then re-fired. After a TERMINATE, listeners
      // therefore see the event with this target as source after cleanUp has run.
      for ( int i = 0, n = origEvents.length; i < n; i++ )
      {
          DebugEvent event = origEvents[ i ];
          switch ( event.getKind() )
          {
             case DebugEvent.TERMINATE:
                cleanUp();
                break;
            
            case DebugEvent.SUSPEND:
               // Iterates over a copy, so thread map changes during the calls do not disturb the
               // loop.
               for ( Iterator iter = getModelThreads().iterator();
                     iter.hasNext(); )
               {
                  WideThread thread = ( WideThread) iter.next();
                  thread.debugTargetSuspended();
               }
               break;
             
             case DebugEvent.RESUME:
                for ( Iterator iter = getModelThreads().iterator(); 
                      iter.hasNext(); )
                {
                   WideThread thread = ( WideThread) iter.next();
                   thread.debugTargetResumed();
                }
                break;
               
            // A CHANGE on the target makes every model thread run hotReplace. Other kinds are only
            // re-fired.
            case DebugEvent.CHANGE:
            	for ( Iterator iter = getModelThreads().iterator(); iter.hasNext(); )
            	{
            		WideThread th = ( WideThread )iter.next();
            		th.hotReplace();
            	}
            	break;
                   
                
          }
      }
      refireEventSet( origEvents );
   }
   
   /**
    * Wraps all the threads of the original debug target at launch time
    * and stores them in the thread map.
    */
   protected synchronized void initThreads()
   {
      try 
      {
         // If the thread list cannot be read, this is logged and the map stays empty. Threads are
         // then wrapped lazily as their events arrive.
         IThread[] threads = getOriginalDebugTarget().getThreads();
         for ( int i = 0, numThreads = threads.length; i < numThreads; i++ )
         {
            getWideThread( threads[ i ] );
         }
      } catch ( DebugException e ) {
         mLog.debug( e.getMessage(), e );
      }
   }
   
   /**
    * Get the breakpoint manager object associated with this debug target.
    * 
    * @return the breakpoint manager for this debug target
    */
   public WideBreakpointManager getBreakpointManager() 
   {    
      return mBreakpointManager;
   }

   /**
    * Get a copy collection of the set of Wide model threads.
    */
   public synchronized Collection getModelThreads()
   {
      // A copy, so callers can iterate without holding the lock while threads are added or
      // removed.
      return new ArrayList(  mThreads.values() ); 
   }
   
   /**
    * Synchronized to make sure that a setAttribute and a getAttribute
    * don't step on each other.
    */
   public void setAttribute(Object name, Object value) 
   {  
      // Only this method and the single-argument getAttribute take the lock. getAttribute with a
      // default does not.
      synchronized ( this )
      {
         super.setAttribute(name, value);
      }
   }
   
   /**
    * Synchronized to make sure that a setAttribute and a getAttribute
    * don't step on each other.
    */
   public synchronized Object getAttribute(Object name) 
   {
      return super.getAttribute(name);
   }
   
   /**
    * Ask the debug target to resume (asynchronously, in the background).
    */
   protected void resumeTarget()
   {
      // The resume runs later on the display thread. isSuspended is checked at that moment,
      // because the state may have changed since the request was queued.
      Helper.getDisplay().asyncExec( new Runnable()
      {
         public void run()
         {
            try
            {
               if ( getOriginalDebugTarget().isSuspended() )
                  getOriginalDebugTarget().resume();
            } catch ( DebugException e )
            {
               mLog.debug( e.getMessage(), e );
            }
         }});
   }

   /**
    * Return <b>true</b> if classes are generated in the same package
    * as their JSP sources.
    * 
    * @return <b>true</b> if classes for JSP's are generated in the same
    * package as the JSP file.
    */
   public boolean isSamePackageServer()
   {
   	return mSamePackageServer;
   }
   
   /**
    * Get a set of the Java line wrappers by searching all of our stack frames
    * for all JspStackFrame objects.  If the given JSP file name is not null,
    * then only those line wrappers whose source file equals the given file are
    * returned.  If null is passed, then all line wrappers are returned.
    * 
    * @param jspFileName the name of the JSP file to filter by, or null
    * @return a set containing JspStackFrame objects, or null if none found
    */
	public Set getActiveJavaLines( String jspFileName ) 
	{
		// Returns null, not an empty set, when nothing matches.
		Set lines = null;
		for ( Iterator iter = getModelThreads().iterator(); iter.hasNext(); )
		{
			WideThread thread = ( WideThread )iter.next();
			try {
			IStackFrame[] frames = thread.getStackFrames();
			for ( int i = 0, n = frames.length; i < n; i++ )
			{
				IStackFrame frame = frames[ i ];
				if ( frame instanceof JspStackFrame )
				{
					JspStackFrame jspFrame = ( JspStackFrame )frame;
					String sourceName = jspFrame.getSourceName();
					// File.equals compares path names as written. For example, "a.jsp" and
					// "./a.jsp" do not match.
					if ( jspFileName == null ||
						 new File( jspFileName ).equals( 
						 		new File( sourceName ) ) )
					{
						if ( lines == null )
							lines = new HashSet();
						lines.add( jspFrame );
					}
				}
			}
			} catch ( DebugException ex ) {
				// A thread whose frames cannot be read is skipped, and the search continues with
				// the others.
				mLog.debug( ex );
			}
		}
		return lines;
	}
   
   public Object getAdapter( Class adapter )
   {
      // IJavaDebugTarget is answered by the wrapped target. IDebugTarget and WideDebugTarget are
      // answered by this proxy.
      if ( adapter == IJavaDebugTarget.class )
      	return getOriginalJavaDebugTarget();
      else if ( adapter == IDebugTarget.class )
         return this;
      else if ( adapter == WideDebugTarget.class )
         return this;
      return super.getAdapter( adapter );
   }
   
   /**
    * Stack frames are rebuilt on the next request, so display preferences take effect.
    */
   public void refresh()
   {
      for ( Iterator iter = getModelThreads().iterator(); iter.hasNext(); )
      {
         WideThread thread = ( WideThread )iter.next();
         thread.resetStackFrames();
      }
   }
   
   /* (non-Javadoc)
    * @see org.eclipse.jface.util.IPropertyChangeListener#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
    */
   public void propertyChange( PropertyChangeEvent event )
   {
      // Only these two preferences trigger a refresh. Any other change is ignored.
      if ( WideDebugger.PREF_SHOW_SERVER_INTERNAL_CLASSES.equals( 
                  event.getProperty() ) ||
           WideDebugger.PREF_SHOW_SOURCE_TYPE.equals( 
                  event.getProperty() ) )
      {
         refresh();
      }
   }
   
   /**
    * @return always false
    */
   public boolean isStepFiltersEnabled()
   {
      return false;
   }
   
   /**
    * Find the frame for the given frame from the JDT debugger.
    * 
    * @param frame the frame to find 
    * @return the JavaFrame (JspStackFrame or WideJavaStackFrame) for the
    *         given JDT frame, or null if not found
    */
   public JavaFrame findFrame( IJavaStackFrame frame )
   {
      Collection threads = getModelThreads();
      JavaFrame jframe = null;
      // Stops at the first thread that knows the frame. A thread that throws is logged and
      // skipped.
      for ( Iterator iter = threads.iterator(); iter.hasNext() && 
                                                jframe == null; )
      {
         WideThread thread = ( WideThread )iter.next();
         try 
         {
             WideJavaStackFrame wideFrame = thread.getWideStackFrame( frame );
             jframe = wideFrame;
         } 
         catch ( DebugException e )
         {
            mLog.debug( e );
         }
      }
      return jframe;
   }
   
   public ErrorPageHandler getErrorPageHandler()
   {
   	return mErrorPageHandler;
   }
   
   public JspServices getJspServices()
   {
   	return mJspServices;
   }
}
