/*
 * Creates a DebugTarget from debug and server configuration, a launch, an underlying debug target
 * and attributes.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

public abstract class DebugTargetFactory
{
	public abstract DebugTarget createDebugTarget(DebugConfiguration mDebugConfig, ServerConfiguration serverConfig, ILaunch launch, IDebugTarget target, Map attributes)
			throws CoreException;
}
