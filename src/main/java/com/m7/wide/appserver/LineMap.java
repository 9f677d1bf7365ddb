package com.m7.wide.appserver;

import java.util.Collection;

/**
 * Provides a mapping from .jsp files to an out file.
 */
public interface LineMap extends DebuggerElement {

    /**
     * Finds all the lines in the specified jsp file, which have code,
     * and invokes the callback on each of them.  This is intended
     * to be used to set all the breakpoints in the given file.
     */
    void allJspLines(String jspFileName, LocationCallback callback);
    
    /**
     * Low level information mapping back to a particular type for a line lets.
     */
    void lineNumber(String type, int line, LocationCallback callback);
    
    /**
     * Results arrive through the callback rather than a return value, and a callback returning
     * false stops further calls.
     */
    void jspLine(int javaLine, LocationCallback callback);

    void closestJspLine(int javaLine, LocationCallback callback);
    
    public int[] getLineExits(String typeName, int javaLine);
    
    /**
     * Returns an array of the known line numbers in the out
     * file for the given line number of the source file.
     */
    public int[] getJavaCodeLines (String jspFileName, int lineNumber);
    
    /**
     * Indicates if the file with the given line number in the source file has an end tag.
     */
    public boolean hasEndTag (String fileName, int lineNumber);
    
    /**
     * Returns the list of methods that should be adjusted for determining
     * the exit aspect of the given line in the source file.
     */
    public Collection getMethodExits(String jspFileName, int lineNumber);
    
    /**
     * Returns the list of variables that should be looked for when
     * the given line is hit.
     */
    public Collection getVariables(String jspFileName, int lineNumber);
    
    /**
     * Returns the list of methods that should be trapped for when
     * tracing the given line in the source file.
     */
    public Collection getMethodTraps (String jspFileName, int lineNumber);
    
    /**
     * Returns the methods to trap for the given line number.
     */
    public Collection getJspInvokeMethods (String jspFileName, int lineNumber);
    
    /**
     * The collections returned by this interface are raw, so callers cast the elements themselves.
     */
    public Collection getLineInfoData ();
    
    public Collection getLineInfoData (String jspFileName, int jspline);
}
