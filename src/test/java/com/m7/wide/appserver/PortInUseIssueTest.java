/*
 * Checks that PortInUseIssue sees a port held by an open server socket and puts that port number
 * in its question.
 */
package com.m7.wide.appserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/**
 * Before a launch a busy server port is reported to the user with its number.
 */
public class PortInUseIssueTest {

    @Test
    public void reportsBusyPortWithItsNumber() throws Exception {
        // Port 0 lets the system choose a free port, which this socket then holds so the issue
        // finds it busy.
        ServerSocket socket = new ServerSocket(0);
        try {
            int port = socket.getLocalPort();
            PortInUseIssue issue = new PortInUseIssue(port);

            assertTrue(issue.isInUse());
            assertEquals("Port " + port + " is already in use, possibly by a server that is still running."
                    + " Start the server anyway?", issue.getDisplayMessage());
            assertEquals("Yes", issue.getChoices()[0]);
        } finally {
            // Closing in finally frees the port even when an assertion fails.
            socket.close();
        }
    }
}
