/*
 * A static helper for literal, non-regular-expression text replacement.
 */
package com.m7.util;

/**
 * String helpers.
 */
public final class StringUtil
{
    /**
     * No instances; all members are static.
     */
    private StringUtil()
    {
    }

    /**
     * Replaces every occurrence of a literal string by another literal string. The text is
     * scanned from left to right and replaced text is not scanned again, so a replacement that
     * contains the searched string does not loop ("." by "\\." gives "a\\.b" for "a.b").
     *
     * @param text the text to work on
     * @param find the literal string to find; an empty string leaves the text as it is
     * @param replacement the literal string that replaces each occurrence
     * @return the text with every occurrence replaced
     */
    public static String strReplaceAll(String text, String find, String replacement)
    {
        // A null text is returned as null. A null or empty search string returns the text
        // unchanged, which avoids an endless match at every position.
        if (text == null || find == null || find.length() == 0)
        {
            return text;
        }
        int index = text.indexOf(find);
        // With no match, the same String object is returned and nothing is copied.
        if (index < 0)
        {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length() + 16);
        int start = 0;
        while (index >= 0)
        {
            // The search continues after the end of each match, so matches never overlap: "aaa"
            // with "aa" replaced by "X" gives "Xa".
            buffer.append(text, start, index).append(replacement);
            start = index + find.length();
            index = text.indexOf(find, start);
        }
        // Appends the rest of the text that follows the last match.
        buffer.append(text, start, text.length());
        return buffer.toString();
    }
}
