/*
 * Contract for verifying an application; verify returns a collection, and two shared name prefix
 * strings are declared for implementers.
 */
package com.m7.wide.appserver;

import java.util.Collection;

public interface ApplicationVerifier {
  
  public static final String NITROX_DEBUGGER_PREFIX = "nitrox-debugger-";
  
  public static final String WSTUDIO_DEBUGGER_PREFIX = "wstudio-debugger-";
  
  public Collection verify(boolean local);

}
