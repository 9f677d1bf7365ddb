/*
 * Picks the debug target implementation from the server configuration's JSR_045 flag. A true flag
 * gives JspDebugTarget; false or a missing property, which defaults to false, gives
 * Eclipse3WideDebugTarget. A property value that is not a Boolean fails the cast.
 */
package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.DebugConfiguration;
import com.m7.wide.appserver.ServerConfiguration;
import com.m7.wide.eclipse.debugger.jsp.core.JspDebugTarget;

import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IDebugTarget;

public class Eclipse3DebugTargetFactory extends DebugTargetFactory
{

	public DebugTarget createDebugTarget(DebugConfiguration debugConfig, ServerConfiguration serverConfig, ILaunch launch, IDebugTarget debugTarget, Map attributes)
			throws CoreException
	{
		Boolean isJsr45 = ((Boolean) (serverConfig).getProperty("JSR_045", Boolean.FALSE));

		if (isJsr45.booleanValue())
		{
			return new JspDebugTarget(debugConfig, serverConfig, launch, debugTarget, attributes);
		} else
		{
			return new Eclipse3WideDebugTarget(debugConfig, serverConfig, launch, debugTarget, attributes);
		}

	}

}
