/*
 * Turns a path into a Java-identifier-safe class name by prefixing an underscore and escaping each
 * character; on Windows, letters are lowercased.
 */
package com.m7.wide.appserver.resin;

import com.m7.util.OSUtil;

import java.io.File;

/**
 * Utility class for mangling names into Resin class names.
 * 
 */
public class ResinClassNameUtil
{
    /**
     * Mangles a path into a Resin class name.
     * For e.g. /test4/index.jsp --> _test4._index__jsp
     */
    public static String mangleName(String name)
    {
        final boolean toLower = OSUtil.isWindows();
        StringBuffer cb = new StringBuffer();
        cb.append("_");
        // Trace of /test4/index.jsp: the leading slash is skipped, then test4, ._, index, __ for
        // the dot, and jsp give _test4._index__jsp.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '/' || ch == File.separatorChar) {
                // A separator is emitted only mid-path, not after a dot, and not before another
                // slash or at the end, so a//b yields a single separator.
                if (i != 0 && cb.charAt(cb.length() - 1) != '.'
                    && i + 1 < name.length() && name.charAt(i + 1) != '/')
                    cb.append("._");
            } 
            else if (ch == '.') {
                cb.append("__");
            } 
            else if (ch == '_') {
                cb.append("_0");
            } 
            else if (Character.isJavaIdentifierPart(ch)) {
                cb.append(toLower ? Character.toLowerCase(ch) : ch);
            } 
            else if (ch <= 0x100) {
                // For example, '-' (0x2d) becomes _22d.
                cb.append("_2" + encodeHex(ch >> 4) + encodeHex(ch));

            } 
            else {
                cb.append("_4" + encodeHex(ch >> 12) + encodeHex(ch >> 8)
                    + encodeHex(ch >> 4) + encodeHex(ch));
            }
        }
        if (cb.length() == 0)
            cb.append("_z");
        return cb.toString();
    }

    /**
     * Keeps the low four bits and returns a lowercase hex digit, so 13 gives 'd'.
     */
    private static char encodeHex(int i)
    {
        i &= 0xf;
        if (i < 10)
            return (char)(i + '0');
        else
            return (char)(i - 10 + 'a');
    }

}
