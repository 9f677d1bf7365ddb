package com.m7.wide.jsp.el.parser;

/**
 * A piece of an expression-language text, with its offset in that text.
 */
public class ELTextFragment {

    /**
     * @param text the piece
     * @param offset its offset in the expression text
     */
    public ELTextFragment(String text, int offset) {
        mText = text;
        mOffset = offset;
    }

    /**
     * A function invocation, "prefix:function(...)": the piece is the qualified name.
     */
    public static class FunctionInvocationOffset extends ELTextFragment {
        /**
         * @param prefix the function prefix
         * @param function the local function name
         * @param offset the offset of the qualified name in the expression text
         */
        public FunctionInvocationOffset(String prefix, String function, int offset) {
            super(prefix + ":" + function, offset);
            mPrefix = prefix;
            mFunction = function;
        }

        /** The prefix bound to the function's tag library. */
        public final String mPrefix;
        /** The local function name. */
        public final String mFunction;
    }

    /** The piece of text. */
    public final String mText;
    /** Its offset in the expression text. */
    public final int mOffset;
}
