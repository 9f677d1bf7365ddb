/*
 * A WideThread made from a debug target and a Java thread that adds nothing to WideThread.
 */
package com.m7.wide.eclipse.debugger.core;

import org.eclipse.jdt.debug.core.IJavaThread;

public class Eclipse3WideThread
  extends WideThread
{
  public Eclipse3WideThread(WideDebugTarget target, IJavaThread thread)
  {
    super(target, thread);
  }
}
