/*
 * Reproduces the name mangling of each Jasper generation, so that servlet class and package names
 * can be predicted from JSP file and folder names. The Tomcat 4.0 and 4.1 rules share
 * makeJavaIdentifier and differ only in the prefix and dot character. The Tomcat 5 rule keeps '_'
 * and '$' and adds keyword handling, and manglePath applies it to each folder of a path.
 * mangleChar builds the '_'-plus-hex escapes of these rules, and no state is kept.
 */
package com.m7.wide.appserver.tomcat;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Turns JSP file and folder names into the Java identifiers that the Jasper JSP compiler of each
 * Tomcat version (and of Jetty 5, which ships Jasper 2) gives the generated servlet class and
 * its package, e.g. "my-page" into "my_002dpage" for Tomcat 5.
 */
public final class TomcatClassNameUtil {

    /**
     * Words that may not be used as Java identifiers; Tomcat 5 appends '_' to such names.
     */
    private static final Set JAVA_KEYWORDS = new HashSet(Arrays.asList(new String[] {
        "abstract", "assert", "boolean", "break", "byte", "case", "catch", "char", "class",
        "const", "continue", "default", "do", "double", "else", "enum", "extends", "false",
        "final", "finally", "float", "for", "goto", "if", "implements", "import", "instanceof",
        "int", "interface", "long", "native", "new", "null", "package", "private", "protected",
        "public", "return", "short", "static", "strictfp", "super", "switch", "synchronized",
        "this", "throw", "throws", "transient", "true", "try", "void", "volatile", "while"
    }));

    /**
     * No instances; all members are static.
     */
    private TomcatClassNameUtil() {
    }

    /**
     * Tomcat 4.0 (Jasper 1, JspCompiler) rule for the class name stem before "$jsp": a '$' is put
     * in front when the name does not start like a Java identifier, letters and digits are kept,
     * '.' becomes '$' and every other character becomes '_' plus five hex digits of its code, so
     * "my_page" gives "my_0005fpage" and "2nd.page" gives "$2nd$page".
     *
     * @param name the JSP file name without its ".jsp" extension
     * @return the class name stem
     */
    public static String makeJavaIdentifier40(String name) {
        return makeJavaIdentifier(name, '$');
    }

    /**
     * Tomcat 4.1 (Jasper 2) rule for the class name stem before "_jsp": a '_' is put in front
     * when the name does not start like a Java identifier, letters and digits are kept, '.'
     * becomes '_' and every other character becomes '_' plus five hex digits of its code, so
     * "my-page" gives "my_0002dpage".
     *
     * @param name the JSP file name without its ".jsp" extension
     * @return the class name stem
     */
    public static String makeJavaIdentifier41(String name) {
        return makeJavaIdentifier(name, '_');
    }

    /**
     * The rule of Tomcat 4.0 and 4.1, which differ in the character put in front of a name that
     * does not start like a Java identifier and put in place of each '.'.
     *
     * @param name the JSP file name without its ".jsp" extension
     * @param replacement '$' for Tomcat 4.0, '_' for Tomcat 4.1
     * @return the class name stem
     */
    private static String makeJavaIdentifier(String name, char replacement) {
        StringBuffer buffer = new StringBuffer(name.length() + 1);
        // The first-character test only decides the prefix; the loop still handles that character,
        // so with '_' as replacement "-x" becomes "_" then "_0002d" then "x", i.e. "__0002dx". An
        // empty name gives an empty string.
        if (name.length() > 0 && !Character.isJavaIdentifierStart(name.charAt(0))) {
            buffer.append(replacement);
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Unlike the Tomcat 5 rule, isLetterOrDigit does not keep '_' or '$', so both are
            // escaped, '$' as "_00024".
            if (Character.isLetterOrDigit(ch)) {
                buffer.append(ch);
            } else if (ch == '.') {
                buffer.append(replacement);
            } else {
                buffer.append(mangleChar(ch, 5));
            }
        }
        return buffer.toString();
    }

