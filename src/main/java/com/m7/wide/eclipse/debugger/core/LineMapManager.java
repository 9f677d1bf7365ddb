package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.LineMap;

/**
 * Lookup of line maps already built, keyed by JSP file name.
 */
public interface LineMapManager 
{
	/**
	 * Returns line map for specified JSP file if it was previously created.
	 * Return null if line map has not been created.
     */
	public LineMap getExistingMap(String jspFileName);
}
