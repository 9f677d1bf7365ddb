package com.m7.wide.appserver;

import java.io.File;

/**
 * Immutable data object that represents line information for
 * a /source line of code.
 */
public class LineInfo extends AbstractDebuggerElement implements BaseLineInfo {

    /**
     * All fields are final and set only in the five-argument constructor, so an instance never
     * changes after construction.
     */
    public final File mFileName;
    public final int mInputStartLine;
    public final int mRepeatCount;
    public final int mOutputStartLine;
    public final int mOutputLineIncrement;


    public LineInfo(File fileName, 
            int inputStartLine,
            int outputStartLine,
            int outputLineIncrement) {
        // A repeat count of 1 makes getEndLine equal the start line.
        this(fileName, inputStartLine, 1, outputStartLine, outputLineIncrement);
    }
    
    public LineInfo(File filename,
            int inputStartLine,
            int repeatCount,
            int outputStartLine,
            int outputLineIncrement)
    {
        // These checks run only when assertions are enabled; otherwise the values are stored as
        // given.
        assert repeatCount > 0;
        assert outputLineIncrement > 0;
        assert inputStartLine >= 0;
        assert outputStartLine > 0;
        assert filename != null;
        
        mFileName = filename;
        mInputStartLine = inputStartLine;
        mRepeatCount = repeatCount;
        mOutputStartLine = outputStartLine;
        mOutputLineIncrement = outputLineIncrement;
    }

    /**
     * Returns the line where this input line is considered to start.
     */
    public int getStartLine() {
        return mInputStartLine;
    }

    /**
     * Returns the line where this input line is considered to end,
     * taking into account the repeat count.
     */
    public int getEndLine() {
        // The start line counts as the first repeat, so the last line is one less.
        return mInputStartLine + mRepeatCount - 1;
    }

    public String toString()
    {
        // Prints as "File: a.jsp 10,3 : 40,1" for start 10, repeat 3, output start 40, increment
        // 1.
        return "File: " + mFileName.getPath() + " "
                        + mInputStartLine + "," + mRepeatCount
                + " : " + mOutputStartLine + "," + mOutputLineIncrement;
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
            
        if (!(obj instanceof LineInfo))
            return false;
        
        LineInfo other = (LineInfo) obj;
        
        return mInputStartLine == other.mInputStartLine
            && mRepeatCount == other.mRepeatCount
            && mOutputStartLine == other.mOutputStartLine
            && mOutputLineIncrement == other.mOutputLineIncrement
            && mFileName.equals(other.mFileName);
    }

    public int hashCode() {
        // This is the file hash plus the end line, so start 10 with repeat 3 adds 12. Equal
        // objects share every field, so they hash alike.
        return mFileName.hashCode() + mInputStartLine + mRepeatCount - 1;
    }
}