    /**
     * Tomcat 5 (Jasper 2, JspUtil.makeJavaIdentifier) rule, used for class names and for each
     * package folder: a '_' is put in front when the name does not start like a Java
     * identifier, identifier characters are kept, '.' becomes '_', every other character
     * becomes '_' plus four hex digits of its code, and a Java keyword gets a trailing '_'. So
     * "my-page" gives "my_002dpage" and "1st" gives "_1st".
     *
     * @param name a file name without extension, or one folder name
     * @return the identifier
     */
    public static String makeJavaIdentifier5(String name) {
        StringBuffer buffer = new StringBuffer(name.length() + 1);
        if (name.length() > 0 && !Character.isJavaIdentifierStart(name.charAt(0))) {
            buffer.append('_');
        }
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // isJavaIdentifierPart keeps '_' and '$'; a space becomes "_0020", so "a b" gives
            // "a_0020b".
            if (Character.isJavaIdentifierPart(ch)) {
                buffer.append(ch);
            } else if (ch == '.') {
                buffer.append('_');
            } else {
                buffer.append(mangleChar(ch, 4));
            }
        }
        // The keyword test looks at the finished identifier, so "class" becomes "class_" and
        // "true" becomes "true_"; a name that got a prefix or an escape can no longer be a
        // keyword.
        if (JAVA_KEYWORDS.contains(buffer.toString())) {
            buffer.append('_');
        }
        return buffer.toString();
    }

    /**
     * Mangles the folders of a JSP's directory path the way Jasper derives the servlet's
     * package from them, keeping the separators (and so the leading one of an absolute path)
     * as they are: with generation 1, "a/my-dir" gives "a/my_002ddir".
     *
     * @param path a directory path, separated by '/' or the platform separator
     * @param generation 1 for the Jasper 2 of Tomcat 5 and Jetty 5, whose folder names go
     *        through {@link #makeJavaIdentifier5}; Tomcat 4 mirrors folders as they are, so any
     *        other value returns the path unchanged
     * @return the mangled path
     */
    public static String manglePath(String path, int generation) {
        if (generation != 1) {
            return path;
        }
        StringBuffer result = new StringBuffer(path.length());
        int start = 0;
        // The loop runs one step past the end so the final segment is flushed at i == length.
        for (int i = 0; i <= path.length(); i++) {
            // Both '/' and the platform separator split segments, and each separator is copied as
            // found; empty segments from a leading, doubled or trailing separator add nothing, so
            // "WEB-INF/my.dir/" gives "WEB_002dINF/my_dir/".
            if (i == path.length() || path.charAt(i) == '/' || path.charAt(i) == File.separatorChar) {
                String segment = path.substring(start, i);
                if (segment.length() > 0) {
                    result.append(makeJavaIdentifier5(segment));
                }
                if (i < path.length()) {
                    result.append(path.charAt(i));
                }
                start = i + 1;
            }
        }
        return result.toString();
    }

    /**
     * Jasper 2 rule (JspUtil.makeXmlJavaIdentifier) for the names of the variables and helper
     * methods it generates for a custom tag "prefix_name": '-' becomes "$1", '.' becomes "$2"
     * and ':' becomes "$3", so "c_for-each" gives "c_for$1each".
     *
     * @param name the tag prefix and name joined by '_'
     * @return the identifier part
     */
    public static String makeXmlJavaIdentifier(String name) {
        StringBuffer buffer = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // Characters other than these three are copied unchanged, even those not allowed in
            // identifiers; "x:y.z" gives "x$3y$2z".
            if (ch == '-') {
                buffer.append("$1");
            } else if (ch == '.') {
                buffer.append("$2");
            } else if (ch == ':') {
                buffer.append("$3");
            } else {
                buffer.append(ch);
            }
        }
        return buffer.toString();
    }

    /**
     * Returns '_' followed by the character code in lower-case hex, padded with zeros to the
     * given number of digits: ('-', 4) gives "_002d".
     *
     * @param ch the character to replace
     * @param digits the number of hex digits
     * @return the replacement text
     */
    private static String mangleChar(char ch, int digits) {
        // Integer.toHexString gives lower-case digits without padding; a char is at most FFFF, so
        // four digits always suffice and five always start with a zero: ('é', 4) gives "_00e9" and
        // ('-', 5) gives "_0002d".
        String hex = Integer.toHexString(ch);
        StringBuffer buffer = new StringBuffer(digits + 1);
        buffer.append('_');
        for (int i = hex.length(); i < digits; i++) {
            buffer.append('0');
        }
        return buffer.append(hex).toString();
    }
}
