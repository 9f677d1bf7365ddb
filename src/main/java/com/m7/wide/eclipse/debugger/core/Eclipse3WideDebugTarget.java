/*
 * A debug target that, on clean up, removes both its own launch and the original target's launch.
 * It answers step-filter questions by forwarding them to the original Java target's IStepFilters
 * adapter. When that adapter is absent, step filters are reported as unsupported and disabled, and
 * enabling them does nothing.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.Launch;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStepFilters;

public class Eclipse3WideDebugTarget extends WideDebugTarget implements IStepFilters
{
    public Eclipse3WideDebugTarget (DebugConfiguration debugConfig,
                                    ServerConfiguration serverConfig,
                                    ILaunch launch,
                                    IDebugTarget originalDebugTarget,
                                    Map launchAttributes) throws CoreException
    {
        super (debugConfig, serverConfig, launch, originalDebugTarget, launchAttributes);
    }

    /**
     * Performs the inherited clean up, then removes both this target's launch
     * and the launch of the original debug target.
     */
    @Override
    protected void cleanUp ()
    {
        super.cleanUp ();
        // Only a Launch has launchRemoved. Any other launch type trips the assertion when
        // assertions are enabled and is otherwise left alone.
        if (mLaunch instanceof Launch)
        {
            ((Launch) mLaunch).launchRemoved (mLaunch);
        }
        else
        {
            assert false;
        }

        // The original target's launch gets the same handling, read after super.cleanUp has run.
        ILaunch tempLaunch = getOriginalDebugTarget ().getLaunch ();
        if (tempLaunch instanceof Launch)
        {
            ((Launch) tempLaunch).launchRemoved (tempLaunch);
        }
        else
        {
            assert false;
        }
    }

    public boolean supportsStepFilters ()
    {
        // The adapter is looked up on every call, not cached, and each of the three step-filter
        // methods repeats this lookup.
        IStepFilters filters = (IStepFilters) getOriginalJavaDebugTarget ().getAdapter (IStepFilters.class);
        if (filters != null)
        {
            return filters.supportsStepFilters ();
        }
        return false;
    }
    
    
    public boolean isStepFiltersEnabled ()
    {
        IStepFilters filters = (IStepFilters) getOriginalJavaDebugTarget ().getAdapter (IStepFilters.class);
        if (filters != null)
        {
            return filters.isStepFiltersEnabled ();
        }
        return false;
    }
    
    
    public void setStepFiltersEnabled (boolean enabled)
    {
        IStepFilters filters = (IStepFilters) getOriginalJavaDebugTarget ().getAdapter (IStepFilters.class);
        if (filters != null)
        {
            filters.setStepFiltersEnabled (enabled);
        }
    }
}
