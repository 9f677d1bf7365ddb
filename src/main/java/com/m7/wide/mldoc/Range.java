package com.m7.wide.mldoc;

/**
 * A range of model offsets: a start offset and a length.
 */
public class Range {

    /**
     * @param offset the first offset
     * @param length the number of characters
     */
    public Range(int offset, int length) {
        mOffset = offset;
        mLength = length;
    }

    /**
     * @return the first offset
     */
    public int getOffset() {
        return mOffset;
    }

    /**
     * @return the offset after the range
     */
    public int getEnd() {
        return mOffset + mLength;
    }

    /** The first offset. */
    private final int mOffset;
    /** The length. */
    private final int mLength;
}
