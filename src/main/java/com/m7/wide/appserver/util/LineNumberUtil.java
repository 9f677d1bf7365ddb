/*
 * Converts between character offsets and line numbers by scanning forward from a known offset and
 * line pair, so a caller can resume from its last result instead of rescanning from the start. CR,
 * LF and CRLF each end a single line.
 */
package com.m7.wide.appserver.util;

/**
 * Utility class for converting between offsets and line numbers in source text.
 */
public final class LineNumberUtil {

    public static int getLine(String source, int lastOffset, int lastLine, int offset) {
    
        int length = source.length();
        assert (length > offset);
        if (lastOffset == offset) {
            return lastLine;
        }
    
        boolean skipLF = false;
        int inc = 0;
        for (int i = lastOffset; i < length && i <= offset; i++) {
            if (source.charAt(i) == '\r') {
                skipLF = true;
                inc++;
            } else if (source.charAt(i) == '\n') {
                if (skipLF == false) {
                    inc++;
                }
                skipLF = false;
            } else {
                skipLF = false;
                lastLine += inc;
                inc = 0;
            }
        }
    
        if (inc > 0) {
            inc--;
        }
    
        return lastLine + inc;
    }

    public static int getOffset(String source, int lastOffset, int lastLine, int line) {
    
        assert (source.length() > lastOffset);
        assert (lastLine <= line);
    
        if (lastLine == line) {
            return lastOffset;
        }
    
        boolean skipLF = false;
        int inc = 0;
    
        int n = source.length();
        for (int i = lastOffset; i < n; i++) {
            if (source.charAt(i) == '\r') {
                skipLF = true;
                inc++;
            } else if (source.charAt(i) == '\n') {
                if (skipLF == false) {
                    inc++;
                }
                skipLF = false;
            } else {
                skipLF = false;
                lastLine += inc;
                inc = 0;
            }
            // Applies the same minus-one rule as getLine, so an empty line yields the offset of
            // its terminator. Otherwise the result is the offset of the line's first character.
            int currentLine = lastLine + inc - ((inc > 0) ? 1 : 0);
            if (currentLine == line) {
                return i;
            }
        }
    
        // Returned when the text ends before the requested line is reached.
        return -1;
    }

}
