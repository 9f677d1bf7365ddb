/*
 * Checks LineNumberUtil.getLine and getOffset against each other on one string; every call starts
 * from a known offset and its line number.
 */
package com.m7.wide.appserver.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The WebLogic line map walks the generated servlet source by offsets and lines: CR LF ends one
 * line, as do a lone CR or LF, and an empty line counts.
 */
public class LineNumberUtilTest {

    private static final String SOURCE = "a\r\nb\n\rc";

    @Test
    public void linesAndOffsetsAgreeAcrossLineEnds() {
        assertEquals(2, LineNumberUtil.getLine(SOURCE, 0, 1, SOURCE.indexOf('b')));
        assertEquals(3, LineNumberUtil.getLine(SOURCE, 0, 1, SOURCE.indexOf('\r', 3)));
        assertEquals(4, LineNumberUtil.getLine(SOURCE, 3, 2, SOURCE.indexOf('c')));
        assertEquals(SOURCE.indexOf('b'), LineNumberUtil.getOffset(SOURCE, 0, 1, 2));
        assertEquals(SOURCE.indexOf('\r', 3), LineNumberUtil.getOffset(SOURCE, 0, 1, 3));
        assertEquals(SOURCE.indexOf('c'), LineNumberUtil.getOffset(SOURCE, 3, 2, 4));
    }
}
