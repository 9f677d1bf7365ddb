/*
 * Turns lines of server output into JSP error elements. Patterns are tried in order, and the first
 * that matches yields the file name, the line number shifted by an offset, and the start and
 * length of the matched span.
 */
package com.m7.wide.appserver;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractErrorDecorator
    extends AbstractDebuggerElement implements ServerOutputDecorator {

    private PatternInfo[] mPatternInfo;

    /**
     * One output format: the regex plus the numbers of the groups that capture the file name and
     * the line number.
     */
    protected static class PatternInfo {

        public final Pattern mPattern;
        public final int mFileNameGroup;
        public final int mLineGroup;

        public PatternInfo(Pattern pattern, int fileNameGroup, int lineGroup) {
            mPattern = pattern;
            mFileNameGroup = fileNameGroup;
            mLineGroup = lineGroup;
        }
    }

    /**
     * Added to every parsed line number.
     */
    private int mOffset = 0;

    public AbstractErrorDecorator(PatternInfo[] patternInfo, int offset) {
        setProperty("TYPE", "JSP_LINE_TYPE"); //$NON-NLS-1$
        mOffset = offset;
        mPatternInfo = patternInfo;
    }

    public DebuggerElement decorate(String line) {
        int n = mPatternInfo.length;

        // The first pattern that matches wins; a line no pattern matches yields null.
        for (int i = 0; i < n; i++) {
            Matcher matcher = mPatternInfo[i].mPattern.matcher(line);

            if (matcher.find()) {
                DebuggerElement result = new AbstractDebuggerElement() {
                };

                String fileName = matcher.group(mPatternInfo[i].mFileNameGroup);
                // Throws NumberFormatException if the line group isn't digits; group "12" with
                // offset -1 gives 11.
                Integer lineNumber = new Integer(Integer.parseInt(
                        matcher.group(mPatternInfo[i].mLineGroup)) + mOffset);
                result.setProperty("JSP_FILE", fileName); //$NON-NLS-1$
                result.setProperty("JSP_LINE", lineNumber); //$NON-NLS-1$
                // Span runs from the start of the lower-numbered group to the end of the
                // higher-numbered one; starting at 5 and ending at 20 gives OFFSET 5 and LENGTH
                // 15, and abs keeps the length positive if the groups appear in reverse.
                result.setProperty("OFFSET", //$NON-NLS-1$
                                   new Integer(matcher.start(Math.min(
                                mPatternInfo[i].mLineGroup,
                                mPatternInfo[i].mFileNameGroup))));

                int length = Math.abs(matcher.end(Math.max(
                        mPatternInfo[i].mLineGroup,
                        mPatternInfo[i].mFileNameGroup)) -
                                        matcher.start(Math.min(
                                mPatternInfo[i].mLineGroup,
                                mPatternInfo[i].mFileNameGroup)));
                result.setProperty("LENGTH", new Integer(length)); //$NON-NLS-1$

                return result;
            }
        }

        return null;
    }
}
