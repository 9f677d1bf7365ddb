/*
 * Makes application servers property-bearing debugger elements; it adds no members of its own.
 */
package com.m7.wide.appserver;

public abstract class AbstractApplicationServer
    extends AbstractDebuggerElement implements ApplicationServer {
}
