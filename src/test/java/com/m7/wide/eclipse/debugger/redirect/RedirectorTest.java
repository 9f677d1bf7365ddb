package com.m7.wide.eclipse.debugger.redirect;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * One client's socket factory: when the client connected and left at once, its reader has closed
 * the factory before the writer asks for the server socket, and the writer must not wait for it.
 */
public class RedirectorTest
{
    @Test(timeout = 5000)
    public void writerAskingAfterTheReaderClosedTheFactoryGetsNoSocket()
    {
        Redirector.SocketFactory factory = new Redirector("127.0.0.1", 1, 2).new SocketFactory("127.0.0.1", 1);
        factory.close();
        assertNull(factory.createSocket(true));
    }
}
