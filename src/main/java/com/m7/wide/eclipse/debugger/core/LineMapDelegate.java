package com.m7.wide.eclipse.debugger.core;

import com.m7.wide.appserver.LineMap;

/**
 * Equality and hash use only the JSP file name, so delegates of different subclasses for the same
 * file are equal; the name must not be null.
 */
public abstract class LineMapDelegate 
{
	private final String mJspFileName;

	public LineMapDelegate(String jspFileName)
	{
		mJspFileName = jspFileName;
	}

	/**
	 * Returns a line map for the JSP file, not accepting a dirty one.
	 * Method can return null if line map doesn't exist.
     */
	public LineMap getLineMap()
	{
		return getLineMap(false);
	}
		
	
	/**
	 * Returns a line map built for the JSP file.
	 * @param dirtyOk parameter passed on to <code>buildLineMap</code>.
	 * Method can return null if line map doesn't exist.
     */
	public LineMap getLineMap(boolean dirtyOk)
	{
		// Nothing is cached here; every call goes to buildLineMap.
		return buildLineMap(mJspFileName,dirtyOk);
	}
	
	public boolean equals(Object obj) 
	{
		if ( obj == this )
			return true;
		
	    if ( !(obj instanceof LineMapDelegate) )
	    	return false;
	    
	    LineMapDelegate delegate = (LineMapDelegate)obj;

	    return mJspFileName.equals(delegate.mJspFileName);
	}
	
	/**
	 * Must generate consistent results: if h1.equals(h2), then 
	 * h1.hashCode()==h2.hashCode(). 
     */
	public int hashCode() 
	{
		return mJspFileName.hashCode();
	}
	
	protected abstract LineMap buildLineMap(String jspFileName, boolean dirtyOk);
}
