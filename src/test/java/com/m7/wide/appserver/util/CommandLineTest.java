/*
 * Checks how CommandLine.toArray splits a typed argument string. Double quotes keep blanks inside
 * one argument and stay in the result, and a backslash-escaped quote opens no quote. Each single
 * blank ends an argument, so "a  b" yields "a", an empty argument and "b".
 */
package com.m7.wide.appserver.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/**
 * Server arguments typed into a launch are split into the command line the server is started with.
 */
public class CommandLineTest {

    @Test
    public void quotedArgumentKeepsItsBlanks() {
        assertArrayEquals(new String[] {"-Dhome=\"/opt/my server\"", "-server"},
                CommandLine.toArray("-Dhome=\"/opt/my server\" -server"));
    }

    @Test
    public void escapedQuoteDoesNotOpenAQuote() {
        assertArrayEquals(new String[] {"a\\\"b", "c"}, CommandLine.toArray("a\\\"b c"));
    }

    @Test
    public void everyBlankEndsAnArgument() {
        assertArrayEquals(new String[] {"a", "", "b"}, CommandLine.toArray("a  b"));
    }
}
