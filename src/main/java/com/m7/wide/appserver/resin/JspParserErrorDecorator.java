/*
 * Finds the JSP path and line number in Resin JSP parse errors and Java compile errors, and gives
 * these patterns to the base decorator.
 */
package com.m7.wide.appserver.resin;

import com.m7.wide.appserver.AbstractErrorDecorator;

import java.util.regex.Pattern;

public class JspParserErrorDecorator extends AbstractErrorDecorator {
    public JspParserErrorDecorator() {
        super(compilePatterns(), -1);
    }

    private static PatternInfo[] compilePatterns() {
        PatternInfo[] pi={};
        try {
            // Group 1 is a path that starts with "/" and ends in ".jsp", and group 2 is the line:
            // "com.caucho.jsp.JspParseException: /index.jsp:12:" gives "/index.jsp" and "12". The
            // optional "Line" also matches JspLineParseException.
            pi = new PatternInfo[]{
               new PatternInfo(
                      Pattern.compile("com\\.caucho\\.jsp\\.Jsp(?:Line)?ParseException:\\s+(/\\S+\\.jsp):(\\d+):"),
                      1, 2
               ),
               new PatternInfo(
                      Pattern.compile("com\\.caucho\\.java\\.JavaCompileException:\\s+(/\\S+\\.jsp):(\\d+):"),
                      1, 2
               )
            };
        }catch (Exception e) {}
        finally {
            if (pi == null) {
                pi = new PatternInfo[0];
            }
        }
        return pi;
    }
}
