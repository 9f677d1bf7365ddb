/*
 * Parses a tag-library function signature once, in the constructor, and keeps its parts in final
 * fields for the getters. The string is cut at the first "(" and the last ")". The text before the
 * cut is split at its last white space into return type and method name. The text between the
 * brackets is split at commas, and all white space is removed from each type.
 */
package com.m7.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a Java method signature as written in a tag library descriptor's
 * &lt;function-signature&gt;, e.g. "java.lang.String concat(java.lang.String, int[])", into its
 * return type, method name and parameter types.
 */
public class MethodSignatureParser
{
    /**
     * The return type, e.g. "java.lang.String".
     */
    private final String mReturnType;

    /**
     * The method name.
     */
    private final String mMethodName;

    /**
     * The parameter types in order.
     */
    private final String[] mParameterTypes;

    /**
     * Parses a signature. White space around the parts is ignored; array types keep their "[]"
     * (also when written with a space, "int []" gives "int[]").
     *
     * @param signature the signature "ReturnType name(Type1, Type2, ...)"
     * @throws IllegalArgumentException if the signature has no return type, name or
     *         parameter list
     */
    public MethodSignatureParser(String signature)
    {
        // Text after the last ")" is ignored.
        int open = signature.indexOf('(');
        int close = signature.lastIndexOf(')');
        // A missing ")" makes close -1, which is less than open, so this one test also rejects
        // that case.
        if (open < 0 || close < open)
        {
            throw new IllegalArgumentException("Not a method signature: " + signature);
        }
        String head = signature.substring(0, open).trim();
        // Splitting at the last white space lets the return type contain spaces: "int [] f()"
        // gives the name "f" and the return type "int[]".
        int space = lastWhitespace(head);
        // A head with no white space, such as "f" in "f()" or an empty head in "(int)", has no
        // return type.
        if (space < 0)
        {
            throw new IllegalArgumentException("Not a method signature: " + signature);
        }
        mMethodName = head.substring(space + 1);
        mReturnType = normalizeType(head.substring(0, space));

        List types = new ArrayList();
        String params = signature.substring(open + 1, close).trim();
        // An empty or blank parameter list gives a parameter array of length 0.
        if (params.length() > 0)
        {
            // Every comma starts a new type: "a,,b" gives an empty middle type, while trailing
            // empty parts are dropped by split.
            String[] parts = params.split(",");
            for (int i = 0; i < parts.length; i++)
            {
                types.add(normalizeType(parts[i]));
            }
        }
        // The array is sized exactly to the list.
        mParameterTypes = (String[]) types.toArray(new String[types.size()]);
    }

    /**
     * Returns the index of the last white space character of a string.
     *
     * @param text the string
     * @return the index, or -1 if there is none
     */
    private static int lastWhitespace(String text)
    {
        for (int i = text.length() - 1; i >= 0; i--)
        {
            if (Character.isWhitespace(text.charAt(i)))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Removes all white space from a type name.
     *
     * @param type the type as written
     * @return the type without white space
     */
    private static String normalizeType(String type)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < type.length(); i++)
        {
            char c = type.charAt(i);
            if (!Character.isWhitespace(c))
            {
                buffer.append(c);
            }
        }
        return buffer.toString();
    }

    /**
     * @return the return type, e.g. "java.lang.String" or "int[]"
     */
    public String getReturnType()
    {
        return mReturnType;
    }

    /**
     * @return the method name
     */
    public String getMethodName()
    {
        return mMethodName;
    }

    /**
     * @return the parameter types in order, an empty array for none
     */
    public String[] getParameterTypes()
    {
        // Returns the stored array itself, not a copy.
        return mParameterTypes;
    }
}
