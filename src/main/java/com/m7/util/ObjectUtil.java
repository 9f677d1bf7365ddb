/*
 * Static helpers for class-name strings and null-tolerant comparison.
 */
package com.m7.util;

/**
 * Helpers for plain objects and class names.
 */
public final class ObjectUtil
{
    /**
     * No instances; all members are static.
     */
    private ObjectUtil()
    {
    }

    /**
     * Returns the package part of a fully qualified class name: "a.b.C" gives "a.b". A name
     * without a package gives the empty string.
     *
     * @param className fully qualified class name
     * @return the package name
     */
    public static String getPackageName(String className)
    {
        int index = className.lastIndexOf('.');
        // "a.b.C" gives "a.b"; "C" has no dot and gives ""; a name ending in a dot, such as "a.",
        // gives "a".
        return index < 0 ? "" : className.substring(0, index);
    }

    /**
     * Compares two objects with equals, where two nulls are equal and null never equals an
     * object.
     *
     * @param first first object, may be null
     * @param second second object, may be null
     * @return true if both are null or first equals second
     */
    public static boolean equalObjects(Object first, Object second)
    {
        // A null first value equals only null; otherwise first.equals decides, so the second
        // object's own equals is never called.
        return first == null ? second == null : first.equals(second);
    }
}
