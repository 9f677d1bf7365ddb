/*
 * Represents pieces of an expression-language text; the nested FunctionInvocationOffset records
 * one function call by its prefix and local name, so "fn:trim(x)" gives prefix "fn" and function
 * "trim".
 */
package com.m7.wide.jsp.el.parser;

/**
 * A piece of an expression-language text.
 */
public class ELTextFragment {

    /**
     * A function invocation, "prefix:function(...)".
     */
    public static class FunctionInvocationOffset extends ELTextFragment {
        /**
         * @param prefix the function prefix
         * @param function the local function name
         */
        public FunctionInvocationOffset(String prefix, String function) {
            mPrefix = prefix;
            mFunction = function;
        }

        /** The prefix bound to the function's tag library. */
        public final String mPrefix;
        /** The local function name. */
        public final String mFunction;
    }
}
