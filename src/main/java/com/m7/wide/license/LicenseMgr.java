/*
 * Answers licence feature checks through one static method. hasFeature returns false for every
 * feature name, including null, and the class holds no state that could change that answer.
 */
package com.m7.wide.license;

/**
 * Stand-in for the licence service. The real service is not part of this project and is not
 * available; this stand-in grants no feature at all. No key, setting, file or date changes its
 * answer: {@link #hasFeature(String)} always returns false.
 * <p>
 * As a result, debug-mode web-application launches end with the "not available" message
 * ({@code LaunchUtils.message()}), and server configurations are marked {@code SIMPLE}.
 */
public class LicenseMgr
{
    /**
     * No instances: the licence checks are static.
     */
    private LicenseMgr()
    {
    }

    /**
     * Tells whether the licence grants the named feature.
     *
     * @param feature the feature name, e.g. "ddd" for debugging
     * @return always false: this stand-in grants no feature
     */
    public static boolean hasFeature(String feature)
    {
        // The argument is never read.
        return false;
    }
}
