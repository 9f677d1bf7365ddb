package com.m7.wide.eclipse.debugger.core;

/**
 * A Java Lines Callback is an impementation of the Callback pattern to be used
 * by JavaLineMapManager objects when trying to describe the JSP code that
 * produced a java file.
 */

public interface JavaLinesCallback {
	/**
	 * This method is being called whenever a JSP line that produced code that
	 * goes by the given Java line number
	 * 
	 * @param jspFile
	 *            The JSP source file that produced the Java line
	 * @param jspLine
	 *            The JSP line number that produced the Java line
	 * @param javaLine
	 *            The Java line number that was produced
	 * 
	 * @return If the caller wants to continue following the mapping this method
	 *         must return true. False if the caller wants to stop the mapping
	 */
	public boolean line(String jspFile, int jspLine, int javaLine);
}
