/*
 * Two separate checks in the redirect package. A SocketFactory closed before createSocket(true)
 * must return null within the 5000 ms timeout. A DataCollector given a whole chunked HTTP response
 * must store its decoded body in HttpDataManager under the Pair's key.
 */
package com.m7.wide.eclipse.debugger.redirect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * One client's socket factory: when the client connected and left at once, its reader has closed
 * the factory before the writer asks for the server socket, and the writer must not wait for it.
 * The body of a chunked response that passes through is collected.
 */
public class RedirectorTest
{
    @Test(timeout = 5000)
    public void writerAskingAfterTheReaderClosedTheFactoryGetsNoSocket()
    {
        // SocketFactory is an inner class, so it is made through a Redirector instance.
        Redirector.SocketFactory factory = new Redirector("127.0.0.1", 1, 2).new SocketFactory("127.0.0.1", 1);
        factory.close();
        assertNull(factory.createSocket(true));
    }

    @Test
    public void theBodyOfAChunkedResponseWhoseLastHeaderNamesTheCodingIsCollected() throws Exception
    {
        HttpDataManager manager = new HttpDataManager();
        Redirector.Pair key = new Redirector.Pair();
        // One 5-byte chunk holding "hello", then the zero-size last chunk and an empty trailer.
        // The decoded body is therefore exactly "hello".
        byte[] response = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n".getBytes("ISO-8859-1");
        new DataCollector(manager, key).data(response, 0, response.length);
        assertEquals("hello", manager.getValueString(key.getKey()));
    }
}
