package com.m7.wide.appserver;

import java.io.File;

/**
 * The same callback type serves lookups in both directions, so an implementation must know which
 * LineMap method invoked it to read inputLine and outputLine correctly.
 */
public interface LocationCallback
{
    /**
     * Called with an jsp file line or out file line
     * value depending on the context.  Relies on other
     * fields passed to indicate which line mapping mode is in use.
     *
     * This method globally returns a continue/stop boolean.  As long
     * as the user of LocationCallback wishes to continue receiving
     * this callback, methods must return true.  If processing
     * should halt, they must return false.
     *
     * @param jspFile the file name.
     * @param inputLine the input line number.
     * @param outputLine the output line number.
     *
     * @return true to continue, false to stop.
     */
    boolean location (File jspFile, int inputLine, int outputLine);
}
