/*
 * Generic property bag: lookup by key, lookup with a default, and assignment.
 */
package com.m7.wide.appserver;

public interface DebuggerElement {
	
  public Object getProperty(Object property);

  public Object getProperty(Object property, Object def);

  public void setProperty(Object key, Object value);

}
