/*
 * Carries a single flag telling whether a scanned text ends inside an open tag; it is set once and
 * never changes.
 */
package com.m7.wide.mldoc.assist;

/**
 * The state of a scan at the end of a text.
 */
public class ScanInfo {

    /**
     * @param tag true when the scan ended inside an unterminated tag
     */
    public ScanInfo(boolean tag) {
        mTag = tag;
    }

    /**
     * @return true when the scanned text ends inside a tag that is not closed
     */
    public boolean isTag() {
        return mTag;
    }

    /** True when the scan ended inside a tag. */
    private final boolean mTag;
}
