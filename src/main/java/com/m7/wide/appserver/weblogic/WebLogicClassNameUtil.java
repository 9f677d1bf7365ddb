/*
 * Maps a name to a Java identifier one character at a time. Identifier characters are kept, and
 * every other character is written as its decimal code between underscores. No state is kept.
 */
package com.m7.wide.appserver.weblogic;

/**
 * Turns JSP file and folder names into the Java identifiers that the WebLogic JSP compiler
 * (weblogic.jspc) uses for the generated servlet class ("__" + name) and its package folders
 * ("_" + name).
 */
public final class WebLogicClassNameUtil {

    /**
     * No instances; all members are static.
     */
    private WebLogicClassNameUtil() {
    }

    /**
     * Keeps the characters allowed in a Java identifier and replaces every other one by '_',
     * its decimal character code and '_', so "my-page" gives "my_45_page" and "WEB-INF" gives
     * "WEB_45_INF". The callers add the "_"/"__" prefix and lower-case the whole path.
     *
     * @param name a JSP file name without its extension, or one folder name
     * @return the identifier
     */
    public static String makeJavaIdentifier(String name) {
        StringBuffer buffer = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // isJavaIdentifierPart also accepts digits, '$' and '_', so "a_b" stays "a_b" and a
            // leading digit is kept unchanged.
            if (Character.isJavaIdentifierPart(ch)) {
                buffer.append(ch);
            } else {
                // The int cast appends the code as a number, not the character: '.' gives "_46_"
                // and a space gives "_32_".
                buffer.append('_').append((int) ch).append('_');
            }
        }
        return buffer.toString();
    }
}
