/*
 * Pairs a piece of scanned text with its start offset, so attribute names and values can be
 * located in the source. The end is derived from the length, so "id" at offset 5 ends at 7.
 */
package com.m7.wide.mldoc.parser;

/**
 * A piece of a scanned text with its position: start offset (inclusive) and end offset
 * (exclusive). Pieces order by their start offset.
 */
public class StringPos implements Comparable {

    /**
     * @param string the piece of text
     * @param start its start offset in the scanned text
     */
    public StringPos(String string, int start) {
        mString = string;
        mStart = start;
    }

    /**
     * @return the piece of text
     */
    public String getString() {
        return mString;
    }

    /**
     * @return the start offset in the scanned text
     */
    public int getStart() {
        return mStart;
    }

    /**
     * @return the offset after the piece in the scanned text
     */
    public int getEnd() {
        return mStart + mString.length();
    }

    /**
     * Orders by start offset.
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object o) {
        StringPos other = (StringPos) o;
        // Ordering looks only at the start, while equals also compares the text. Two pieces at one
        // offset with different text therefore compare as equal but are not equal, and a TreeMap
        // treats them as one key.
        return mStart < other.mStart ? -1 : (mStart == other.mStart ? 0 : 1);
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        return o instanceof StringPos && ((StringPos) o).mStart == mStart
            && ((StringPos) o).mString.equals(mString);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        // Consistent with equals: equal pieces share both start and text, so they hash alike.
        return mStart * 31 + mString.hashCode();
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return mString + "@" + mStart;
    }

    /** The text. */
    private final String mString;
    /** The start offset. */
    private final int mStart;
}
