package com.m7.wide.appserver;

/**
 * decorate runs on the thread that reads console output, once per line, so slow work in it holds
 * up every later line.
 */
public interface ServerOutputDecorator extends DebuggerElement {

    public static final String TYPE = "TYPE";
    
    public static final String JSP_LINE_TYPE = "JSP_LINE_TYPE";
    
    public static final String JSP_FILE = "JSP_FILE";
    
    public static final String JSP_LINE = "JSP_LINE";
    
    /**
     * Used to store the offset from the begining at which the line number is located.
     */
    public static final String OFFSET = "OFFSET";
    
    /**
     * Stores the length to associate with the decoration
     */
    public static final String LENGTH = "LENGTH";
    
    /**
     * Called by server views whenever they process a new line.
     * The line that's passed in is the entire line, exactly as it appears in the console.
     * This will be called from within the thread that is currently processing the line.
     * UI-based implementations of this method must asynchronously post any UI updates.
     *
     * @param originalLine the line to be decorated.
     */
    public DebuggerElement decorate (String originalLine);
}
