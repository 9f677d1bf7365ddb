package com.m7.wide.eclipse.debugger.jsp.core;

/**
 * This interface is implemented by objects that wish to receive 
 * notification from the compiler when lines of Java code
 * are compiled.
 */
public interface JavaLinesCallback2
{
    /**
     * A line of Java code has been compiled.
     * @param declaringType  Fully qualified type declaring the method
     *   that contains the compiled line.
     * @param methodSig      JDI signature of the method containing the 
     *   compiled line.
     * @param sourceName     String in the form "<mangled name>.jsp" to match
     *   the source name given on JDI stack frames.
     * @param jspLineNum     The JSP line number corresponding to this
     *   Java line.
     * @param javaLineNum    The Java line number that was compiled.
     * @return True if the callback continues to receive callbacks,
     *   false if no further callbacks are required.
     */
    boolean line(String declaringType, String methodSig,
                 String sourceName, int jspLineNum,
                 int javaLineNum);
}
