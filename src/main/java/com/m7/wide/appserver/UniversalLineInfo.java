package com.m7.wide.appserver;

/**
 * A line data implementations that doesn't indicate where the 
 * information resides, merely what the relative line offsets are for the information.
 */
public class UniversalLineInfo extends AbstractDebuggerElement implements BaseLineInfo {

    /**
     * Unlike LineInfo, the end line is stored directly rather than derived from a repeat count,
     * and no file is held.
     */
    private final int mStartLine;
    private final int mEndLine;
    
    /**
     * Constructs a new UniversalLinInfo for the line start and end information provided here.
     *
     * @param startLine the line number where this data element starts.
     * @param endLine the line number where this data element ends (inclusive) -- must be >= startLine.
     */
    public UniversalLineInfo (int startLine, int endLine) {
        // Keeping endLine >= startLine is left to callers; the values are stored as given.
        mStartLine = startLine;
        mEndLine = endLine;
    }
    
    /**
     * Returns the line where the jsp line info starts.
     */
    public int getStartLine () {
        return mStartLine;
    }
    
    /**
     * Returns the line where the jsp line info ends.
     */
    public int getEndLine () {
        return mEndLine;
    }
    
    public String toString () {
        return Integer.toString (mStartLine) + " - " + Integer.toString (mEndLine);
    }

}
